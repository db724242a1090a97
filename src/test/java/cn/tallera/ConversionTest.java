/*
 * Checks the static helpers of Common that turn text into parameter maps, read typed values from
 * them, convert between Java maps, lists and Gson trees, compress bytes and do small formatting
 * and detection jobs. Each test builds its input inline and asserts both the exact values and the
 * Java types returned. The expected literals therefore document conversions such as JSON integers
 * becoming Long while form numbers become Integer. The tests share no state and can run in any
 * order.
 */
package cn.tallera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * 文本解析、类型读取、JSON转换、压缩与小工具
 */
public class ConversionTest {

    @Test
    public void textIsParsedIntoMaps() {
        // JSON text may be surrounded by spaces. Integers come back as Long and decimals as
        // Double, JSON null becomes an empty string, and nested objects stay Gson JsonObject
        // values.
        Map<String, Object> json = Common.parserJson(" {\"id\":7,\"price\":1.5,\"ok\":true,\"note\":null,\"o\":{\"k\":1}} ");
        assertEquals(7L, json.get("id"));
        assertEquals(1.5, json.get("price"));
        assertEquals(true, json.get("ok"));
        assertEquals("", json.get("note"));
        assertTrue(json.get("o") instanceof JsonObject);

        // Text that is not JSON is read as URL-encoded form data: values are decoded, so "x%20y"
        // becomes "x y", and the numeric value "1" becomes Integer 1.
        Map<String, Object> form = Common.parserJson("a=1&b=x%20y");
        assertEquals(1, form.get("a"));
        assertEquals("x y", form.get("b"));

        // parserJson2 reads the same number as Double 7.0 while string2map keeps Long 7, so these
        // parsers cannot be swapped where callers compare numeric types.
        assertEquals(7.0, Common.parserJson2("{\"id\":7}").get("id"));
        assertEquals(7L, Common.string2map("{\"id\":7}").get("id"));
    }

    @Test
    public void unparsableTextIsReportedNotThrown() {
        // Text that is neither JSON nor form data is not an error; it ends up under the "$body$"
        // key as the expected string.
        assertEquals("aGVsbG8gd29ybGQ=", Common.parserJson("hello world").get("$body$"));
        // Malformed JSON yields a map whose resultcode is "error". string2map instead returns null
        // for form text, malformed JSON and the empty string.
        assertEquals("error", Common.parserJson("{bad}").get("resultcode"));
        assertEquals("error", Common.parserJson2("nope").get("resultcode"));
        assertNull(Common.string2map("a=1"));
        assertNull(Common.string2map("{bad}"));
        assertNull(Common.string2map(""));
    }

    @Test
    public void typedReadsIgnoreKeyCase() {
        // Keys are written with capitals so the lookups below can use other cases.
        Map<String, Object> params = Common.parserJson("{\"Flag\":true,\"Count\":\"12\",\"Big\":9000000000,\"Rate\":\"2.5\","
                + "\"Obj\":{\"a\":1},\"Arr\":[1,\"x\"]}");
        // A String[] value is added by hand, the shape a multi-valued request parameter takes in
        // the request tests.
        params.put("Names", new String[]{"a", "b"});

        // Each getAs call returns a Pair whose left side tells whether the key was found and
        // readable and whose right side holds the value. Keys match regardless of case, so "flag"
        // finds "Flag" and "COUNT" finds "Count".
        assertEquals(Pair.of(true, true), Common.getAsBoolean(params, "flag"));
        // The string "12" converts to Integer 12, while 9000000000, beyond int range, is read with
        // getAsLong as a Long.
        assertEquals(Pair.of(true, 12), Common.getAsInteger(params, "COUNT"));
        assertEquals(Pair.of(true, 9000000000L), Common.getAsLong(params, "big"));
        assertEquals(Pair.of(true, 2.5), Common.getAsDouble(params, "rate"));
        assertEquals(1, Common.getAsJsonObject(params, "obj").getRight().get("a").getAsInt());
        assertEquals(2, Common.getAsJsonArray(params, "arr").getRight().size());
        Pair<Boolean, List<Object>> list = Common.getAsList(params, "arr");
        assertTrue(list.getLeft());
        assertEquals("[1,\"x\"]", Common.listtoString(list.getRight()));
        Pair<Boolean, Map<String, Object>> map = Common.getAsMap(params, "obj");
        assertTrue(map.getLeft());
        assertEquals("{\"a\":1}", Common.maptoString(map.getRight()));
        // getParameter always answers text: a String[] yields its first element and a JsonObject
        // its JSON form.
        assertEquals("12", Common.getParameter(params, "count"));
        assertEquals("a", Common.getParameter(params, "names"));
        assertEquals("{\"a\":1}", Common.getParameter(params, "obj"));
        // getParmeterType names the stored value's type, and gives "Unknown" for a missing key.
        assertEquals("String[]", Common.getParmeterType(params, "NAMES"));
        assertEquals("JsonObject", Common.getParmeterType(params, "obj"));
        assertEquals("Unknown", Common.getParmeterType(params, "none"));

        // The same case-insensitive reads work on a Gson JsonObject. Numbers and booleans come
        // back as their text, and a missing key gives Pair.of(false, null).
        JsonObject js = JsonParser.parseString("{\"Name\":\"tea\",\"N\":3,\"On\":false,\"Sub\":{},\"L\":[]}").getAsJsonObject();
        assertEquals("tea", Common.getParameter(js, "name"));
        assertEquals("3", Common.getParameter(js, "n"));
        assertEquals("false", Common.getParameter(js, "on"));
        assertTrue(Common.getAsJsonObject(js, "sub").getLeft());
        assertEquals(Pair.of(false, null), Common.getAsJsonObject(js, "missing"));
        assertTrue(Common.getAsJsonArray(js, "l").getLeft());

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/plain");
        // getMapValue matches header names without regard to case and returns an empty string, not
        // null, when the name is absent.
        assertEquals("text/plain", Common.getMapValue(headers, "content-type"));
        assertEquals("", Common.getMapValue(headers, "accept"));

        assertTrue(Common.containsKey(params, "FLAG"));
        // removeParameter also ignores case, so removing "FLAG" deletes the "Flag" entry.
        Common.removeParameter(params, "FLAG");
        assertFalse(Common.containsKey(params, "flag"));
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("Count", "99");
        extra.put("added", "yes");
        // The expected values show that addAll keeps an existing key: "Count" is already present,
        // matched without case, so it stays "12", while the new key "added" is inserted.
        Common.addAll(params, extra);
        assertEquals("12", Common.getValue(params, "count"));
        assertEquals("yes", Common.getValue(params, "added"));
    }

    @Test
    public void typedReadsOfMissingOrUnreadableValuesAnswerFalse() {
        // Each entry is an edge case: text that is no number, a blank string, a nested map and two
        // kinds of arrays.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("word", "abc");
        params.put("blank", "");
        params.put("m", new HashMap<String, Object>());
        params.put("arr", new String[]{"1", "2"});
        params.put("nums", new Integer[]{1, 2});

        // A missing key and a blank string both answer false on the left. A non-empty word other
        // than "true" is readable and gives Pair.of(true, false).
        assertEquals(Pair.of(false, false), Common.getAsBoolean(params, "missing"));
        assertEquals(Pair.of(false, false), Common.getAsBoolean(params, "blank"));
        assertEquals(Pair.of(true, false), Common.getAsBoolean(params, "word"));
        assertEquals(Pair.of(false, 0), Common.getAsInteger(params, "missing"));
        // Non-numeric text, a missing key and a nested map all fail the integer, long and double
        // reads, with the type's zero on the right.
        assertEquals(Pair.of(false, 0), Common.getAsInteger(params, "word"));
        assertEquals(Pair.of(false, 0), Common.getAsInteger(params, "m"));
        assertEquals(Pair.of(false, 0L), Common.getAsLong(params, "word"));
        assertEquals(Pair.of(false, 0L), Common.getAsLong(params, "m"));
        assertEquals(Pair.of(false, 0.0), Common.getAsDouble(params, "word"));
        assertEquals(Pair.of(false, 0.0), Common.getAsDouble(params, "missing"));
        // A String[] is read through its first element, so {"1","2"} gives Integer 1.
        assertEquals(Pair.of(true, 1), Common.getAsInteger(params, "arr"));
        // Object, array, map and list reads answer Pair.of(false, null) both for a wrong type and
        // for a missing key.
        assertEquals(Pair.of(false, null), Common.getAsJsonObject(params, "word"));
        assertEquals(Pair.of(false, null), Common.getAsJsonArray(params, "missing"));
        assertEquals(Pair.of(false, null), Common.getAsMap(params, "word"));
        assertEquals(Pair.of(false, null), Common.getAsList(params, "missing"));
        // String[] 与 Number[] 转成列表
        assertEquals(Pair.of(true, Arrays.asList("1", "2")), Common.getAsList(params, "arr"));
        assertEquals(Pair.of(true, Arrays.asList(1, 2)), Common.getAsList(params, "nums"));
        // A missing key gives an empty string from getParameter rather than null.
        assertEquals("", Common.getParameter(params, "missing"));
    }

    @Test
    public void mapsAndListsConvertToAndFromGson() {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("n", 1);
        List<Object> items = new ArrayList<Object>();
        items.add("a");
        items.add(inner);

        JsonObject js = new JsonObject();
        // addElement turns Java lists, nested maps, String arrays and booleans into Gson elements,
        // and the output keeps the insertion order.
        Common.addElement(js, "items", items);
        Common.addElement(js, "tags", new String[]{"x", "y"});
        Common.addElement(js, "ok", true);
        assertEquals("{\"items\":[\"a\",{\"n\":1}],\"tags\":[\"x\",\"y\"],\"ok\":true}", Common.toString(js));

        JsonArray jsa = new JsonArray();
        // The JsonArray overload converts the same way, adding a map as an object and a double as
        // a number.
        Common.addElement(jsa, inner);
        Common.addElement(jsa, 2.5);
        assertEquals("[{\"n\":1},2.5]", jsa.toString());

        List<Object> list = new ArrayList<Object>();
        // In the other direction, adding a Gson element to a Java list turns it into plain maps
        // and lists, so the nested array becomes a List; a plain string is added as it is.
        Common.addElement(list, JsonParser.parseString("{\"k\":[true]}"));
        Common.addElement(list, "plain");
        assertEquals(Arrays.asList(true), ((Map<?, ?>) list.get(0)).get("k"));
        assertEquals("plain", list.get(1));

        Map<String, Object> m = new HashMap<String, Object>();
        // The parsed array has three entries but the stored list has two, so JSON null entries are
        // dropped; parseJsonElement on a bare JSON null likewise gives null.
        Common.addElement(m, "v", JsonParser.parseString("[1,null,\"s\"]"));
        assertEquals(2, ((List<?>) m.get("v")).size());
        JsonElement nul = JsonParser.parseString("null");
        assertNull(Common.parseJsonElement(nul));

        assertEquals("{\"n\":1}", Common.maptoString(inner));
        assertEquals("[\"a\",{\"n\":1}]", Common.listtoString(items));
        // Each of the string helpers returns an empty string for null input.
        assertEquals("", Common.maptoString(null));
        assertEquals("", Common.toString(null));
        assertEquals("", Common.listtoString(null));
    }

    /**
     * The timeout makes a hang in compress or decompress fail the test instead of blocking the
     * run.
     */
    @Test(timeout = 10000)
    public void bytesSurviveCompressAndDecompress() throws Exception {
        // Repeated text compresses to fewer bytes, and the trailing multibyte character checks
        // that non-ASCII bytes round-trip unchanged.
        byte[] data = "abcabcabcabcabcabcabcabcabcabc-茶".getBytes(StandardCharsets.UTF_8);
        byte[] packed = Common.compress(data, 0, data.length);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, Common.decompress(packed, 0, packed.length));
        // Offset 3 with length 6 compresses only bytes 3 to 8, which in this input spell "abcabc".
        byte[] part = Common.compress(data, 3, 6);
        assertEquals("abcabc", new String(Common.decompress(part, 0, part.length), StandardCharsets.UTF_8));
        try {
            // Feeding only half of the compressed stream must raise DataFormatException rather
            // than return partial data.
            Common.decompress(packed, 0, packed.length / 2);
            fail();
        } catch (DataFormatException e) {
            // 数据不完整
        }
    }

    @Test
    public void smallHelpers() throws Exception {
        // isChinese counts an empty string as Chinese and compares the language code without case.
        assertTrue(Common.isChinese(""));
        assertTrue(Common.isChinese("ZH-cn"));
        assertFalse(Common.isChinese("en"));

        long t = 1700000000000L;
        // The formatted text parses back to the same millisecond value because the timestamp has
        // no millisecond part and both sides use the pattern and the default time zone.
        assertEquals(t, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Common.formatData(t)).getTime());
        assertTrue(Common.GetCurDateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("utf-8", Common.CharacterEncoding());
        assertEquals("utf-8", Common.getRequestEncoding());

        // Each case puts one format's leading signature bytes into a 16-byte buffer, and bytes
        // that match no format give the fallback "jpgpng".
        assertEquals("png", Common.calcImageFormat(header(0x89, 0x50, 0x4e, 0x47)));
        assertEquals("jpeg", Common.calcImageFormat(header(0xff, 0xd8, 0xff)));
        assertEquals("webp", Common.calcImageFormat(header(0x52, 0x49, 0x46, 0x46, 0, 0, 0, 0, 0x57, 0x45, 0x42, 0x50)));
        assertEquals("gif", Common.calcImageFormat(header(0x47, 0x49, 0x46, 0x38)));
        assertEquals("jpgpng", Common.calcImageFormat(header(1, 2, 3)));
        // A four-byte array beginning like the first case still gives "unknown", as does null, so
        // a buffer this short is not matched.
        assertEquals("unknown", Common.calcImageFormat(new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47}));
        assertEquals("unknown", Common.calcImageFormat(null));
    }

    /**
     * Builds a 16-byte header whose first bytes are the given values and whose rest is zero.
     * Casting to byte lets values above 0x7f be written as int literals.
     */
    private static byte[] header(int... first) {
        byte[] b = new byte[16];
        for (int i = 0; i < first.length; i++) {
            b[i] = (byte) first[i];
        }
        return b;
    }
}
