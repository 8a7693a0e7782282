/*
 * Static helpers for date formatting and parsing with SimpleDateFormat, string replacement,
 * emptiness and equality checks, HTML entity escaping, URL percent encoding with a matching
 * decoder, dotted IPv4 conversion, lenient number parsing, big-endian byte packing, and conversion
 * between delimited text and maps or lists. The collection readers split text with
 * StringTokenizer, can run each token through urlDecode, and build each element with the target
 * type's public String constructor. The collection writers can run text through urlEncode(String),
 * whose %XX and %uXXXX output urlDecode reads back. The only shared state is the unsafe-character
 * table used by the three-argument urlEncode, which is filled once when the class loads.
 */
package com.nordetra.common;

import java.io.CharArrayWriter;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 工具类。
 */
public class Util
{
    public Util()
    {
    }

    public static String getNow(String format)
    {
        return Date2String(format,System.currentTimeMillis());
    }

    public static String getTime(String format,long ts)
    {
        return Date2String(format,ts);
    }

    public static Date getFormatDate(String format,String date)
    {
        return String2Date(format,date);
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
     * threads. The pattern is applied in the JVM's default time zone and locale, and an invalid
     * pattern throws IllegalArgumentException.
     */
    public static String Date2String(String format,long ts)
    {
        Date dt=new Date(ts);
        SimpleDateFormat sf=new SimpleDateFormat(format);
        return sf.format(dt);
    }

    /**
     * On a ParseException the stack trace is printed and null is returned, so callers must check
     * for null. DateFormat.parse reads from the start of the text and may ignore trailing
     * characters after a match.
     */
    public static Date String2Date(String format,String date)
    {
        SimpleDateFormat formatter=new SimpleDateFormat(format);

        Date res=null;
        try
        {
            res=formatter.parse(date);
        }
        catch(ParseException ex1)
        {
            ex1.printStackTrace();
        }
        return res;
    }

    public static String replaceAllString(String source,String search,String replace)
    {
        StringBuilder sb=new StringBuilder(source);
        // Matching is literal and goes on after each replacement, so a replace that contains
        // search is not replaced again. An empty search never ends.
        int pos=sb.indexOf(search);
        while(pos!=-1)
        {
            sb.replace(pos,pos+search.length(),replace);
            pos=sb.indexOf(search,pos+replace.length());
        }
        return sb.toString();
    }

    /**
     * Surrounding whitespace and a leading sign are accepted. Only whole values that fit in a long
     * pass, so "1.5", "" and "99999999999999999999" all give false.
     */
    public static boolean isNumber(String s)
    {
        if(s==null)
            return false;
        try
        {
            Long.parseLong(s.trim());
            return true;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * The String check is exact, so " " is not empty.
     */
    public static boolean isEmpty(Object obj)
    {
        if(obj==null)
            return true;
        else if(obj instanceof String)
            return "".equals(obj);
        else if(obj instanceof StringBuffer)
            return ((StringBuffer)obj).length()==0;
        else if(obj instanceof Set)
            return ((Set<?>)obj).isEmpty();
        else if(obj instanceof Map)
            return ((Map<?,?>)obj).isEmpty();
        else if(obj instanceof List)
            return ((List<?>)obj).isEmpty();
        else
        {
            try
            {
                // Any other type is tested through a public no-argument isEmpty found by
                // reflection. A missing method, a non-Boolean result or a null result throws
                // inside the try and gives false, so an array, for example, never counts as empty.
                return (Boolean)obj.getClass().getMethod("isEmpty").invoke(obj);
            }
            catch(Exception ex)
            {
                return false;
            }
        }
    }

    /**
     * Null-safe equality. When both values are non-null, the result comes from obj1.equals, so the
     * argument order matters if the two classes define equals differently.
     */
    public static boolean isEqual(Object obj1,Object obj2)
    {
        if(obj1==null&&obj2==null)
            return true;
        else if(obj1==null||obj2==null)
            return false;
        else
            return obj1.equals(obj2);
    }

    public static String htmlEncoding(String source)
    {
        if(source==null)
            return null;

        // '&' is escaped first so that the '&' of entities added by the later steps is not escaped
        // again; "a<b" gives "a&lt;b". None of these patterns has a regex metacharacter, so
        // replaceAll acts literally. The "<br>" written for '\n' is not turned back by
        // htmlDecoding.
        return source
                .replaceAll("&","&amp;")
                .replaceAll("<","&lt;")
                .replaceAll(">","&gt;")
                .replaceAll("'","&apos;")
                .replaceAll("\"","&quot;")
                .replaceAll(" ","&nbsp;")
                .replaceAll("\n","<br>");
    }

    public static String htmlDecoding(String source)
    {
        if(source==null)
            return null;

        // "&amp;" is decoded last so that an '&' it gives does not start another entity.
        return source
                .replaceAll("&lt;","<")
                .replaceAll("&gt;",">")
                .replaceAll("&apos;","'")
                .replaceAll("&quot;","\"")
                .replaceAll("&nbsp;"," ")
                .replaceAll("&amp;","&");
    }

    public static String urlEncode(String str)
    {
        if(str==null)
            return null;

        StringBuilder tmp=new StringBuilder();

        for(int i=0;i<str.length();i++)
        {
            char a=str.charAt(i);

            // Only ASCII letters, digits and '_' are kept. Other characters up to 0xFF get two
            // lowercase hex digits, so '\n' gives "%0a" and ' ' gives "%20"; characters above
            // 0xFF get "%u" and four, so '\u4e2d' gives "%u4e2d", as urlDecode reads them.
            if((a<':'&&a>'/')||(a<'['&&a>'@')||(a<'{'&&a>'`')||a=='_')
            {
                tmp.append(a);
            }
            else
            {
                if(a<16)
                    tmp.append("%0").append(Integer.toHexString(a));
                else if(a>0xFF)
                    tmp.append("%u").append(String.format("%04x",(int)a));
                else
                    tmp.append("%").append(Integer.toHexString(a));
            }
        }

        return tmp.toString();
    }

    /**
     * Printable ASCII code points that the three-argument urlEncode percent-encodes, in addition
     * to control and non-ASCII characters, when allSpecialChar is false. Entries are boxed
     * Integers, so lookups must pass an int, not a char.
     */
    private static List<Integer> url_unsafe_char = new ArrayList<Integer>();
    static
    {
        url_unsafe_char.add(0x7b); // {
        url_unsafe_char.add(0x7d); // }
        url_unsafe_char.add(0x5b); // [
        url_unsafe_char.add(0x5d); // ]
        url_unsafe_char.add(0x3c); // <
        url_unsafe_char.add(0x3e); // >
        url_unsafe_char.add(0x7c); // |
        url_unsafe_char.add(0x60); // `
        url_unsafe_char.add(0x22); // "
        url_unsafe_char.add(0x5e); // ^
        url_unsafe_char.add(0x5c); // \
    }

    /**
     * With fullString false and a "://" present, everything up to and including the first '/'
     * after the host is copied as is. A URL with no '/' after the host is returned unchanged.
     * Without "://", the whole string is encoded.
     */
    public static String urlEncode(String url,boolean fullString,boolean allSpecialChar)
    {
        if(url==null)
            return null;

        StringBuffer sb=null;
        if(!fullString)
        {
            int start=url.indexOf("://");
            if(start!=-1)
            {
                start+=3;
                start=url.indexOf("/",start);
                if(start==-1)
                    return url;
                start++;

                sb=new StringBuffer(url.substring(0,start));
                url=url.substring(start);
            }
        }

        if(sb==null)
            sb=new StringBuffer();

        if(!allSpecialChar)
        {
            int i=0;
            while(i<url.length())
            {
                char c=url.charAt(i);
                if(c==' ')
                {
                    sb.append('+');
                    i++;
                    continue;
                }
                // Encoding a whole run at once keeps a surrogate pair together, so it becomes its
                // four UTF-8 bytes. A single 'é' (U+00E9) gives "%C3%A9".
                if((c<33||c>126)||(url_unsafe_char.contains((int)c)))
                {
                    // collect a run of characters to percent-encode as UTF-8
                    CharArrayWriter w=new CharArrayWriter();
                    // The run continues only over further control or non-ASCII characters. A
                    // space, a printable character, or an entry of the unsafe table ends it, so
                    // each table character is encoded in a run of its own.
                    do
                    {
                        w.append(c);
                        i++;
                        if(i<url.length())
                            c=url.charAt(i);
                    }
                    while(i<url.length()&&c!=' '&&(c<33||c>126)&&!url_unsafe_char.contains((int)c));
                    w.flush();
                    try
                    {
                        byte[] b=w.toString().getBytes("UTF-8");

                        for(byte d : b)
                        {
                            sb.append('%');
                            // The &0xF mask removes the sign extension of negative bytes.
                            // Character.forDigit returns lowercase, and subtracting 32 turns
                            // 'a'..'f' into 'A'..'F'. For byte 0xC3 the high nibble 12 gives 'c',
                            // then 'C'.
                            char ch=Character.forDigit((d>>4)&0xF,16);
                            if(Character.isLetter(ch))
                                ch-=32;
                            sb.append(ch);
                            ch=Character.forDigit(d&0xF,16);
                            if(Character.isLetter(ch))
                                ch-=32;
                            sb.append(ch);
                        }

                    }
                    catch(Exception ex)
                    {
                    }
                }
                else
                {
                    sb.append(c);
                    i++;
                }
            }
        }
        else
        {
            for(int i=0;i<url.length();i++)
            {
                char a=url.charAt(i);

                // Same rule as urlEncode(String), except that characters above 0xFF get a plain
                // '%' and their full hex value with no 'u'.
                if((a<':'&&a>'/')||(a<'['&&a>'@')||(a<'{'&&a>'`')||a=='_')
                {
                    sb.append(a);
                }
                else
                {
                    if(a<16)
                        sb.append("%0").append(Integer.toHexString(a));
                    else
                        sb.append("%").append(Integer.toHexString(a));
                }
            }
        }

        return sb.toString();
    }

    /**
     * '+' is copied unchanged rather than read as a space. Each UTF-8 byte escape from the
     * three-argument urlEncode becomes one char per byte.
     */
    public static String urlDecode(String str)
    {
        if(str==null)
            return null;

        StringBuilder tmp=new StringBuilder();

        char a,tmps;

        for(int i=0;i<str.length();i++)
        {
            a=str.charAt(i);

            if(a!='%')
                tmp.append(a);
            else
            {
                // Every '%' must be followed by two hex digits, or by 'u' and four, or substring
                // or valueOf throws. Each %XX or %uXXXX becomes a single char and is not UTF-8
                // decoded, so "%41" gives 'A'.
                boolean u=str.charAt(i+1)=='u';
                tmps=(char)(int)Integer.valueOf(str.substring(u?i+2:i+1,u?i+6:i+3),16);
                // i is left on the last hex digit, and the loop's i++ then steps past it. For
                // "%41B", i moves from 0 to 2 and then to 3, where 'B' is copied.
                i=u?i+5:i+2;
                tmp.append(tmps);
            }
        }

        return tmp.toString();
    }

    public static String toByteString(String source)
    {
        // The bytes come from the platform default charset, so output for non-ASCII text depends
        // on the JVM.
        byte[] bytes=source.getBytes();

        return toByteString(bytes,null);
    }

    /**
     * Each byte becomes two lowercase hex digits, preceded by prefix when it is not null.
     * {0x0A,(byte)0xFF} with prefix "0x" gives "0x0a0xff". The initial capacity is only a size
     * hint and leaves out the prefix.
     */
    public static String toByteString(byte[] bytes,String prefix)
    {
        StringBuilder buf=new StringBuilder(bytes.length*2);

        for(int i=0;i<bytes.length;i++)
        {
            if(prefix!=null)
                buf.append(prefix);
            if((bytes[i]&0xff)<0x10)
                buf.append("0");
            buf.append(Long.toString(bytes[i]&0xff,16));
        }

        return buf.toString();
    }

    /**
     * Builds a*2^24 + b*2^16 + c*2^8 + d from the parts of "a.b.c.d". Fewer than four parts, a
     * non-numeric part or a null input give -1. The parts are not range-checked, and any part
     * after the fourth is ignored.
     */
    public static long inetAtoN(String ip)
    {
        try
        {
            long result=0;
            StringTokenizer st=new StringTokenizer(ip,".");
            result+=Long.parseLong(st.nextToken())<<24;
            result+=Long.parseLong(st.nextToken())<<16;
            result+=Long.parseLong(st.nextToken())<<8;
            result+=Long.parseLong(st.nextToken());
            return result;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    /**
     * Values outside the unsigned 32-bit range give null. Each part is the value masked to its low
     * bits, then shifted down to one byte.
     */
    public static String inetNtoA(long ip)
    {
        if((ip<0)||(ip>4294967295L))
            return null;

		StringBuffer result=new StringBuffer(16);
		result.append(Long.toString(ip>>24)).append(".");
		result.append(Long.toString((ip&0xFFFFFF)>>16)).append(".");
		result.append(Long.toString((ip&0xFFFF)>>8)).append(".");
		result.append(Long.toString(ip&0xFF));

		return new String(result);
    }

    /**
     * Parsing runs in three stages: plain decimal first, then Long.decode for "0x", "#" or
     * leading-zero octal forms, then the first run of digits, taking a '-' only when a digit
     * follows it. "abc-12px" gives -12 and "v2.5" gives 2. With no digits, start stays -1,
     * substring throws, and -1 is returned. A null str throws NullPointerException from length().
     */
    public static long parseLong(String str)
    {
        try
        {
            return Long.parseLong(str);
        }
        catch(Exception e)
        {
            try
            {
                return Long.decode(str);
            }
            catch(Exception e1)
            {
                int len=str.length();
                int start=-1,i;
                char t;
                for(i=0;i<len;i++)
                {
                    t=str.charAt(i);
                    if(start==-1)
                    {
                        if(t=='-'&&i+1<len)
                        {
                            char x=str.charAt(i+1);
                            if(x>='0'&&x<='9')
                                start=i;
                        }
                        else if(t>='0'&&t<='9')
                            start=i;
                    }
                    else if(t<'0'||t>'9')
                        break;
                }
                try
                {
                    return Long.parseLong(str.substring(start,i));
                }
                catch(Exception e2)
                {
                    return -1;
                }
            }
        }
    }

    /**
     * Plain decimal is tried first, so "1024" gives 1024 with no scaling. A null str throws
     * NullPointerException from length().
     */
    public static long anyToByte(String str)
    {
        try
        {
            return Long.parseLong(str);
        }
        catch(Exception e)
        {
            int len=str.length();
            int start=-1,i;
            char t;
            for(i=0;i<len;i++)
            {
                t=str.charAt(i);
                if(start==-1)
                {
                    if(t>='0'&&t<='9')
                        start=i;
                }
                else if(t<'0'||t>'9')
                    break;
            }
            // unit suffix after the number selects a binary multiple
            int scale=0;
            // "16M" gives 16<<20 = 16777216, and "1.5G" stops at '.' and gives 1. A leading '-' is
            // not read. No digits, or digits too long for a long, give -1.
            char c=i<len?str.charAt(i):' ';
            if(c=='k'||c=='K')
                scale=10;
            else if(c=='m'||c=='M')
                scale=20;
            else if(c=='g'||c=='G')
                scale=30;
            else if(c=='t'||c=='T')
                scale=40;

            try
            {
                return Long.parseLong(str.substring(start,i))<<scale;
            }
            catch(Exception e1)
            {
                return -1;
            }
        }
    }

    /**
     * Only the low 16 bits are kept, in big-endian order: 0x1234 gives {0x12,0x34}.
     */
    public static byte[] Int162Array(int sour)
    {
        byte[] dest=new byte[2];

        dest[0]=(byte)((sour&0xFF00)>>8);
        dest[1]=(byte)(sour&0xFF);

        return dest;
    }

    /**
     * The low 32 bits, in big-endian order. Higher bits of the long are dropped.
     */
    public static byte[] Int322Array(long sour)
    {
        byte[] dest=new byte[4];

        dest[0]=(byte)((sour&0xFF000000L)>>24);
        dest[1]=(byte)((sour&0x00FF0000L)>>16);
        dest[2]=(byte)((sour&0x0000FF00L)>>8);
        dest[3]=(byte)(sour&0x000000FFL);

        return dest;
    }

    /**
     * The masks undo the sign extension of each byte, so {0xFF,0xFE} gives 65534. offset+1 must
     * lie inside the array.
     */
    public static int Array2Uint16(byte[] sour,int offset)
    {
        return ((sour[offset]<<8)&0xff00)|(sour[offset+1]&0xff);
    }

    /**
     * Copies bit 15 into the upper 16 bits: 65534 becomes 0xffff0000|0xfffe = -2.
     */
    public static int Array2Int16(byte[] sour,int offset)
    {
        int ret=Array2Uint16(sour,offset);

        if((ret&0x8000)==0x8000)
        {
            ret=0xffff0000|ret;
        }

        return ret;
    }

    /**
     * The int result of Array2Int32 is sign-extended to a long, and the mask brings it back into
     * 0..4294967295. Four 0xFF bytes give -1 from Array2Int32 and 4294967295 here.
     */
    public static long Array2Uint32(byte[] sour,int offset)
    {
        return Array2Int32(sour,offset)&0xffffffffL;
    }

    /**
     * The arithmetic is done in int and then widened, so the result stays within the int range.
     */
    public static long Array2Int32(byte[] sour,int offset)
    {
        return (((sour[offset]<<24)&0xff000000)|
                ((sour[offset+1]<<16)&0x00ff0000)|
                ((sour[offset+2]<<8)&0x0000ff00)|
                (sour[offset+3]&0x000000ff));
    }

    /**
     * Masking first turns a negative int into its unsigned value, so inetNtoA accepts every int.
     */
    public static String Int322Ip(int ip)
    {
        return Util.inetNtoA(ip&0xFFFFFFFFL);
    }

    /**
     * The cast keeps the low 32 bits, so addresses of 2^31 and above become negative ints. A parse
     * failure (-1) gives -1, the same int as a value of 4294967295.
     */
    public static int Ip2Int32(String ip)
    {
        return (int)Util.inetAtoN(ip);
    }

    public static <K, V> Map<K, V> String2Map(String str,String delim,String pair,Class<K> key,Class<V> value,V def,boolean urlDecode) throws NoSuchMethodException
    {
        return String2Map(str,delim,pair,key,value,def,urlDecode,false);
    }

    /**
     * Tokens are split on any character of delim, so empty tokens are skipped, while pair is
     * matched as a whole string. With delim "&" and pair "=", "a=1&b&=c" gives a→1, b→def and
     * "=c"→def, since pos>0 treats a token that starts with pair as a bare key. With inverse set,
     * the value text becomes the key and the key text becomes the value. A repeated key keeps its
     * first position but takes the later value. getConstructor throws NoSuchMethodException when a
     * type has no public String constructor.
     */
    public static <K, V> Map<K, V> String2Map(String str,String delim,String pair,Class<K> key,Class<V> value,V def,boolean urlDecode,boolean inverse) throws NoSuchMethodException
    {
        if(str==null)
            return null;

        Map<K, V> ret=new LinkedHashMap<K, V>();
        Constructor<K> kc=key.getConstructor(String.class);
        Constructor<V> vc=value.getConstructor(String.class);
        StringTokenizer st=new StringTokenizer(str,delim);
        String kvp;
        int pos;
        String k,v;
        while(st.hasMoreTokens())
        {
            kvp=st.nextToken();
            pos=kvp.indexOf(pair);
            k=(pos>0?kvp.substring(0,pos):kvp);
            v=(pos>0?kvp.substring(pos+pair.length()):null);
            try
            {
                // A pair that does not decode is skipped like one that does not construct.
                if(urlDecode)
                {
                    k=urlDecode(k);
                    // urlDecode returns null for a null v, so a bare key still gets def.
                    v=urlDecode(v);
                }
                if(!inverse)
                    ret.put(kc.newInstance(k),(v==null?def:vc.newInstance(v)));
                else
                    ret.put(kc.newInstance(v==null?k:v),(v==null?def:vc.newInstance(k)));
            }
            catch(Exception ex)
            {
            }
        }

        return ret;
    }

    /**
     * The keys are written in the map's iteration order, and an empty map gives "". A null value
     * throws NullPointerException from toString. With encode, urlEncode(String) output is what
     * String2Map can read back with urlDecode.
     */
    public static <K, V> String Map2String(Map<K, V> map,String delim,String pair,boolean encode)
    {
        if(map==null)
            return null;
        StringBuilder sb=new StringBuilder();
        Iterator<K> it=map.keySet().iterator();
        String k;
        boolean first=true;
        while(it.hasNext())
        {
            if(!first)
                sb.append(delim);
            K key=it.next();
            k=key.toString();
            if(encode)
                sb.append(urlEncode(k)).append(pair).append(urlEncode(map.get(key).toString()));
            else
                sb.append(k).append(pair).append(map.get(key).toString());
            first=false;
        }
        return sb.toString();
    }

    /**
     * Tokens that fail to decode or construct are dropped, so the list can be shorter than the
     * token count.
     */
    public static <T> List<T> String2List(String str,String delim,Class<T> type,boolean urlDecode) throws NoSuchMethodException
    {
        if(str==null)
            return null;

        List<T> ret=new ArrayList<T>();
        Constructor<T> kc=type.getConstructor(String.class);
        StringTokenizer st=new StringTokenizer(str,delim);
        String v;
        while(st.hasMoreTokens())
        {
            v=st.nextToken();
            try
            {
                if(urlDecode)
                {
                    v=urlDecode(v);
                }
                ret.add(kc.newInstance(v));
            }
            catch(Exception ex)
            {
            }
        }

        return ret;
    }

    /**
     * Items are written in list order. A null item throws NullPointerException from toString.
     */
    public static <T> String List2String(List<T> list,String delim,boolean encode)
    {
        if(list==null)
            return null;
        StringBuilder sb=new StringBuilder();
        boolean first=true;
        for(T item:list)
        {
            if(!first)
                sb.append(delim);
            String k=item.toString();
            sb.append(encode?urlEncode(k):k);
            first=false;
        }
        return sb.toString();
    }

    /**
     * Characters are chosen by SecureRandom indexes into chars. A null chars selects the 62
     * characters '0'-'9', 'a'-'z' and 'A'-'Z'. A character repeated in chars is picked more often,
     * and an empty array makes nextInt throw IllegalArgumentException. A negative len gives null,
     * and zero gives "" before any character set is built.
     */
    public static String randomString(int len,char[] chars)
    {
        Random random=new SecureRandom();
        if(len<0)
            return null;
        if(len==0)
            return "";

        StringBuilder buffer=new StringBuilder();
        if(chars==null)
        {
            chars=new char[62];
            for(int i=0;i<10;i++)
                chars[i]=(char)(48+i);
            for(int i=0;i<26;i++)
                chars[10+i]=(char)(97+i);
            for(int i=0;i<26;i++)
                chars[36+i]=(char)(65+i);
        }

        // The post-decrement runs the body exactly len times.
        while(len--!=0)
        {
            char ch=chars[random.nextInt(chars.length)];
            buffer.append(ch);
        }

        return buffer.toString();
    }
}
