/*
 * Checks Common.getParameterMap, which gathers everything a request carries into one map: query
 * and form parameters, a raw JSON or form body, request metadata and headers, and uploaded files
 * saved to disk. Requests are Spring mocks, and a TemporaryFolder serves as the upload directory
 * so saved files can be inspected and are removed after each test. The expected maps pin down the
 * key names callers rely on, such as Request-Method, multipart and filepathfields. They also show
 * how Common.parseString types each value.
 */
package cn.tallera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * 请求参数读取与文件上传
 */
public class RequestParameterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queryAndFormValuesAreReadIntoOneTypedMap() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        request.setCharacterEncoding("utf-8");
        request.addHeader("X-Token", "t1");
        request.addHeader("Cookie", "sid=1");
        request.addParameter("page", "30");
        request.addParameter("ids", "1", "2");

        // The second argument is the directory under which uploaded files would be saved.
        Map<String, Object> params = Common.getParameterMap(request, folder.getRoot().getPath());

        // A single numeric value is typed to Integer 30, while a parameter with several values
        // stays a String[].
        assertEquals(30, params.get("page"));
        assertArrayEquals(new String[]{"1", "2"}, (String[]) params.get("ids"));
        // Request metadata is stored under fixed keys beside the parameters. The URL is compared
        // through toString, so its stored value need not be a String.
        assertEquals("GET", params.get("Request-Method"));
        assertEquals("http://localhost/orders", params.get("Request-URL").toString());
        assertEquals("HTTP/1.1", params.get("Request-Protocol"));
        assertEquals("utf-8", params.get("CharacterEncoding"));
        Map<?, ?> headers = (Map<?, ?>) params.get("Request-Header");
        assertEquals("t1", headers.get("X-Token"));
        // Headers go into their own map, and the Cookie header is left out of it.
        assertFalse(headers.containsKey("Cookie"));
        // getParameter reads one request parameter, matching its name without case, and returns
        // the raw text "30" rather than the typed Integer.
        assertEquals("30", Common.getParameter(request, "PAGE", null));
    }

    @Test
    public void rawJsonAndFormBodiesAreMerged() {
        MockHttpServletRequest json = new MockHttpServletRequest("POST", "/orders");
        // With a JSON content type the body is parsed as JSON and its fields are merged into the
        // map. As in Common.parserJson, integers become Long and arrays stay JsonArray.
        json.setContentType("application/json");
        json.setContent("{\"name\":\"tea\",\"count\":2,\"tags\":[\"a\"]}".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> params = Common.getParameterMap(json, null);
        assertEquals("application/json", params.get("Request-Content-Type"));
        assertEquals("tea", params.get("name"));
        assertEquals(2L, params.get("count"));
        assertTrue(params.get("tags") instanceof JsonArray);

        MockHttpServletRequest form = new MockHttpServletRequest("PUT", "/orders");
        // A PUT body with no content type is read as URL-encoded form data and decoded as UTF-8.
        // "007" stays text because a leading zero keeps parseString from converting it.
        form.setContent("a=%E8%8C%B6&b=007".getBytes(StandardCharsets.UTF_8));
        params = Common.getParameterMap(form, null);
        assertEquals("茶", params.get("a"));
        assertEquals("007", params.get("b"));
    }

    @Test
    public void postedMultipartFilesAreSavedUnderTempDir() throws Exception {
        // Files in a Spring multipart request are written to disk below the given folder.
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.addFile(new MockMultipartFile("photo", "cat.png", "image/png", new byte[]{1, 2, 3}));
        request.addFile(new MockMultipartFile("doc", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8)));
        request.addParameter("title", "pets");

        Map<String, Object> params = Common.getParameterMap(request, folder.getRoot().getPath());

        // multipart is true when files arrived, and filepathfields lists the field names whose
        // values are now paths of saved files.
        assertEquals(true, params.get("multipart"));
        assertEquals("pets", params.get("title"));
        List<?> fields = (List<?>) params.get("filepathfields");
        assertTrue(fields.containsAll(Arrays.asList("photo", "doc")));
        File photo = new File((String) params.get("photo"));
        File doc = new File((String) params.get("doc"));
        assertEquals("cat.png", photo.getName());
        // Each file keeps its original name inside one subfolder of the given folder, and all
        // files of the request share that subfolder.
        assertEquals(folder.getRoot(), photo.getParentFile().getParentFile());
        assertEquals(photo.getParentFile(), doc.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
        assertEquals("hello", new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void otherMethodsAreParsedWithFileUploadAndUnsafeNamesAreNotSaved() throws Exception {
        // 4 × 2000 = 8000 characters, a file part large enough to leave memory during parsing.
        String meow = StringUtils.repeat("meow", 2000);
        // A hand-built body with boundary XyZ carrying one text field, one large file part and a
        // file part whose file name is "..".
        String body = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
                + "猫\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"photo\"; filename=\"cat.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + meow + "\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"evil\"; filename=\"..\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "x\r\n"
                + "--XyZ--\r\n";
        // A plain PUT request with a multipart content type makes the code parse the raw body
        // itself instead of receiving a Spring multipart request.
        MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/upload");
        request.setCharacterEncoding("utf-8");
        request.setContentType("multipart/form-data; boundary=XyZ");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));

        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Counts the upload_ files already in the system temp folder, so the later check measures
        // only what this call leaves behind.
        int spooled = tmp.list((dir, name) -> name.startsWith("upload_")).length;

        Map<String, Object> params = Common.getParameterMap(request, folder.getRoot().getPath());

        // 超过内存阈值的上传不留下临时文件
        assertEquals(spooled, tmp.list((dir, name) -> name.startsWith("upload_")).length);
        assertEquals("猫", params.get("title"));
        File photo = new File((String) params.get("photo"));
        assertEquals(meow, new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
        assertEquals(folder.getRoot(), photo.getParentFile().getParentFile());
        // The part named ".." gets no entry and no file, so the upload subfolder holds just the
        // photo.
        assertNull(params.get("evil"));
        assertEquals(1, photo.getParentFile().list().length);
        assertEquals(true, params.get("multipart"));

        // 没有文件的POST请求
        MockMultipartHttpServletRequest empty = new MockMultipartHttpServletRequest();
        // A multipart request without files reports multipart as false and adds no filepathfields
        // key.
        params = Common.getParameterMap(empty, null);
        assertEquals(false, params.get("multipart"));
        assertFalse(params.containsKey("filepathfields"));
    }

    @Test
    public void filesThatCannotBeWrittenAreNotReportedAsSaved() throws Exception {
        // A regular file is passed where a directory is expected, so saving uploads under it
        // fails.
        String notADir = folder.newFile("not-a-dir").getPath();
        MockMultipartHttpServletRequest post = new MockMultipartHttpServletRequest();
        post.addFile(new MockMultipartFile("photo", "cat.png", "image/png", new byte[]{1, 2, 3}));
        // When the file cannot be written its field is left out of the map, and the raw PUT path
        // below behaves the same way.
        assertFalse(Common.getParameterMap(post, notADir).containsKey("photo"));

        MockHttpServletRequest put = new MockHttpServletRequest("PUT", "/upload");
        put.setContentType("multipart/form-data; boundary=XyZ");
        put.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"cat.txt\"\r\n\r\n"
                + "meow\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        assertFalse(Common.getParameterMap(put, notADir).containsKey("photo"));
    }

    @Test
    public void parseStringTypesValues() {
        // Booleans match without case and "30" becomes Integer 30. "007", the seven-digit
        // "1234567" and the decimal "3.5" all stay text.
        assertEquals(true, Common.parseString("true"));
        assertEquals(false, Common.parseString("FALSE"));
        assertEquals(30, Common.parseString("30"));
        assertEquals("007", Common.parseString("007"));
        assertEquals("1234567", Common.parseString("1234567"));
        assertEquals("3.5", Common.parseString("3.5"));
        // Text becomes a JsonObject or JsonArray only when it is valid JSON. Bracketed text that
        // fails to parse is returned unchanged, and null gives null.
        assertTrue(Common.parseString("{\"a\":1}") instanceof JsonObject);
        assertTrue(Common.parseString("[1,2]") instanceof JsonArray);
        assertEquals("[1 2]", Common.parseString("[1 2]"));
        assertEquals("{a:}", Common.parseString("{a:}"));
        assertNull(Common.parseString(null));
    }
}
