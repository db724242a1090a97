/*
 * Static helpers for files, zlib compression, JSON conversion and HTTP request parameters. The
 * main path is getParameterMap, which merges into one Map<String,Object> the request metadata,
 * headers, servlet parameters, multipart parts and the request body parsed by parserJson. For
 * multipart requests, uploaded files are saved into a fresh UUID-named folder under a temp
 * directory. Single parameter values are typed by parseString. The getAs* and getParameter methods
 * then read that map by case-insensitive key through getValue: they convert String, String[],
 * Number, Boolean, Map and Gson values, and the left side of each returned Pair reports success.
 * addElement and parseJsonElement convert between plain Java collections and Gson trees in both
 * directions, and the only shared state is two constant encoding names.
 */
package cn.tallera;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.StrUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class Common {
    /**
     * Charset name returned by CharacterEncoding(); the parsing code below names UTF-8 directly
     * instead of reading this field.
     */
    private static final String character = "utf-8";

    /**
     * Returned by getRequestEncoding(); it holds the same value as character.
     */
    private static final String requestEncoding = "utf-8";

    public static String CharacterEncoding() {
        return character;
    }

    public static String getRequestEncoding() {
        return requestEncoding;
    }

    /**
     * Returns tempDir unchanged unless it is null or empty, in which case the JVM's java.io.tmpdir
     * property is used, so the upload parsers always get a base folder.
     */
    public static String getTempDir(String tempDir) {
        if (StrUtil.isEmpty(tempDir)) {
            tempDir = System.getProperty("java.io.tmpdir");
        }
        return tempDir;
    }

    /**
     * Creates the directory and any missing parents, and leaves an existing path alone. A false
     * result from mkdirs and any exception are both ignored, so callers learn of a failure only
     * when they later write into the path.
     */
    public static void createDirctory(String path) {
        try {
            File f = FileUtil.file(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A null or empty language counts as Chinese. Otherwise only the four codes zh_cn, zh-cn,
     * zh_tw and zh-tw, compared without regard to case, return true. For example, "ZH-TW" gives
     * true and "zh" gives false.
     */
    public static boolean isChinese(String language) {
        if (StrUtil.isEmpty(language)) {
            return true;
        }
        if (!language.equalsIgnoreCase("zh_cn") && !language.equalsIgnoreCase("zh-cn") && !language.equalsIgnoreCase("zh_tw") && !language.equalsIgnoreCase("zh-tw"))
            return false;
        return true;
    }

    /**
     * Streams the source file into the target file, overwriting the target if it already exists.
     * Both streams are closed in the finally block, even when a read or write throws partway
     * through.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {

        BufferedInputStream inBuff = null;

        BufferedOutputStream outBuff = null;

        try {

            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

            // 5 KB chunk. Each pass writes exactly the len bytes that were read, because the last
            // read is usually shorter than the buffer.
            byte[] b = new byte[1024 * 5];

            int len;

            while ((len = inBuff.read(b)) != -1) {

                outBuff.write(b, 0, len);

            }

            outBuff.flush();

        } finally {

            if (inBuff != null)
                inBuff.close();

            if (outBuff != null)
                outBuff.close();

        }

    }


    /**
     * Recursively mirrors sourceDir into targetDir. targetDir is created first so that copyFile
     * can open files inside it. Plain files are copied with copyFile; each subdirectory recurses
     * with child paths built by appending "/" and the entry name. When sourceDir is not a readable
     * directory, listFiles returns null and the loop throws NullPointerException.
     */
    public static void copyDirectiory(String sourceDir, String targetDir) throws IOException {

        FileUtil.file(targetDir).mkdirs();

        File[] file = FileUtil.file(sourceDir).listFiles();

        for (int i = 0; i < file.length; i++) {

            if (file[i].isFile()) {

                File sourceFile = file[i];

                File targetFile =

                        FileUtil.file(
                                FileUtil.file(targetDir).getAbsolutePath() + File.separator + file[i].getName());

                copyFile(sourceFile, targetFile);

            }

            if (file[i].isDirectory()) {

                String dir1 = sourceDir + "/" + file[i].getName();

                String dir2 = targetDir + "/" + file[i].getName();

                copyDirectiory(dir1, dir2);

            }

        }

    }

    /**
     * Walks filePath depth-first and appends the absolute path of every file whose lowercased path
     * ends with extName. Only the path is lowercased, so extName must be given in lower case:
     * ".txt" matches "A.TXT", but ".TXT" matches nothing. No dot is added, so "txt" also matches a
     * file named "notestxt".
     */
    public static void getFiles(String filePath, String extName, List<String> filelist) {
        File root = FileUtil.file(filePath);
        // listFiles returns null for a path that is not a readable directory, and the loop then
        // throws NullPointerException.
        File[] files = root.listFiles();
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (file.isDirectory()) {
                getFiles(path, extName, filelist);
            } else {
                if (path.toLowerCase().endsWith(extName)) {
                    filelist.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Empties the folder through delAllFile, then deletes the folder itself. Exceptions are
     * printed, not rethrown, and a false result from File.delete is not checked.
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);
            new File(folderPath).delete();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Reports whether the directory at path holds, at any depth, at least one file whose
     * lowercased absolute path ends with extname. A path that is not a directory returns false at
     * once. The scan stops as soon as b turns true, whether from a direct file match or from a
     * subfolder's recursive result.
     */
    public static boolean fileExists(String path, String extname) {
        boolean b = false;
        File file = FileUtil.file(path);
        if (!file.isDirectory()) {
            return false;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (!b) {
                // A separator is added only when path lacks a trailing one, so both "a/" and "a"
                // lead to "a/x".
                if (path.endsWith(File.separator)) {
                    temp = FileUtil.file(path + tempList[i]);
                } else {
                    temp = FileUtil.file(path + File.separator + tempList[i]);
                }
                String n = temp.getAbsolutePath();
                if (temp.isFile()) {
                    if (n.toLowerCase().endsWith(extname))
                        b = true;
                } else {
                    if (temp.isDirectory())
                        b = fileExists(n, extname);
                }
            } else {
                break;
            }
        }
        return b;
    }

    /**
     * Deletes everything inside path but not path itself. Files are deleted directly. Each
     * subdirectory is emptied recursively and then removed through delFolder, which empties it
     * once more before deleting it. Returns true only if at least one subdirectory was found.
     * Deleting only plain files leaves the result false, as does a missing path or one that is not
     * a directory.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = FileUtil.file(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = FileUtil.file(path + tempList[i]);
            } else {
                temp = FileUtil.file(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);
                delFolder(path + "/" + tempList[i]);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Deflates data[off, off+len) with a default Deflater, which writes the zlib format, into a
     * new array. finish() must be called before the loop, otherwise deflate never reports
     * finished() and the loop would not end. The 1 KB buffer is drained repeatedly until then.
     * end() releases the native zlib memory.
     */
    public static byte[] compress(byte[] data, int off, int len) throws Exception {
        byte[] output = new byte[0];
        Deflater compresser = new Deflater();
        compresser.reset();
        compresser.setInput(data, off, len);
        compresser.finish();
        // The output stream starts at the input length and grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int i = compresser.deflate(buf);
            bos.write(buf, 0, i);
        }
        output = bos.toByteArray();
        bos.close();
        compresser.end();
        return output;
    }

    /**
     * Inflates zlib data from data[off, off+len) into a new array. It reads through a 1 KB buffer
     * until the stream's end marker sets finished(). The output stream starts at len bytes and
     * grows as needed.
     */
    public static byte[] decompress(byte[] data, int off, int len) throws Exception {
        byte[] output = new byte[0];
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data, off, len);
        ByteArrayOutputStream o = new ByteArrayOutputStream(len);
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int i = decompresser.inflate(buf);
            // If inflate produces nothing while the inflater needs more input or a preset
            // dictionary, the loop can never progress. Truncated or dictionary-bound input
            // therefore raises DataFormatException instead of looping forever.
            if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                throw new DataFormatException("incomplete or dictionary-bound deflate data");
            }
            o.write(buf, 0, i);
        }
        output = o.toByteArray();
        o.close();
        decompresser.end();
        return output;
    }


    /**
     * Parses message as a JSON object with Gson's default typing, so every number becomes a Double
     * (5 becomes 5.0). On a parse error it does not throw; the map instead carries resultcode
     * "error" and a message holding the input and the exception text. A null or empty message
     * makes fromJson return null, which is returned as is.
     */
    public static Map<String, Object> parserJson2(String message) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            result = new Gson().fromJson(message, new TypeToken<HashMap<String, Object>>() {
            }.getType());
        } catch (Exception ex) {
            result.put("resultcode", "error");
            result.put("message", "failed to parse message:" + message + "," + ex.getMessage());
        }
        return result;
    }


    public static Map<String, Object> string2map(String str) {
        // Empty input, or trimmed text not wrapped in "{" and "}", returns null without calling
        // Gson.
        if (StrUtil.isEmpty(str)) return null;
        str = str.trim();
        if (!(str.startsWith("{") && str.endsWith("}"))) return null;

        try {
            // HTML escaping is disabled so that characters such as < and = are kept as written in
            // any text Gson produces.
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Map.class, new JsonDeserializer<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                            Map<String, Object> p = new HashMap<String, Object>();
                            JsonObject jsonObject = json.getAsJsonObject();
                            for (Entry<String, JsonElement> e : jsonObject.entrySet()) {
                                String key = e.getKey();
                                JsonElement jv = e.getValue();
                                // A JSON null becomes an empty string rather than a missing key or
                                // a Java null.
                                if (jv.isJsonNull()) {
                                    p.put(key, "");
                                } else if (jv.isJsonArray()) {
                                    p.put(key, jv.getAsJsonArray());
                                } else if (jv.isJsonObject()) {
                                    p.put(key, jv.getAsJsonObject());
                                } else if (jv.isJsonPrimitive()) {
                                    JsonPrimitive jp = jv.getAsJsonPrimitive();
                                    if (jp.isNumber()) {
                                        Number num = jv.getAsNumber();
                                        String s = num.toString();
                                        // Integral text such as 42 or -7 becomes a Long; text with
                                        // a fraction or exponent, such as 4.5 or 1e3, becomes a
                                        // Double.
                                        if (s.matches("^([\\+\\-]{1})?\\d+$")) {
                                            p.put(key, num.longValue());
                                        } else {
                                            p.put(key, num.doubleValue());
                                        }
                                    } else if (jp.isBoolean()) {
                                        p.put(key, jv.getAsBoolean());
                                    } else if (jp.isString()) {
                                        p.put(key, jv.getAsString());
                                    }
                                }
                            }
                            return p;
                        }
                    }).create();

            return gson.fromJson(str, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses a request body in one of two shapes. Text wrapped in braces is parsed as JSON with
     * the same Gson setup as string2map; a failure leaves resultcode and message entries instead
     * of returning null. Any other text is treated as URL-encoded form data, and each value is
     * typed by parseString. A null message throws NullPointerException at trim.
     */
    public static Map<String, Object> parserJson(String message) {
        Map<String, Object> result = new HashMap<String, Object>();

        message = message.trim();

        if (message.startsWith("{") && message.endsWith("}")) {
            try {
                Gson gson = new GsonBuilder()
                        .disableHtmlEscaping()
                        .registerTypeAdapter(Map.class, new JsonDeserializer<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                Map<String, Object> p = new HashMap<String, Object>();
                                JsonObject jsonObject = json.getAsJsonObject();
                                for (Entry<String, JsonElement> e : jsonObject.entrySet()) {
                                    String key = e.getKey();
                                    JsonElement jv = e.getValue();
                                    if (jv.isJsonNull()) {
                                        p.put(key, "");
                                    } else if (jv.isJsonArray()) {
                                        p.put(key, jv.getAsJsonArray());
                                    } else if (jv.isJsonObject()) {
                                        p.put(key, jv.getAsJsonObject());
                                    } else if (jv.isJsonPrimitive()) {
                                        JsonPrimitive jp = jv.getAsJsonPrimitive();
                                        if (jp.isNumber()) {
                                            Number num = jv.getAsNumber();
                                            String s = num.toString();
                                            if (s.matches("^([\\+\\-]{1})?\\d+$")) {
                                                p.put(key, num.longValue());
                                            } else {
                                                p.put(key, num.doubleValue());
                                            }
                                        } else if (jp.isBoolean()) {
                                            p.put(key, jv.getAsBoolean());
                                        } else if (jp.isString()) {
                                            p.put(key, jv.getAsString());
                                        }
                                    }
                                }
                                return p;
                            }
                        }).create();

                result = gson.fromJson(message, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception ex) {
                // The error entries sit in the same map callers read parameters from, so they can
                // collide with real keys named resultcode or message.
                result.put("resultcode", "error");
                result.put("message", "failed to parse message:" + message + "," + ex.getMessage());
            }
        } else {
            // Example: "a=1&b=%5B1%5D" gives a as Integer 1 and b as the JsonArray [1]. A piece
            // without exactly one "=" with text on both sides makes the whole original message be
            // stored Base64-encoded under "$body$", so raw bodies that are not form data are kept.
            // Examples are "flag", "x=1=2", or "a=", since split drops trailing empty strings.
            // Pairs whose URL decoding fails are dropped silently.
            String[] params = message.split("&");
            for (String s : params) {
                String[] k_v = s.split("=");
                if (k_v != null && k_v.length == 2) {
                    try {
                        String k = URLDecoder.decode(k_v[0], "UTF-8");
                        String v = URLDecoder.decode(k_v[1], "UTF-8");
                        result.put(k, parseString(v));
                    } catch (Exception e) {
                    }
                } else {
                    result.put("$body$", Base64.encode(message.getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        return result;
    }

    /**
     * Finds the first key equal to key ignoring case and names the runtime type of its value. A
     * null value gives "Other" and a missing key gives "Unknown". Long and Boolean values, which
     * the parsers in this class can produce, also fall into "Other". Callers compare against these
     * exact returned strings.
     */
    public static String getParmeterType(Map<String, Object> params, String key) {
        Set<String> keys = params.keySet();
        for (String s : keys) {
            if (s.equalsIgnoreCase(key)) {
                Object o = params.get(s);
                if (o instanceof String) {
                    return "String";
                } else if (o instanceof String[]) {
                    return "String[]";
                } else if (o instanceof Map) {
                    return "Map";
                } else if (o instanceof List) {
                    return "List";
                } else if (o instanceof JsonObject) {
                    return "JsonObject";
                } else if (o instanceof JsonArray) {
                    return "JsonArray";
                } else if (o instanceof Integer) {
                    return "Intgeger";
                } else if (o instanceof Double) {
                    return "Double";
                } else if (o instanceof Float) {
                    return "Float";
                } else
                    return "Other";
            }
        }
        return "Unknown";
    }

    /**
     * Rebuilds the whole parameter map on every call, including multipart handling and reading the
     * body, just to look up one key. Calling this repeatedly for several keys repeats all that
     * work.
     */
    public static String getParameter(HttpServletRequest request, String key, String tempDir) {
        Map<String, Object> params = getParameterMap(request, tempDir);
        return getParameter(params, key);
    }

    /**
     * Linear, case-insensitive key search. When two keys differ only in case, whichever the map
     * iterates first wins, and for a HashMap that order is not defined. Returns null both for a
     * missing key and for a key mapped to null.
     */
    public static Object getValue(Map<String, Object> params, String key) {
        Set<String> keys = params.keySet();
        for (String s : keys) {
            if (s.equalsIgnoreCase(key)) {
                return params.get(s);
            }
        }
        return null;
    }
    /**
     * Same case-insensitive lookup for string maps, except that a missing key yields "" instead of
     * null.
     */
    public static String getMapValue(Map<String, String> params, String key) {
        Set<String> keys = params.keySet();
        for (String s : keys) {
            if (s.equalsIgnoreCase(key)) {
                return params.get(s);
            }
        }
        return "";
    }
    
    
    /**
     * Copies only entries whose key is absent from dest, so existing values win. The check is
     * case-sensitive, unlike the lookups above, so "Name" and "name" can both end up in dest.
     */
    public static void addAll(Map<String, Object> dest, Map<String,Object> src) {
	    for(String key : src.keySet()) {
	    	if( !dest.containsKey(key)) {
	    		dest.put(key, src.get(key));
	    	}
	    }
    }    

    /**
     * Case-insensitive lookup in a JsonObject. A member holding JSON null returns a JsonNull
     * element, not a Java null; only a missing key returns null.
     */
    public static JsonElement getValue(JsonObject params, String key) {
        Set<String> keys = params.keySet();
        for (String s : keys) {
            if (s.equalsIgnoreCase(key)) {
                return params.get(s);
            }
        }
        return null;
    }

    /**
     * Renders a value as plain text. Objects and arrays become JSON through toString, strings lose
     * their quotes, booleans become "true" or "false", and numbers go through StrUtil.format, so 3
     * stays "3". A missing key gives "". A JSON null matches none of these branches and falls
     * through to jv.toString(), giving "null".
     */
    public static String getParameter(JsonObject params, String key) {
        JsonElement jv = getValue(params, key);
        if (jv == null) return "";
        if (jv.isJsonObject()) return toString(jv.getAsJsonObject());
        if (jv.isJsonArray()) return toString(jv.getAsJsonArray());
        if (jv.isJsonPrimitive()) {
            JsonPrimitive jp = jv.getAsJsonPrimitive();
            if (jp.isString()) {
                return jp.getAsString();
            }
            if (jp.isBoolean()) {
                if (jp.getAsBoolean()) return "true";
                else return "false";
            }
            if (jp.isNumber()) {
                return StrUtil.format("{}", jp.getAsNumber());
            } else {
                return jv.getAsJsonPrimitive().getAsString();
            }
        }
        return jv.toString();
    }

    /**
     * Flattens any stored value to a string. For a String[], only the first element is returned,
     * so {"a","b"} gives "a" and an empty array throws ArrayIndexOutOfBoundsException. Maps and
     * Gson elements are serialized to JSON text. Numbers and any other type go through
     * StrUtil.format("{}", o), which uses their toString; for example, the Request-URL
     * StringBuffer gives its text.
     */
    public static String getParameter(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return "";
        if (o instanceof String) return (String) o;
        else if (o instanceof String[]) {
            String[] a = (String[]) o;
            if (a != null)
                return a[0];
            else
                return "";
        } else if (o instanceof StringBuilder) {
            return o.toString();
        } else if (o instanceof StringBuffer) {
            return o.toString();
        } else if (o instanceof Map) {
            return toString(o);
        } else if (o instanceof JsonElement) {
            JsonElement jv = (JsonElement) o;
            if (jv.isJsonObject()) return toString(jv.getAsJsonObject());
            if (jv.isJsonArray()) return toString(jv.getAsJsonArray());
            if (jv.isJsonPrimitive()) {
                // Unlike the JsonObject overload, a string primitive keeps its JSON quotes here:
                // abc comes back as "abc" with the quote marks included.
                return jv.getAsJsonPrimitive().toString();
            }
            return jv.toString();
        } else if (o instanceof JsonArray) {
            return new Gson().toJson(o);
        } else if (o instanceof JsonObject) {
            return new Gson().toJson(o);
        } else if (o instanceof Number) {
            return StrUtil.format("{}", o);
        } else if (o instanceof Boolean) {
            if (o.equals(true))
                return "true";
            else
                return "false";
        } else return StrUtil.format("{}", o);
    }

    /**
     * Looks the key up without regard to case and converts the value with getAsBoolean(Object).
     */
    public static Pair<Boolean, Boolean> getAsBoolean(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        return getAsBoolean(o);
    }

    public static Pair<Boolean, Double> getAsDouble(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        return getAsDouble(o);
    }

    /**
     * Numbers are true when non-zero, so -2 gives (true, true) and 0.0 gives (true, false).
     * Strings, the first element of a String[], and JSON string primitives are true only for
     * "true" in any case. Any other non-empty text, such as "yes" or "1", yields (true, false):
     * recognised but false. Null, empty text and unhandled types such as maps give (false, false).
     */
    public static Pair<Boolean, Boolean> getAsBoolean(Object o) {
        if (o == null) return Pair.of(false, false);
        String s = null;
        if (o instanceof String)
            s = (String) o;
        else if (o instanceof String[]) {
            String[] a = (String[]) o;
            if (a != null)
                s = a[0];
        } else if (o instanceof Number) {
            Number num = (Number) o;
            return Pair.of(true, (num.doubleValue() > 0 || num.doubleValue() < 0));
        } else if (o instanceof Boolean) {
            if (o.equals(true))
                return Pair.of(true, true);
            else
                return Pair.of(true, false);
        } else if (o instanceof JsonElement) {
            JsonElement je = (JsonElement) o;
            if (je.isJsonPrimitive()) {
                JsonPrimitive jp = je.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    return Pair.of(true, (jp.getAsDouble() != 0));
                } else if (jp.isString()) {
                    s = jp.getAsString();
                } else if (jp.isBoolean()) {
                    return Pair.of(true, jp.getAsBoolean());
                }
            }
        }
        if (StringUtils.isEmpty(s)) return Pair.of(false, false);
        if (s.equalsIgnoreCase("true"))
            return Pair.of(true, true);
        else
            return Pair.of(true, false);
    }

    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3 and a long beyond the int range wraps.
     * Text is parsed strictly with Integer.parseInt: "42" gives (true, 42), while "4.2", " 42" and
     * "99999999999" give (false, 0). Maps, JsonObjects, non-primitive elements and other types
     * such as Boolean also give (false, 0).
     */
    public static Pair<Boolean, Integer> getAsInteger(Object o) {
        if (o == null) return Pair.of(false, 0);
        String s = null;
        if (o instanceof Number) {
            Number num = (Number) o;
            return Pair.of(true, num.intValue());
        } else if (o instanceof String)
            s = (String) o;
        else if (o instanceof String[]) {
            String[] a = (String[]) o;
            if (a != null)
                s = a[0];
        } else if (o instanceof Map) {
            return Pair.of(false, 0);
        } else if (o instanceof JsonObject) {
            return Pair.of(false, 0);
        } else if (o instanceof JsonElement) {
            JsonElement je = (JsonElement) o;
            if (je.isJsonPrimitive()) {
                JsonPrimitive jp = je.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    return Pair.of(true, jp.getAsInt());
                } else if (jp.isString()) {
                    s = jp.getAsString();
                }
            }
        }
        if (StrUtil.isEmpty(s)) return Pair.of(false, 0);
        try {
            return Pair.of(true, Integer.parseInt(s));
        } catch (Exception e) {
        }
        return Pair.of(false, 0);
    }

    /**
     * Same conversion as getAsInteger but to long, using Long.parseLong, so "9000000000" gives
     * (true, 9000000000L). Unlike getAsInteger, an unhandled type returns (false, 0L) from the
     * final else before any text parsing.
     */
    public static Pair<Boolean, Long> getAsLong(Object o) {
        if (o == null) return Pair.of(false, 0L);
        String s = null;
        if (o instanceof String)
            s = (String) o;
        else if (o instanceof String[]) {
            String[] a = (String[]) o;

            if (a != null)
                s = a[0];
        } else if (o instanceof Map) {
            return Pair.of(false, 0L);
        } else if (o instanceof JsonObject) {
            return Pair.of(false, 0L);
        } else if (o instanceof Number) {
            Number num = (Number) o;
            return Pair.of(true, num.longValue());
        } else if (o instanceof JsonElement) {
            JsonElement je = (JsonElement) o;
            if (je.isJsonPrimitive()) {
                JsonPrimitive jp = je.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    return Pair.of(true, jp.getAsLong());
                } else if (jp.isString()) {
                    s = jp.getAsString();
                }
            }
        } else
            return Pair.of(false, 0L);

        if (StringUtils.isEmpty(s)) return Pair.of(false, 0L);
        try {
            return Pair.of(true, Long.parseLong(s));
        } catch (Exception e) {
        }
        return Pair.of(false, 0L);
    }

    /**
     * Numbers convert with doubleValue and text with Double.parseDouble, so "1e3" gives (true,
     * 1000.0) and "NaN" also parses. Every failure gives (false, 0.0), so callers must check the
     * left value to tell a real 0 from a miss.
     */
    public static Pair<Boolean, Double> getAsDouble(Object o) {
        if (o == null) return Pair.of(false, 0.0);
        String s = null;
        if (o instanceof String)
            s = (String) o;
        else if (o instanceof String[]) {
            String[] a = (String[]) o;

            if (a != null)
                s = a[0];
        } else if (o instanceof Map) {
            return Pair.of(false, 0.0);
        } else if (o instanceof JsonObject) {
            return Pair.of(false, 0.0);
        } else if (o instanceof Number) {
            Number num = (Number) o;
            return Pair.of(true, num.doubleValue());
        } else if (o instanceof JsonElement) {
            JsonElement je = (JsonElement) o;
            if (je.isJsonPrimitive()) {
                JsonPrimitive jp = je.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    return Pair.of(true, jp.getAsDouble());
                } else if (jp.isString()) {
                    s = jp.getAsString();
                }
            }
        } else
            return Pair.of(false, 0.0);

        if (StringUtils.isEmpty(s)) return Pair.of(false, 0.0);
        try {
            return Pair.of(true, Double.parseDouble(s));
        } catch (Exception e) {
        }
        return Pair.of(false, 0.0);
    }


    /**
     * A JsonObject value is returned as is. A Map is converted into a new JsonObject by passing
     * each String-keyed entry to addElement; entries with other key types are skipped. Strings and
     * every other type end in (false, null).
     */
    public static Pair<Boolean, JsonObject> getAsJsonObject(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        if (o instanceof JsonObject)
            return Pair.of(true, (JsonObject) o);
        else if (o instanceof Map) {
            Map m = (Map) o;
            JsonObject js = new JsonObject();

            Iterator keys = m.keySet().iterator();
            while (keys.hasNext()) {
                Object k = keys.next();
                if (k instanceof String) {
                    addElement(js, (String) k, m.get(k));
                }

            }
            return Pair.of(true, js);
        } else if (o instanceof String) {
            Common.parserJson((String) o);
        }
        return Pair.of(false, null);
    }

    /**
     * Succeeds only when the element found by the case-insensitive lookup is itself an object;
     * arrays, primitives and JSON null give (false, null).
     */
    public static Pair<Boolean, JsonObject> getAsJsonObject(JsonObject params, String key) {
        JsonElement o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        if (o.isJsonObject())
            return Pair.of(true, o.getAsJsonObject());
        else
            return Pair.of(false, null);
    }

    /**
     * Adds o under key in its matching JSON form. Strings, numbers and booleans become primitives;
     * String[] and any Iterable become arrays, recursing per item; Maps become nested objects that
     * keep only String keys; Gson elements are added as they are. A JsonArray is Iterable, so it
     * takes the Iterable branch and is rebuilt element by element. Null and unhandled types such
     * as Date or int[] are not added at all.
     */
    public static void addElement(JsonObject jsa, String key, Object o) {
        if (o instanceof String) {
            jsa.addProperty(key, (String) o);
        } else if (o instanceof String[]) {
            JsonArray jsa1 = new JsonArray();
            String[] a = (String[]) o;
            for (String s : a) {
                jsa1.add(s);
            }
            jsa.add(key, jsa1);
        } else if (o instanceof Number) {
            jsa.addProperty(key, (Number) o);
        } else if (o instanceof Boolean) {
            jsa.addProperty(key, (Boolean) o);
        } else if (o instanceof Map) {
            Map m = (Map) o;
            JsonObject js = new JsonObject();

            Iterator keys = m.keySet().iterator();
            while (keys.hasNext()) {
                Object k = keys.next();
                if (k instanceof String) {
                    addElement(js, (String) k, m.get(k));
                }

            }
            jsa.add(key, js);
        } else if (o instanceof Iterable) {
            Iterable l = (Iterable) o;
            JsonArray jsa1 = new JsonArray();
            Iterator itr = l.iterator();
            while (itr.hasNext()) {
                addElement(jsa1, itr.next());
            }
            jsa.add(key, jsa1);
        } else if (o instanceof JsonObject) {
            jsa.add(key, (JsonObject) o);
        } else if (o instanceof JsonArray) {
            jsa.add(key, (JsonArray) o);
        } else if (o instanceof JsonElement) {
            jsa.add(key, (JsonElement) o);
        }
    }

    /**
     * Gson elements are turned into plain Java values by parseJsonElement before being added:
     * objects become HashMaps, arrays become ArrayLists, and primitives become Number, Boolean or
     * String. Any other object is added unchanged. A JsonNull becomes a null list entry.
     */
    public static void addElement(List<Object> list, Object o) {
        if (o instanceof JsonObject) {
            list.add(parseJsonElement((JsonObject) o));
        } else if (o instanceof JsonArray) {
            list.add(parseJsonElement((JsonArray) o));
        } else if (o instanceof JsonElement) {
            list.add(parseJsonElement((JsonElement) o));
        } else {
            list.add(o);
        }
    }

    /**
     * Stores the plain Java form of e; the key is left out entirely when the element converts to
     * null, as JSON null does.
     */
    public static void addElement(Map<String, Object> m, String key, JsonElement e) {
        Object o = parseJsonElement(e);
        if (o != null) m.put(key, o);
    }

    /**
     * Array counterpart of the keyed addElement, with the same type rules. Null and unhandled
     * types are skipped, so the array can come out shorter than the source collection.
     */
    public static void addElement(JsonArray jsa, Object o) {
        if (o instanceof String) {
            jsa.add((String) o);
        } else if (o instanceof String[]) {
            JsonArray jsa1 = new JsonArray();
            String[] a = (String[]) o;
            for (String s : a) {
                jsa1.add(s);
            }
            jsa.add(jsa1);
        } else if (o instanceof Number) {
            jsa.add((Number) o);
        } else if (o instanceof Boolean) {
            jsa.add((Boolean) o);
        } else if (o instanceof Map) {
            Map m = (Map) o;
            JsonObject js = new JsonObject();

            Iterator keys = m.keySet().iterator();
            while (keys.hasNext()) {
                Object k = keys.next();
                if (k instanceof String) {
                    addElement(js, (String) k, m.get(k));
                }

            }
            jsa.add(js);
        } else if (o instanceof Iterable) {
            Iterable l = (Iterable) o;
            JsonArray jsa1 = new JsonArray();
            Iterator itr = l.iterator();
            while (itr.hasNext()) {
                addElement(jsa1, itr.next());
            }
            jsa.add(jsa1);
        } else if (o instanceof JsonObject) {
            jsa.add((JsonObject) o);
        } else if (o instanceof JsonArray) {
            jsa.add((JsonArray) o);
        } else if (o instanceof JsonElement) {
            jsa.add((JsonElement) o);
        }
    }

    /**
     * Recursively turns a Gson tree into HashMap, ArrayList, Number, Boolean and String values.
     * JSON nulls are dropped: a null member is left out of its map and a null item is left out of
     * its list, so [1,null,2] becomes [1,2]. Numbers keep whatever Number object the primitive
     * holds and are not normalised to Long or Double.
     */
    public static Object parseJsonElement(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject js = e.getAsJsonObject();
            Map<String, Object> m = new HashMap<String, Object>();
            for (String k : js.keySet()) {
                Object o = parseJsonElement(js.get(k));
                if (o == null) continue;
                else
                    m.put(k, o);
            }
            return m;
        } else if (e.isJsonArray()) {
            JsonArray jsa = e.getAsJsonArray();
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < jsa.size(); i++) {
                Object o = parseJsonElement(jsa.get(i));
                if (o != null) list.add(o);
            }
            return list;
        } else if (e.isJsonPrimitive()) {
            JsonPrimitive jp = e.getAsJsonPrimitive();
            if (jp.isNumber()) return jp.getAsNumber();
            else if (jp.isBoolean()) return jp.getAsBoolean();
            else if (jp.isString()) return jp.getAsString();
            else
                return null;
        }
        return null;
    }

    /**
     * Succeeds for every non-null value. A JsonArray is returned as is. Iterables and Number[],
     * double[], int[] and String[] are copied item by item. Any other value is wrapped as a
     * one-element array through addElement, which gives an empty array when addElement ignores the
     * type, such as a long[]. A missing key gives (false, null).
     */
    public static Pair<Boolean, JsonArray> getAsJsonArray(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        if (o instanceof JsonArray)
            return Pair.of(true, (JsonArray) o);
        else if (o instanceof Iterable) {
            JsonArray jsa = new JsonArray();
            Iterable l = (Iterable) o;
            Iterator itr = l.iterator();
            while (itr.hasNext()) {
                addElement(jsa, itr.next());
            }
            return Pair.of(true, jsa);
        } else if (o instanceof Number[]) {
            Number[] num = (Number[]) o;
            JsonArray jsa = new JsonArray();
            for (Number n : num) {
                jsa.add(n);
            }
            return Pair.of(true, jsa);
        } else if (o instanceof double[]) {
            double[] num = (double[]) o;
            JsonArray jsa = new JsonArray();
            for (double n : num) {
                jsa.add(n);
            }
            return Pair.of(true, jsa);
        } else if (o instanceof int[]) {
            int[] num = (int[]) o;
            JsonArray jsa = new JsonArray();
            for (int n : num) {
                jsa.add(n);
            }
            return Pair.of(true, jsa);
        } else if (o instanceof String[]) {
            String[] num = (String[]) o;
            JsonArray jsa = new JsonArray();
            for (String n : num) {
                jsa.add(n);
            }
            return Pair.of(true, jsa);
        } else {
            JsonArray jsa = new JsonArray();
            addElement(jsa, o);
            return Pair.of(true, jsa);
        }
    }

    /**
     * Produces plain Java lists. JsonArray items go through parseJsonElement, dropping nulls;
     * Iterable items go through addElement(List, Object); Number[] and String[] are copied
     * directly. The JsonArray test comes first so those items are converted rather than added as
     * Gson elements. A scalar or other type returns (false, empty list) instead of being wrapped,
     * unlike getAsJsonArray.
     */
    public static Pair<Boolean, List<Object>> getAsList(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        List<Object> list = new ArrayList<Object>();
        if (o instanceof JsonArray) {
            JsonArray jsa = (JsonArray) o;
            for (int i = 0; i < jsa.size(); i++) {
                Object element = parseJsonElement(jsa.get(i));
                if (element != null) list.add(element);
            }
            return Pair.of(true, list);
        } else if (o instanceof Iterable) {
            Iterable l = (Iterable) o;
            Iterator itr = l.iterator();
            while (itr.hasNext()) {
                addElement(list, itr.next());
            }
            return Pair.of(true, list);
        } else if (o instanceof Number[]) {
            Number[] num = (Number[]) o;
            for (Number n : num) {
                list.add(n);
            }
            return Pair.of(true, list);
        } else if (o instanceof String[]) {
            String[] num = (String[]) o;
            for (String n : num) {
                list.add(n);
            }
            return Pair.of(true, list);
        }
        return Pair.of(false, list);
    }

    /**
     * Succeeds only for an element that is itself an array; any other element gives (false, null).
     */
    public static Pair<Boolean, JsonArray> getAsJsonArray(JsonObject params, String key) {
        JsonElement o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        if (o.isJsonArray())
            return Pair.of(true, o.getAsJsonArray());
        else
            return Pair.of(false, null);
    }

    /**
     * A stored Map is returned itself under an unchecked cast, so its keys are assumed to be
     * Strings and changes to it show up in params. A JsonObject becomes a new map through
     * addElement, which drops JSON nulls. A String holding a JSON object is parsed with string2map
     * and returned with a false left value, so callers that check only the left value treat it as
     * missing.
     */
    static public Pair<Boolean, Map<String, Object>> getAsMap(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return Pair.of(false, null);
        if (o instanceof Map) {
            return Pair.of(true, (Map<String, Object>) o);
        } else if (o instanceof JsonObject) {
            JsonObject js = (JsonObject) o;
            Map<String, Object> m = new HashMap<String, Object>();
            for (String k : js.keySet()) {
                addElement(m, k, js.get(k));
            }
            return Pair.of(true, m);
        } else if (o instanceof String) {
            Map<String, Object> m = Common.string2map((String) o);
            if (m != null) return Pair.of(false, m);
        }
        return Pair.of(false, null);
    }

    /**
     * A missing key gives (false, 0) here before conversion, the same result getAsInteger(Object)
     * gives for null.
     */
    public static Pair<Boolean, Integer> getAsInteger(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        if (o == null) return Pair.of(false, 0);
        return getAsInteger(o);
    }

    public static Pair<Boolean, Long> getAsLong(Map<String, Object> params, String key) {
        Object o = getValue(params, key);
        return getAsLong(o);
    }

    /**
     * Removes every key equal to key ignoring case, so both "Id" and "ID" go. Removal goes through
     * the key-set iterator, which removes the entry from the map without a
     * ConcurrentModificationException.
     */
    public static void removeParameter(Map<String, Object> params, String key) {
        if (params == null || params.isEmpty()) return;
        Set<String> names = params.keySet();
        if (names == null) return;
        Iterator<String> iterator = names.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equalsIgnoreCase(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Case-insensitive key test; a null or empty map gives false without scanning.
     */
    public static boolean containsKey(Map<String, Object> params, String key) {
        if (params == null || params.isEmpty()) return false;
        Set<String> names = params.keySet();
        if (names == null) return false;
        for (String name : names) {
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes with a default Gson, giving "" for null. A default Gson escapes HTML characters
     * and leaves out map entries whose value is null.
     */
    public static String maptoString(Map<String, Object> m) {
        if (m == null) return "";
        return new Gson().toJson(m);
    }

    /**
     * Used by getParameter to render maps and Gson elements; same default Gson rules as
     * maptoString.
     */
    public static String toString(Object m) {
        if (m == null) return "";
        return new Gson().toJson(m);
    }

    public static String listtoString(List<Object> l) {
        if (l == null) return "";
        return new Gson().toJson(l);
    }

    /**
     * Reads the whole request body and decodes it as UTF-8. An empty body returns null; an
     * exception while reading prints its message and returns "". getParameterMap treats both as no
     * body.
     */
    public static String readRaw(HttpServletRequest request) {
        String result = "";

        InputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            inputStream.close();

            // The size check is what separates the null result for an empty body from the ""
            // result for a read failure.
            if (outSteam.size() > 0)
                result = new String(outSteam.toByteArray(), "UTF-8");
            else
                return null;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Case-insensitive substring test for "multipart" anywhere in the Content-Type, so
     * "multipart/form-data; boundary=x" and "multipart/mixed" both qualify.
     */
    public static boolean isMultipartContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (StringUtils.isNotEmpty(contentType) && contentType.toLowerCase().indexOf("multipart") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Chooses the parser by HTTP method. A POST request must already be wrapped as Spring's
     * MultipartHttpServletRequest; any other method is parsed straight from the body with Commons
     * FileUpload.
     */
    private static List<Map<String, String>> parseFileItemtoFile(HttpServletRequest request, String tempDir) {
        String method = request.getMethod();
        if (method.equalsIgnoreCase("POST"))
            return parseFileItemtoFile_Post(request, tempDir);
        else
            return parseFileItemtoFile_Get(request, tempDir);
    }

    /**
     * Parses the multipart body with Commons FileUpload and returns one map per part. Form fields
     * carry type "formfield" and value. File parts carry type "filefield", fileName and, once
     * saved, filePath. All files from one call share a single UUID-named folder under the temp
     * directory, created at the first file part. Any failure while parsing the request is
     * swallowed and returns the parts collected so far.
     */
    private static List<Map<String, String>> parseFileItemtoFile_Get(HttpServletRequest request, String tempDir) {
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();

        String filepath = "";
        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Parts up to 4096 bytes stay in memory; larger ones are buffered to disk by the
            // factory.
            factory.setSizeThreshold(4096);
            ServletFileUpload fileUpload = new ServletFileUpload(
                    factory);
            fileUpload.setHeaderEncoding(request.getCharacterEncoding());

            // Limits the whole request to 128 * 1024 * 1024 = 134,217,728 bytes. A larger request
            // makes parseRequest throw, which the outer catch absorbs, returning an empty list.
            fileUpload.setSizeMax(128 * 1024 * 1024);

            List<FileItem> items = fileUpload.parseRequest(request);
            for (FileItem item : items) {
                Map<String, String> fileinfo = new HashMap<String, String>();
                fileinfo.put("fieldName", item.getFieldName());
                if (item.isFormField()) {
                    fileinfo.put("type", "formfield");
                    // getString() decodes with ISO-8859-1 when the part names no charset.
                    // Re-encoding to those bytes and decoding them as UTF-8 restores UTF-8 form
                    // text byte for byte.
                    fileinfo.put("value", new String(item.getString().getBytes("ISO8859_1"), "UTF-8"));
                    files.add(fileinfo);
                } else {
                    // The folder is created only when the first file part is reached, so a request
                    // with only form fields creates no directory.
                    tempDir = getTempDir(tempDir);
                    if (StringUtils.isEmpty(filepath)) {
                        createDirctory(tempDir);
                        String guid = UUID.randomUUID().toString();
                        filepath = tempDir + File.separator + guid;
                        createDirctory(filepath);
                    }

                    String fileName = item.getName();
                    fileinfo.put("type", "filefield");
                    fileinfo.put("fileName", fileName);
                    String filePathName = uploadFilePath(filepath, fileName);
                    // A part with no file name, a blank name, or a name that uploadFilePath
                    // rejects is still reported, but without filePath. A part whose save throws is
                    // left out entirely.
                    if (fileName != null && !"".equals(fileName.trim()) && filePathName != null) {
                        try {
                            FileTools.saveFileItem(item, filePathName);
                        } catch (Exception ioe) {
                            String error = StrUtil.format("Failed to transfer the fileItem to file {}, exception:{}", filePathName, ioe.getMessage());
                            System.out.println(error);
                            continue;
                        }
                        fileinfo.put("filePath", filePathName);
                        files.add(fileinfo);
                    } else {
                        files.add(fileinfo);
                    }
                }
            }
            // Deletes the factory's temporary storage for every part once the files have been
            // written to their final paths; this is reached only when nothing above threw.
            for (FileItem item : items) {
                item.delete();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return files;
    }

    /**
     * Saves every file of a Spring multipart request into one new UUID-named folder under the temp
     * directory and returns a filefield map for each saved file. Form fields are not listed here;
     * they arrive through request.getParameterMap. Files with an unusable name are skipped
     * silently, and a failed transfer is printed and skipped. A request that is not a
     * MultipartHttpServletRequest makes the cast throw into the outer catch, giving an empty list.
     */
    public static List<Map<String, String>> parseFileItemtoFile_Post(HttpServletRequest request, String tempDir) {
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();
        try {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

            Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
            // Returning before the folder is created means a request without files leaves no empty
            // directory.
            if (fileMap == null || fileMap.isEmpty()) {
                return files;
            }
            tempDir = getTempDir(tempDir);
            createDirctory(tempDir);
            String guid = UUID.randomUUID().toString();
            String filepath = tempDir + File.separator + guid;
            createDirctory(filepath);

            for (Entry<String, MultipartFile> entity : fileMap.entrySet()) {
                MultipartFile item = entity.getValue();
                String fieldName = entity.getKey();
                String fileName = item.getOriginalFilename();

                Map<String, String> fileinfo = new HashMap<String, String>();
                fileinfo.put("fieldName", fieldName);
                fileinfo.put("fileName", fileName);
                fileinfo.put("type", "filefield");
                String filePathName = uploadFilePath(filepath, fileName);
                if (filePathName == null) {
                    continue;
                }
                try {
                    transferToFile(item, filePathName);
                } catch (Exception e) {
                    String error = StrUtil.format("Failed to transfer the MultipartFile to the file {}, exception:{}", filePathName, e.getMessage());
                    System.out.println(error);
                    continue;
                }
                fileinfo.put("filePath", filePathName);
                files.add(fileinfo);

            }
        } catch (Exception ex) {

        }
        return files;
    }

    /**
     * Keeps only the last path component of the client-supplied name through FileUtil.getName, so
     * "../../a/x.txt" becomes "x.txt" joined directly under dir. Blank names and the names "." and
     * ".." return null, which both callers treat as unsavable.
     */
    private static String uploadFilePath(String dir, String fileName) {
        String name = FileUtil.getName(fileName);
        if (StrUtil.isBlank(name) || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return dir + File.separator + name;
    }

    /**
     * Writes the upload to the given path with Spring's transferTo and returns the resulting File.
     * An IOException is rethrown unchecked as Hutool's IORuntimeException, which callers catch as
     * Exception.
     */
    public static File transferToFile(MultipartFile multipartFile, String filename) {
        File file = null;
        try {
            file = FileUtil.file(filename);
            multipartFile.transferTo(file);
        } catch (IOException e) {
            throw new IORuntimeException(e);
        }
        return file;
    }

    /**
     * Turns a parameter string into a typed value. Bracketed text that parses as a JSON array
     * gives a JsonArray, braced text gives a JsonObject, "true" and "false" in any case give
     * Boolean, and short plain integers give Integer. Everything else, including invalid JSON,
     * stays the original String. Null input returns null, which getParameterMap uses to skip the
     * key.
     */
    public static Object parseString(String s) {
        if (s == null) return null;
        // Only text that starts with "[" and ends with "]", or starts with "{" and ends with "}",
        // is handed to the JSON parser. Any parse error returns the text unchanged.
        if (s.startsWith("[") && s.endsWith("]")) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement je = parser.parse(s);
                if (!je.isJsonArray()) {
                    return s;
                }
                return je.getAsJsonArray();
            } catch (Exception ex) {
                return s;
            }
        } else if (s.startsWith("{") && s.endsWith("}")) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement je = parser.parse(s);
                if (je.isJsonObject()) {
                    return je.getAsJsonObject();
                } else if (je.isJsonArray()) {
                    return je.getAsJsonArray();
                } else if (je.isJsonPrimitive()) {
                    JsonPrimitive jp = je.getAsJsonPrimitive();
                    if (jp.isNumber()) {
                        Number num = je.getAsNumber();
                        String ss = num.toString();
                        if (ss.matches("^([\\+\\-]{1})?\\d{18}$")) {
                            return num.longValue();
                        } else {
                            return num.doubleValue();
                        }
                    } else if (jp.isBoolean()) {
                        return je.getAsBoolean();
                    } else if (jp.isString()) {
                        return je.getAsString();
                    } else if (jp.isJsonArray()) {
                        return je.getAsJsonArray();
                    } else
                        return s;
                }
            } catch (Exception ex) {
                return s;
            }
            return null;
        } else if (s.equalsIgnoreCase("true")) {
            return true;
        } else if (s.equalsIgnoreCase("false")) {
            return false;
        } else if (s.matches("^([\\+\\-]{1})?\\d+$")) {
            if (s.startsWith("0")) return s;
            try {
                if (s.length() >= 7)
                    return s;
                else {
                    return Integer.valueOf(s);
                }
            } catch (Exception ex) {
                return s;
            }
        } else
            return s;
    }

    /**
     * Builds the single parameter map that handlers read. It adds metadata first: content type,
     * encoding, method, protocol, the URL as a StringBuffer, and headers other than Cookie.
     * Servlet parameters come next, then multipart parts, then the parsed body. Each later stage
     * replaces same-named keys from earlier stages. Keys are stored exactly as given, so
     * case-insensitive lookups may meet keys that differ only in case.
     */
    public static Map<String, Object> getParameterMap(HttpServletRequest request, String tempDir) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("Request-Content-Type", request.getContentType());
        params.put("CharacterEncoding", request.getCharacterEncoding());
        params.put("Request-Method", request.getMethod());
        params.put("Request-Protocol", request.getProtocol());
        params.put("Request-URL", request.getRequestURL());
        Map<String, String> requestHeaders = new HashMap<String, String>();
        Enumeration hdrNames = request.getHeaderNames();
        while (hdrNames.hasMoreElements()) {
            String s = (String) hdrNames.nextElement();
            // Cookie headers are left out of Request-Header. Other header names keep the case the
            // container reports, and getHeader keeps only the first value of a repeated header.
            if (!"Cookie".equalsIgnoreCase(s)) {
                requestHeaders.put(s, request.getHeader(s));
            }
        }
        params.put("Request-Header", requestHeaders);

        Set<String> keys = request.getParameterMap().keySet();
        for (String key : keys) {
            // A single value is typed through parseString and dropped only if that returns null. A
            // multi-valued parameter such as ?a=1&a=2 is stored as the raw String[] {"1","2"}.
            String v[] = request.getParameterMap().get(key);
            if (v.length == 1) {
                String s = v[0];
                Object parsed = parseString(s);
                if (parsed != null) {
                    params.put(key, parsed);
                }
            } else
                params.put(key, v);
        }

        // Form fields become parseString-typed values. File fields become the saved file's path,
        // or null when the file was not saved. filepathfields lists the file field names, and
        // multipart is true only when at least one file field was reported.
        if (isMultipartContent(request)) {
            List<Map<String, String>> files = parseFileItemtoFile(request, tempDir);
            boolean isMultipart = false;
            List<String> filepathfields = new ArrayList<String>();
            if (files != null && !files.isEmpty()) {
                for (int i = 0; i < files.size(); i++) {
                    Map<String, String> fileinfo = files.get(i);
                    String type = fileinfo.get("type");
                    String fieldName = fileinfo.get("fieldName");

                    if (type.equalsIgnoreCase("formfield")) {
                        String value = fileinfo.get("value");
                        params.put(fieldName, parseString(value));
                    } else if (type.equalsIgnoreCase("filefield")) {
                        String filepath = fileinfo.get("filePath");
                        params.put(fieldName, filepath);
                        isMultipart = true;
                        filepathfields.add(fieldName);
                    }
                }
            }
            if (!filepathfields.isEmpty()) {
                params.put("filepathfields", filepathfields);
            }
            params.put("multipart", isMultipart);
        }

        // A non-empty body parsed by parserJson is merged last. Its keys therefore replace earlier
        // ones, including "$body$" and the error entries resultcode and message.
        String s = readRaw(request);
        if (s != null && StringUtils.isNotEmpty(s)) {
            try {
                Map<String, Object> map = parserJson(s);
                if (map != null && !map.isEmpty())
                    params.putAll(map);
            } catch (Exception ex) {

            }
        }
        return params;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A new
     * SimpleDateFormat is built per call because that class is not thread-safe to share.
     */
    public static String formatData(long l) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(l);
    }
    /**
     * Same pattern and time zone for the current moment; "" is returned if formatting throws.
     */
    public static String GetCurDateTime() {
        String time = "";
        try {
            Date date = new Date();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time = format.format(date);
        } catch (Exception e) {
        }
        return time;
    }
    /**
     * Identifies an image by comparing its leading bytes with fixed signatures labelled png, jpeg,
     * webp and gif, checked in that order. The webp test compares bytes 0 to 3 and 8 to 11 and
     * leaves bytes 4 to 7 unchecked. A null array or one shorter than 16 bytes gives "unknown",
     * although the checks read at most the first 12 bytes. Bytes that match no signature return
     * the initial default value unchanged.
     */
    public static String calcImageFormat(byte[] image) {

        if (image == null || image.length < 16)
            return "unknown";
        String format = "jpgpng";

        if (image[0] == (byte) 0x89 && image[1] == 0x50 && image[2] == 0x4e && image[3] == 0x47) {
            format = "png";
        } else if (image[0] == (byte) 0xff && image[1] == (byte) 0xd8 && image[2] == (byte) 0xff) {
            format = "jpeg";
        } else if (image[0] == (byte) 0x52 && image[1] == (byte) 0x49 && image[2] == (byte) 0x46 && image[3] == (byte) 0x46
                && image[8] == 0x57 && image[9] == 0x45 && image[10] == 0x42 && image[11] == 0x50) {
            format = "webp";
        } else if (image[0] == (byte) 0x47 && image[1] == (byte) 0x49 && image[2] == (byte) 0x46 && image[3] == 0x38) {
            format = "gif";
        }
        return format;
    }
}
