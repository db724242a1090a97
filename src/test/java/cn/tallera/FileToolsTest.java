/*
 * Checks Common's file and directory helpers, and FileTools' streaming and Excel export, against
 * real files in a JUnit TemporaryFolder that is created fresh for each test and removed
 * afterwards. Each test writes its own input with the write helper, calls the code under test and
 * then reads the results back from disk, from the mock response or from the workbook.
 */
package cn.tallera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 文件与目录、文件输出、Excel导出
 */
public class FileToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8, creating or overwriting the file, and returns the file so callers
     * can pass it on.
     */
    private File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void foldersAreCopiedSearchedAndDeleted() throws Exception {
        File src = folder.newFolder("src");
        File sub = new File(src, "sub");
        // createDirctory takes a path string and must leave a real directory behind.
        Common.createDirctory(sub.getPath());
        assertTrue(sub.isDirectory());
        write(src, "a.txt", "A");
        write(sub, "b.XML", "B");

        File dst = new File(folder.getRoot(), "dst");
        // copyDirectiory creates dst and copies the nested folder too, keeping file names and
        // their case.
        Common.copyDirectiory(src.getPath(), dst.getPath());
        assertEquals("B", new String(Files.readAllBytes(new File(dst, "sub/b.XML").toPath()), StandardCharsets.UTF_8));

        List<String> found = new ArrayList<String>();
        // getFiles appends the absolute paths of matching files to the caller's list; only a.txt
        // ends in ".txt", so matching goes by suffix.
        Common.getFiles(dst.getPath(), ".txt", found);
        assertEquals(Collections.singletonList(new File(dst, "a.txt").getAbsolutePath()), found);
        // fileExists finds b.XML for ".xml", so the suffix match ignores case and looks into
        // subfolders; given a file path rather than a folder it answers false.
        assertTrue(Common.fileExists(dst.getPath(), ".xml"));
        assertFalse(Common.fileExists(dst.getPath(), ".png"));
        assertFalse(Common.fileExists(new File(dst, "a.txt").getPath(), ".txt"));

        File copy = new File(folder.getRoot(), "copy.txt");
        Common.copyFile(new File(src, "a.txt"), copy);
        assertEquals("A", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // delAllFile empties the folder but keeps the folder itself and returns true, while
        // delFolder removes the folder; delAllFile then returns false because the folder is gone.
        assertTrue(Common.delAllFile(dst.getPath()));
        assertEquals(0, dst.list().length);
        Common.delFolder(src.getPath());
        assertFalse(src.exists());
        assertFalse(Common.delAllFile(src.getPath()));

        // getTempDir returns a given path unchanged and falls back to java.io.tmpdir for an empty
        // string.
        assertEquals(folder.getRoot().getPath(), Common.getTempDir(folder.getRoot().getPath()));
        assertEquals(System.getProperty("java.io.tmpdir"), Common.getTempDir(""));
    }

    @Test
    public void fileIsSentToTheClient() throws Exception {
        File f = write(folder.getRoot(), "report.txt", "line1\nline2");
        MockHttpServletResponse response = new MockHttpServletResponse();

        // output_from_file streams the file into the output stream and returns the byte count:
        // "line1\nline2" is 5 + 1 + 5 = 11 bytes.
        Long size = FileTools.output_from_file(f.getPath(), response.getOutputStream());

        assertEquals(Long.valueOf(11), size);
        assertArrayEquals(Files.readAllBytes(f.toPath()), response.getContentAsByteArray());
    }

    @Test
    public void rowsAreExportedToExcel() throws Exception {
        File xls = new File(folder.getRoot(), "out.xls");

        // Rows are split on CRLF and cells on semicolons. The second row has three cells, one more
        // than the header row, and is still written in full.
        assertTrue(FileTools.exportExcel(xls.getPath(), "订单", "id;name\r\n1;茶;多"));

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet sheet = workbook.getSheet("订单");
            // getLastRowNum is zero-based, so 1 means two rows; getLastCellNum is one past the
            // last cell index, so 3 means three cells.
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("name", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("茶", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals(3, sheet.getRow(1).getLastCellNum());
        }
    }

    @Test
    public void excelExportToAMissingFolderFails() {
        try {
            // A target inside a folder that does not exist makes exportExcel throw, with a message
            // beginning 导出Excel失败.
            FileTools.exportExcel(new File(folder.getRoot(), "no/out.xls").getPath(), "s", "a");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("导出Excel失败"));
        }
    }
}
