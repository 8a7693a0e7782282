/*
 * Serves a file from the server's file system as the HTTP response body, taking its path from the
 * target request parameter, which may be encrypted with encryptUrl. One AES key is generated in
 * the static initializer and shared by encryptUrl and decryptUrl, so a token decrypts only while
 * the same class load is running. On every request, processRequest reads its init parameters and
 * rejects unencrypted targets when url_encrypt is true. It then decrypts the target, checks its
 * canonical path against the allowed prefixes through isInsidePath, picks a MIME type and
 * Content-Disposition header, and streams the file.
 */
package com.nordetra.common.webframe;

import com.nordetra.common.Base64;
import com.nordetra.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 从WEB系统所在机器获得文件下载的入口。<br>
 * 支持“Content-Disposition”的数据流输出，便于获得文件改单或服务器运行状态信息。<br>
 * 可通过URL加密技术防止非法URL访问。
 * <br><b>在Web.xml里添加servlet:</b>
 * <PRE>
 *  &lt;servlet&gt;
 *      &lt;servlet-name&gt;FileLocator&lt;/servlet-name&gt;
 *      &lt;servlet-class&gt;com.nordetra.common.webframe.FileLocator&lt;/servlet-class&gt;
 *  &lt;/servlet&gt;
 *  &lt;servlet-mapping&gt;
 *      &lt;servlet-name&gt;FileLocator&lt;/servlet-name&gt;
 *      &lt;url-pattern&gt;/fl&lt;/url-pattern&gt;
 *  &lt;/servlet-mapping&gt;
 * </PRE>
 * <b>如果需要使用URL加密需要改web.xml，添加如下参数：</b> <br>
 * <PRE>
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;url_encrypt&lt;/param-name&gt;
 *      &lt;param-value&gt;true&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 * </PRE>
 * <b>如果需要限制下载路径，需要添加如下参数：</b> <br>
 * 路径之间可用“,”隔开。页面URL访问路径与此路径开头相同才可能访问文件。
 * 未设置此参数且未启用URL加密时，只能访问Web应用根目录下的文件。
 * <PRE>
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;allowpath&lt;/param-name&gt;
 *      &lt;param-value&gt;D:/,E:/Code/,F:/INS/Jar/&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 * </PRE>
 * <br><b>可用参数：</b><br>
 * <ul>
 * <li>必须 target 需要下载文件所在路径 .</li>
 * <li>可选 download 是否需要下载到本地，如果不设置将根据文件类型处理。</li>
 * <li>可选 savename 指定下载到本地后的文件名。</li>
 * <li>可选 mime 指定特定的MIME类型。不指定将根据扩展名自动判断。</li>
 * </ul>
 * <br>URL生成范例：<br>
 * <PRE>
 * HttpClient hc = new HttpClient("http://localhost/jfc/");
 * // StringBuilder 可以 StringBuffer 来替代
 * StringBuilder sb = new StringBuilder();
 * // 文件路径, 已加密
 * sb.append(&quot;fl?target=&quot;).append(FileLocator.encryptUrl(targetFile.getCanonicalPath()));
 * // 是否下载，不加此参数则根据文件类型显示或下载。
 * sb.append(&quot;&download=true&quot;);
 * // 另存为的文件名,如果是中文需要用&quot;UTF-8&quot;编码用于HTTP传输。
 * sb.append(&quot;&savename=&quot;).append(URLEncoder.encode(&quot;中文名.jar&quot;, &quot;UTF-8&quot;));
 * // 如果文件扩展名特殊不能识别（svg/swf/fla/flv等）,可在此指定MIME类型。
 * sb.append(&quot;&mime=image/jpg&quot;);
 * // 附加发起请求的Cookie
 * hc.setCookie(this.httpClient.getCookie());
 * // 发送请求，res 为下载的文件流。
 * HttpResponse res = this.httpClient.getMethod(sb.toString());
 * </PRE>
 * 特别注意URL加密启用后，传入的target参数必须以“@ENC0@”开头且加密密钥有效才可能请求到合法文件。如果开启了加密请用加密工具生成URL。
 * <br>将所有发送URL都改成加密请用如下方法：
 * <PRE>
 * // 修改前
 * hc.getMethod(&quot;ud?target=&quot; + file.getCanonicalPath());
 * // 修改后，服务器上需要启用加密功能
 * hc.getMethod(&quot;ud?target=&quot; + FileLocator.encryptUrl(file.getCanonicalPath()));
 * </PRE>
 *
 */
public class FileLocator extends HttpServlet {

    /**
     * AES密钥
     */
    private static SecretKey key = null;

    /**
     * 密钥的加密算法
     */
    private static final String Algorithm = "AES"; // 定义 加密算法, 以GCM模式使用, 密文前附12字节随机IV
    /**
     * 加密URL的前缀标识
     */
    private static final String ENC_FINGURE = "@ENC0@";

    private static final Log log = LogFactory.getLog(FileLocator.class);

    static {
        // Runs once, when the class is initialized. If AES is unavailable, key stays null and
        // encryptUrl returns its input unchanged.
        try {
            KeyGenerator keygen = KeyGenerator.getInstance(Algorithm);
            key = keygen.generateKey();
        } catch (NoSuchAlgorithmException ex) {
            log.error("Failed generate secret key for FileLocator.", ex);
        }
    }

    /**
     * 加密URL，将输入的URL中的一部分通过特殊算法加密成无歧义、无法预知的URL。
     * <br>加密用的密钥是FileLocator对象启动时随机生成的。这样可以避免URL的跳转和复制。
     * <br>即某次URL和加密后的URL“结对”到一次动态生成的密钥。若服务器重启后相同的原URL生成的新URL不能与
     * 原来的新URL“结对”，无法跳转和复制，更不能保存、收藏。
     *
     * @param source 需要加密的URL源。
     * @return 加密过的URL。
     */
    public static String encryptUrl(String source) {
        if (source == null) {
            return null;
        }
        // Without a key, the source comes back as plain text with no prefix.
        if (key == null) {
            return source;
        }
        try {

            Cipher cipher = Cipher.getInstance(Algorithm + "/GCM/NoPadding");
            // A fresh random 12-byte IV on each call makes the same path encrypt to a different
            // string every time. GCM requires that an IV is never reused with the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            // A 128-bit authentication tag lets decryptUrl detect any altered token.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));

            byte[] cipherByte = cipher.doFinal(source.getBytes("UTF-8"));
            // The layout is the IV followed by the ciphertext with its 16-byte tag. For example, a
            // 10-byte UTF-8 path becomes 12 + 10 + 16 = 38 bytes before Base64.
            byte[] ivAndCipher = Arrays.copyOf(iv, iv.length + cipherByte.length);
            System.arraycopy(cipherByte, 0, ivAndCipher, iv.length, cipherByte.length);
            return ENC_FINGURE + Base64.encodeBytes(ivAndCipher);
        } catch (Exception ex) {
            log.error("Failed encrypt URL(" + source + ") : ", ex);
        }
        // Reached only after an exception, so callers get null.
        return null;
    }

    /**
     * 解密URL，将通过encryptUrl加密的URL还原。
     * <br>解密仅能用于FileLocator运行期间生成的URL。
     * <br>如果服务器在启用加密文件下载功能的状态下需要保存下载路径，请保存原始加密URL。
     *
     * @param source 需要解密的URL源。
     * @return 解密过的URL。
     */
    public static String decryptUrl(String source) {
        if (source == null) {
            return null;
        }
        // Input without the prefix is returned as is. processRequest enforces the prefix
        // separately when url_encrypt is set.
        if (!source.startsWith(ENC_FINGURE)) {
            return source;
        }
        source = source.substring(ENC_FINGURE.length());
        // Restores '+' characters from the Base64 text, which form decoding of an unescaped query
        // string turns into spaces.
        source = Util.replaceAllString(source, " ", "+");

        try {

            byte[] ivAndCipher = Base64.decode(source.getBytes());
            Cipher cipher = Cipher.getInstance(Algorithm + "/GCM/NoPadding");
            // The first 12 bytes are the IV, matching the layout written by encryptUrl.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivAndCipher, 0, 12));
            // doFinal verifies the tag. A token made under another key, such as before a restart,
            // or an altered token throws here, and the catch turns that into null.
            byte[] clearByte = cipher.doFinal(ivAndCipher, 12, ivAndCipher.length - 12);
            return new String(clearByte, "UTF-8");
        } catch (Exception ex) {
            // Any failure, including input too short to hold an IV, yields null, which
            // processRequest answers with err_notfound.
            return null;
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // allowpath is a comma-separated list of path prefixes. If parsing throws, allowdPath
        // stays null.
        List<String> allowdPath = null;
        try {
            allowdPath = Util.String2List(this.getInitParameter("allowpath"), ",", String.class, false);
        } catch (Exception ex) {
        }
        // err_access and err_notfound default to 401 and 404. Integer init parameters can override
        // them, and values that do not parse keep the default.
        int err_access = HttpServletResponse.SC_UNAUTHORIZED;
        try {
            err_access = Integer.parseInt(this.getInitParameter("err_access"));
        } catch (Exception ex) {
        }
        int err_notfound = HttpServletResponse.SC_NOT_FOUND;
        try {
            err_notfound = Integer.parseInt(this.getInitParameter("err_notfound"));
        } catch (Exception ex) {
        }
        boolean forceEncrypt = false;
        try {
            // parseBoolean is true only for "true" in any letter case, so an absent parameter
            // means false.
            forceEncrypt = Boolean.parseBoolean(this.getInitParameter("url_encrypt"));
        } catch (Exception ex) {
        }
        String target = request.getParameter("target");    // 实际文件
        String mime = request.getParameter("mime");        // 指定MIME
        boolean download = false;
        try {
            download = Boolean.parseBoolean(request.getParameter("download"));
        } catch (Exception ex) {
        }
        String downName = request.getParameter("savename");  // 保存名称

        if (downName != null) {
            // Re-reads savename as UTF-8 on the assumption that the container decoded the query
            // bytes as ISO-8859-1.
            downName = new String(downName.getBytes("ISO8859-1"), "UTF-8");
        }

        // 强行加密路径
        if (forceEncrypt && target != null && !target.startsWith(ENC_FINGURE)) {
            // A null target skips this check and is rejected by the null test after decryptUrl.
            response.sendError(err_notfound);
            return;
        }

        // 解密路径
        target = decryptUrl(target);
        if (target == null) {
            response.sendError(err_notfound);
            return;
        }

        // 是否限制特定目录, 未设置且未加密时仅限Web应用根目录
        if (allowdPath == null && !forceEncrypt) {
            // The default allows only the web application's real root directory, with a trailing
            // separator. With url_encrypt on and no allowpath, allowdPath stays null and the whole
            // check below is skipped.
            allowdPath = Collections.singletonList(getServletContext().getRealPath("/") + File.separator);
        }
        if (allowdPath != null) {
            boolean havePerm = false;
            // An allowpath that parses to an empty list denies every request.
            if (allowdPath.isEmpty()) {
                response.sendError(err_access);
                return;
            }
            for (String path : allowdPath) {
                // The first matching prefix grants access.
                if (isInsidePath(target, path)) {
                    havePerm = true;
                    break;
                }
            }
            if (!havePerm) {
                response.sendError(err_access);
                return;
            }
        }

        if (mime == null) {
            // The container maps the file extension to a type and gives null when the extension is
            // unknown.
            mime = getServletContext().getMimeType(target);
        }
        if (mime == null) {
            mime = "application/x-download";
        }
        File f = new File(target);
        // This check runs after the permission test, so a disallowed path gets err_access whether
        // or not the file exists.
        if (!f.exists()) {
            response.sendError(err_notfound);
            return;
        }
        // 获取资源
        response.setContentType(mime);
        response.setCharacterEncoding("UTF-8");
        if (downName != null) {
            // Decoding and then re-encoding puts percent-encoded UTF-8 into the header. URLEncoder
            // turns spaces into '+'.
            downName = URLDecoder.decode(downName, "UTF-8");
            downName = URLEncoder.encode(downName, "UTF-8");
            response.addHeader("Content-Disposition", "attachment; filename=" + downName); //保存的文件名,必须和页面编码一致,否则乱码
        } else if (download) {
            // download=true without savename sends an attachment header with no filename.
            response.addHeader("Content-Disposition", "attachment;");
        }

        OutputStream os = response.getOutputStream();
        FileInputStream fis = new FileInputStream(f);
        try {
            // Copies in 4096-byte chunks until read returns -1. The response stream is closed
            // inside the try, and the file stream is closed in finally even if writing fails.
            byte[] buffer = new byte[4096];
            int readed = fis.read(buffer);
            while (readed != -1) {
                os.write(buffer, 0, readed);
                readed = fis.read(buffer);
            }
            os.close();
        } finally {
            fis.close();
        }
    }

    /**
     * Compares canonical paths, so '..' segments are resolved before the prefix test. A null base
     * matches nothing and an empty base matches any target. Canonicalisation drops a trailing
     * slash, so the separator is added back: base "D:/data/" becomes prefix "D:\data\" on Windows
     * and excludes "D:\database\x". A base of "D:/data" is a plain string prefix that matches
     * "D:\database\x" as well.
     */
    private static boolean isInsidePath(String target, String base) throws IOException {
        if (base == null) {
            return false;
        }
        if (base.length() == 0) {
            return true;
        }
        String t = new File(target).getCanonicalPath();
        String b = new File(base).getCanonicalPath();
        if (t.equals(b)) {
            return true;
        }
        if ((base.endsWith("/") || base.endsWith("\\")) && !b.endsWith(File.separator)) {
            b = b + File.separator;
        }
        return t.startsWith(b);
    }

    /**
     * GET and POST are handled the same way, so the parameters may come from the query string or a
     * form body.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "File locator for those outside webserver , Sample Labs (support@sample.example)";
    }

}
