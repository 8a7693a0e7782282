/*
 * Checks Util's conversions with fixed examples: dates, HTML and URL escaping, number and size
 * parsing, big-endian packing, IPv4 forms, maps and lists as text, emptiness, equality and random
 * strings.
 */
package com.nordetra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    @Test
    public void datesToAndFromText() {
        Date d = Util.String2Date("yyyy-MM-dd HH:mm", "2020-02-29 13:45");
        assertEquals("2020-02-29 13:45", Util.Date2String("yyyy-MM-dd HH:mm", d.getTime()));
        assertEquals("29/02/2020", Util.getTime("dd/MM/yyyy", d.getTime()));
        assertEquals(d, Util.getFormatDate("yyyy-MM-dd HH:mm", "2020-02-29 13:45"));
        // Text that can't be parsed gives null, not an exception.
        assertNull(Util.String2Date("yyyy-MM-dd", "not a date"));
        assertEquals(10, Util.getNow("yyyy-MM-dd").length());
    }

    @Test
    public void htmlEncodingAndDecoding() {
        String s = "a<b> & \"c\" 'd'";
        // Each of < > & " ' becomes an entity, each space becomes &nbsp; and the newline becomes
        // <br>.
        assertEquals("a&lt;b&gt;&nbsp;&amp;&nbsp;&quot;c&quot;&nbsp;&apos;d&apos;<br>", Util.htmlEncoding(s + "\n"));
        assertEquals(s, Util.htmlDecoding(Util.htmlEncoding(s)));
        // Encoding turns the literal &lt; into &amp;lt;, and decoding gives back &lt;, not <.
        assertEquals("write &lt; for <", Util.htmlDecoding(Util.htmlEncoding("write &lt; for <")));
        assertNull(Util.htmlEncoding(null));
        assertNull(Util.htmlDecoding(null));
    }

    @Test
    public void urlEncodingModes() {
        // The one-argument form escapes '/' and space in lowercase hex, and writes é as the single
        // escape %e9.
        assertEquals("a%20b%2f%e9_%0a", Util.urlEncode("a b/\u00e9_\n"));
        // With both flags false the scheme and slashes stay, a space becomes '+', and other
        // characters become uppercase UTF-8 escapes, so ä becomes %C3%A4.
        assertEquals("http://h/p+q/%C3%A4%7Bx%7D", Util.urlEncode("http://h/p q/\u00e4{x}", false, false));
        assertEquals("http://host", Util.urlEncode("http://host", false, false));
        assertEquals("%F0%9F%98%80a", Util.urlEncode("\ud83d\ude00a", true, false));
        assertEquals("a:/b+c", Util.urlEncode("a:/b c", true, false));
        // With the second flag true a space becomes %20 and ':' is escaped in lowercase. When the
        // first flag is true as well, '/' is escaped too.
        assertEquals("http://h/a%20b%3a", Util.urlEncode("http://h/a b:", false, true));
        assertEquals("a%3a%2fb", Util.urlEncode("a:/b", true, true));
        assertEquals("a bA", Util.urlDecode("a%20b%41"));
        assertEquals("\u4e2d\u0100x", Util.urlDecode(Util.urlEncode("\u4e2d\u0100x")));
        assertNull(Util.urlEncode(null));
        assertNull(Util.urlDecode(null));
    }

    @Test
    public void numbersAndSizes() {
        assertTrue(Util.isNumber(" 12 "));
        assertFalse(Util.isNumber("12.5"));
        assertFalse(Util.isNumber(null));
        assertEquals(42, Util.parseLong("42"));
        // A 0x or # prefix reads the rest as hex, so 1F = 31.
        assertEquals(31, Util.parseLong("0x1F"));
        assertEquals(31, Util.parseLong("#1F"));
        // Otherwise the first signed run of digits counts, so abc-12kb gives -12. No digits, or a
        // bare '-', gives -1.
        assertEquals(-12, Util.parseLong("abc-12kb"));
        assertEquals(15, Util.parseLong("size 15 MB"));
        assertEquals(-1, Util.parseLong("none"));
        assertEquals(-1, Util.parseLong("abc-"));
        assertEquals(123, Util.anyToByte("123"));
        // The suffixes k, M, G and T multiply by 1024 to the power 1 to 4, so 2k = 2048.
        assertEquals(2048, Util.anyToByte("2k"));
        assertEquals(16L << 20, Util.anyToByte("16M"));
        assertEquals(1L << 30, Util.anyToByte("1G"));
        assertEquals(1L << 40, Util.anyToByte("1T"));
        // An unknown suffix is ignored, while empty text or a value too large for a long gives -1.
        assertEquals(5, Util.anyToByte("5 x"));
        assertEquals(-1, Util.anyToByte(""));
        assertEquals(-1, Util.anyToByte("99999999999999999999"));
    }

    @Test
    public void bigEndianPacking() {
        assertArrayEquals(new byte[] { 0x12, 0x34 }, Util.Int162Array(0x1234));
        byte[] minus2 = { (byte) 0xFF, (byte) 0xFE };
        assertEquals(-2, Util.Array2Int16(minus2, 0));
        assertEquals(65534, Util.Array2Uint16(minus2, 0));
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Util.Int322Array(0x12345678L));
        byte[] big = Util.Int322Array(-2);
        assertEquals(-2, Util.Array2Int32(big, 0));
        // -2 reads back signed as -2 and unsigned as 2^32 - 2 = 4294967294.
        assertEquals(4294967294L, Util.Array2Uint32(big, 0));
        assertEquals(0x1234, Util.Array2Int16(Util.Int162Array(0x1234), 0));
    }

    @Test
    public void ipv4TextAndNumbers() {
        assertEquals(3232235777L, Util.inetAtoN("192.168.1.1"));
        assertEquals("192.168.1.1", Util.inetNtoA(3232235777L));
        assertEquals(-1, Util.inetAtoN("not.an.ip"));
        assertNull(Util.inetNtoA(-1));
        assertNull(Util.inetNtoA(4294967296L));
        // The signed form is 3232235777 - 2^32 = -1062731519.
        assertEquals(-1062731519, Util.Ip2Int32("192.168.1.1"));
        assertEquals("192.168.1.1", Util.Int322Ip(-1062731519));
        assertEquals("0.0.0.255", Util.Int322Ip(255));
    }

    @Test
    public void mapsAndListsAsText() throws Exception {
        // Items are split on ',' and pairs on '=', and the true flag URL-decodes. An item with no
        // separator, or whose separator is its first character, keeps the whole item as its key
        // with the default value.
        Map<String, String> m = Util.String2Map("a=1,b=x%20y,c,=z", ",", "=", String.class, String.class, "def", true);
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("a", "1");
        expected.put("b", "x y");
        expected.put("c", "def");
        expected.put("=z", "def");
        assertEquals(expected, m);
        Map<Integer, Integer> numbers = Util.String2Map("1:2;3:4", ";", ":", Integer.class, Integer.class, null, false);
        assertEquals(Integer.valueOf(4), numbers.get(3));
        // The extra true flag puts the value in the key position.
        assertEquals("x", Util.String2Map("a=x", ",", "=", String.class, String.class, null, false, true).keySet()
                .iterator().next());
        assertNull(Util.String2Map(null, ",", "=", String.class, String.class, null, false));

        Map<String, String> out = new LinkedHashMap<String, String>();
        out.put("a", "1");
        out.put("b c", "x,y");
        // Encoding escapes the space as %20 and the comma as %2c, so separators inside values
        // survive.
        assertEquals("a=1,b%20c=x%2cy", Util.Map2String(out, ",", "=", true));
        assertEquals("a=1;b c=x,y", Util.Map2String(out, ";", "=", false));

        // Items that don't convert, such as x, are left out, and so is the empty item.
        assertEquals(Arrays.asList(1, 2), Util.String2List("1,2,x", ",", Integer.class, false));
        assertEquals(Arrays.asList("a,b", "c"), Util.String2List("a%2Cb,,c", ",", String.class, true));
        assertNull(Util.String2List(null, ",", String.class, true));
        assertEquals("a%20b,c", Util.List2String(Arrays.asList("a b", "c"), ",", true));
        assertEquals("a b|c", Util.List2String(Arrays.asList("a b", "c"), "|", false));
    }

    @Test(timeout = 5000)
    public void emptinessAndEquality() {
        assertTrue(Util.isEmpty(null));
        assertTrue(Util.isEmpty(""));
        assertFalse(Util.isEmpty("a"));
        assertTrue(Util.isEmpty(new StringBuffer()));
        assertTrue(Util.isEmpty(new HashSet<String>()));
        assertTrue(Util.isEmpty(new HashMap<String, String>()));
        assertFalse(Util.isEmpty(Arrays.asList(1)));
        assertTrue(Util.isEmpty(new ArrayList<String>()));
        assertTrue(Util.isEmpty(new ArrayDeque<String>()));
        assertFalse(Util.isEmpty(5));
        assertTrue(Util.isEqual(null, null));
        assertFalse(Util.isEqual("a", null));
        assertTrue(Util.isEqual("a", "a"));
        assertEquals("a-b-", Util.replaceAllString("aXbX", "X", "-"));
        // The replacement contains the target, so the timeout guards against a replace that never
        // ends.
        assertEquals("a\r\nb\r\n", Util.replaceAllString("a\nb\n", "\n", "\r\n"));
    }

    @Test
    public void randomStrings() {
        assertTrue(Util.randomString(16, null).matches("[0-9a-zA-Z]{16}"));
        assertTrue(Util.randomString(5, "ab".toCharArray()).matches("[ab]{5}"));
        // Length 0 gives an empty string and a negative length gives null. A null char set means
        // letters and digits.
        assertEquals("", Util.randomString(0, null));
        assertNull(Util.randomString(-1, null));
        // The prefix goes before each byte, which is written as two lowercase hex digits.
        assertEquals("0x0a0xff", Util.toByteString(new byte[] { 0x0A, (byte) 0xFF }, "0x"));
    }
}
