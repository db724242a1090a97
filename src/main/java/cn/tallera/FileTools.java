/*
 * Static helpers that move bytes between files, uploads and servlet responses, and build an .xls
 * workbook from delimited text. output_from_file loads a whole file into memory and writes it to
 * the response stream. saveFileItem copies an upload's stream to a path in chunks. exportExcel
 * turns CRLF-separated lines into rows and semicolon-separated parts into text cells. The methods
 * share no state.
 */
package cn.tallera;

import cn.hutool.core.io.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 文件工具类
 */
public class FileTools {
    /**
     * 指定文件加载到服务器输出流中
     * @param filename 文件名称
     * @param outputStream 服务器输出流
     * @return 文件大小
     */
    public static Long output_from_file(String filename, ServletOutputStream outputStream) throws IOException {
        // 指定文件 读入到二进制数组
        InputStream fis = new BufferedInputStream(new FileInputStream(filename));
        byte[] buffer = new byte[fis.available()];

        fis.read(buffer);

        fis.close();

        // The returned size is read from the file system on its own, not counted from the bytes
        // copied.
        Long length = FileUtil.size(FileUtil.file(filename));

        // 将字节流输出给浏览器
        OutputStream toClient = new BufferedOutputStream(outputStream);
        toClient.write(buffer);
        toClient.flush();
        // Closing the buffered wrapper also closes the servlet output stream, so nothing more can
        // be written to the response afterwards.
        toClient.close();

        return length;
    }

    public static boolean saveFileItem(FileItem item, String filePathName) throws IOException {
        InputStream in = item.getInputStream();

        // 创建输出流
        OutputStream out = new FileOutputStream(filePathName);
        // 创建缓冲区
        byte[] b = new byte[4096];
        // read returns -1 at end of stream; each pass writes only len bytes, so 10000 bytes go out
        // as 4096, 4096 and 1808.
        int len = -1;
        // 读取输入流并写入到输出流
        while ((len = in.read(b)) != -1) {
            out.write(b, 0, len);
        }
        out.close();
        in.close();
        // Failures surface as IOException, so true is the only value returned.
        return true;
    }

    public static boolean exportExcel(String fileurl, String sheetName, String body) throws Exception {
        // 创建Workbook对象
        try (Workbook workbook = new HSSFWorkbook();
             FileOutputStream fileOut = new FileOutputStream(fileurl)) { // 创建输出流
            // 创建Sheet对象
            Sheet sheet = workbook.createSheet(sheetName);
            // 遍历每一行
            String[] bodyArray = body.split("\r\n");
            // For "a;b\r\nc", row 0 gets cells a and b and row 1 gets cell c; split drops trailing
            // empty strings.
            for (int i = 0; i < bodyArray.length; i++) {
                Row row = sheet.createRow(i);
                // 拆分成单元格
                String[] cellArray = bodyArray[i].split(";");
                for (int j = 0; j < cellArray.length; j++) {
                    Cell cell = row.createCell(j);
                    cell.setCellValue(cellArray[j]);
                }
            }

            // try-with-resources then closes the file stream and the workbook.
            workbook.write(fileOut); // 将Workbook对象写入输出流

            return true;
        } catch (Exception e) {
            // Wraps any failure, including a failure to open the file, and keeps the cause.
            throw new Exception("导出Excel失败: " + e.getMessage(), e);
        }
    }


}
