/*
 * Starts one embedded Jetty server on a free local port for the whole class and drives
 * FileLocator, ReportExporter and HibernateSessionCloser with plain HttpURLConnection requests,
 * checking status codes, headers and bodies. Two nested servlets supply what the others need: one
 * leaves a SalesReport in the HTTP session for the exporter, and the other saves a unit inside the
 * thread transaction so the filter's commit and close can be observed. A default CookieManager
 * carries the session cookie between requests, so /report must be requested before /export in each
 * test that exports.
 */
package com.nordetra.common.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.BaseHibernateUtil;
import com.nordetra.common.TestDb;
import com.nordetra.common.report.sample.SalesReport;
import com.nordetra.common.report.webframes.ReportExporter;
import com.nordetra.common.security.UnitItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileLocator, ReportExporter and HibernateSessionCloser in embedded Jetty, spoken to over HTTP.
 */
public class ServletsTest {
    private static Server server;
    /**
     * Scheme, host and bound port that get prefixes to every request path.
     */
    private static String base;
    /**
     * Canonical temporary web root holding a.txt; FileLocator targets and the /limited allowpath
     * are built from it.
     */
    private static File root;
    /**
     * Static because Jetty creates its own SaveUnit instance; each request appends the Hibernate
     * session it used, so the test can check afterwards that all of them were closed.
     */
    private static final List<Session> sessions = new ArrayList<Session>();

    /** Puts a report into the session, as an application page does. */
    public static class ReportPage extends HttpServlet {
        /**
         * Sets 10 records per page and stores the report under the session key the exporter reads;
         * nothing is written, so the client gets an empty 200.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            SalesReport report = new SalesReport();
            report.setRecordPerPage(10);
            req.getSession().setAttribute("NORDETRA-ABCREPORT-EXPORTERSESSION", report);
        }
    }

    /** Saves a unit on the thread's session inside the thread transaction. */
    public static class SaveUnit extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // Opens the transaction that HibernateSessionCloser is expected to end after the
            // request; the session is recorded before the save, so the failing request is counted
            // too.
            BaseHibernateUtil.beginTransaction();
            UnitItem unit = new UnitItem();
            unit.setSid(req.getParameter("sid"));
            sessions.add(BaseHibernateUtil.currentSession());
            BaseHibernateUtil.currentSession().save(unit);
            // The uncaught exception reaches Jetty, which answers 500, and the test then finds
            // this save uncommitted.
            if (req.getParameter("fail") != null) {
                throw new IllegalStateException("servlet failed");
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The canonical form resolves symbolic links in the temporary directory, so the paths sent
        // as targets are already in resolved form.
        root = Files.createTempDirectory("webroot").toFile().getCanonicalFile();
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        // SESSIONS enables HTTP sessions; without it the report stored by /report could not reach
        // /export.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/");
        // filetype=1 template paths in the template test are resolved against this web root.
        ctx.setResourceBase(root.getPath());
        ctx.addServlet(FileLocator.class, "/fl");
        // One servlet class mapped three times with different init parameters; /fl keeps the
        // defaults, which answer 401 for a refused path and 404 for a missing file.
        ServletHolder limited = ctx.addServlet(FileLocator.class, "/limited");
        // The trailing separator limits access to files inside root; the parent directory and a
        // ../ escape both get 403.
        limited.setInitParameter("allowpath", root.getPath() + "/");
        limited.setInitParameter("err_access", "403");
        limited.setInitParameter("err_notfound", "410");
        // With url_encrypt on, only targets produced by FileLocator.encryptUrl are served.
        ctx.addServlet(FileLocator.class, "/encrypted").setInitParameter("url_encrypt", "true");
        ctx.addServlet(ReportExporter.class, "/export");
        ctx.addServlet(ReportPage.class, "/report");
        ctx.addServlet(SaveUnit.class, "/save");
        // The filter wraps only direct requests to /save, so the other servlets are unaffected by
        // session closing.
        ctx.addFilter(HibernateSessionCloser.class, "/save", EnumSet.of(DispatcherType.REQUEST));
        server = new Server();
        // No port is set, so a free port is bound at start; getLocalPort is read only after
        // server.start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
        // HttpURLConnection keeps cookies only when a default CookieHandler exists; this carries
        // the session cookie from /report to /export.
        CookieHandler.setDefault(new CookieManager());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Reading the status sends the request without throwing on 4xx or 5xx, so callers can
        // assert error codes directly.
        c.getResponseCode();
        return c;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        // getInputStream throws for error statuses, so this overload is used only on successful
        // replies.
        try (InputStream is = c.getInputStream()) {
            return body(is);
        }
    }

    @Test
    public void fileLocatorServesFiles() throws Exception {
        String file = new File(root, "a.txt").getPath();
        HttpURLConnection c = get("/fl?target=" + enc(file));
        assertEquals(200, c.getResponseCode());
        // With no mime parameter the type is text/plain and, without download or savename, no
        // Content-Disposition is sent.
        assertTrue(c.getContentType().startsWith("text/plain"));
        assertNull(c.getHeaderField("Content-Disposition"));
        assertEquals("hello", new String(body(c), "UTF-8"));

        // mime overrides the content type; download=true alone gives a bare "attachment;" with no
        // filename.
        c = get("/fl?target=" + enc(file) + "&mime=application/x-demo&download=true");
        assertTrue(c.getContentType().startsWith("application/x-demo"));
        assertEquals("attachment;", c.getHeaderField("Content-Disposition"));
        // savename by itself marks the reply as an attachment carrying that name.
        c = get("/fl?target=" + enc(file) + "&savename=b.txt");
        assertEquals("attachment; filename=b.txt", c.getHeaderField("Content-Disposition"));
        assertEquals(404, get("/fl?target=" + enc(file + ".missing")).getResponseCode());
        // A test resource from the classes directory lies outside the temporary web root, and the
        // default mapping refuses it with 401.
        String outside = new File(getClass().getResource("/DBAccess.properties").toURI()).getPath();
        assertEquals(401, get("/fl?target=" + enc(outside)).getResponseCode());
    }

    @Test
    public void fileLocatorKeepsToAllowedPaths() throws Exception {
        String file = new File(root, "a.txt").getPath();
        assertEquals(200, get("/limited?target=" + enc(file)).getResponseCode());
        // A missing file inside the allowed root gets the err_notfound code 410 instead of 404.
        assertEquals(410, get("/limited?target=" + enc(file + ".missing")).getResponseCode());
        assertEquals(403, get("/limited?target=" + enc(root.getParent())).getResponseCode());
        // Its text starts with the allowed prefix, but it names a file in root's parent, and it is
        // refused with 403.
        assertEquals(403, get("/limited?target=" + enc(root.getPath() + "/../a.txt")).getResponseCode());
    }

    @Test
    public void fileLocatorServesOnlyEncryptedTargets() throws Exception {
        String file = new File(root, "a.txt").getPath();
        // Encrypted targets carry the @ENC0@ prefix, and decryptUrl restores the exact path.
        String secret = FileLocator.encryptUrl(file);
        assertTrue(secret.startsWith("@ENC0@"));
        assertEquals(file, FileLocator.decryptUrl(secret));
        // A plain path on the encrypted mapping is answered 404, like a missing file.
        assertEquals(404, get("/encrypted?target=" + enc(file)).getResponseCode());
        HttpURLConnection c = get("/encrypted?target=" + enc(secret));
        assertEquals(200, c.getResponseCode());
        assertEquals("hello", new String(body(c), "UTF-8"));
        // Replacing the last four characters alters the encrypted payload; the altered target gets
        // 404.
        String tampered = secret.substring(0, secret.length() - 4) + "AAA=";
        assertEquals(404, get("/encrypted?target=" + enc(tampered)).getResponseCode());
    }

    @Test
    public void reportExporterWritesTheSessionReport() throws Exception {
        // Stores the report first; the cookie manager sends the same session with each /export
        // call below.
        assertEquals(200, get("/report").getResponseCode());

        HttpURLConnection c = get("/export?type=Excel&downName=sales.xls");
        assertTrue(c.getContentType().startsWith("application/vnd.ms-excel"));
        // The exporter's header has no space after the semicolon, unlike FileLocator's.
        assertEquals("attachment;filename=sales.xls", c.getHeaderField("Content-Disposition"));
        // jxl getCell takes column then row, so this is the second cell of the first row of the
        // first sheet.
        assertEquals("Sales", Workbook.getWorkbook(c.getInputStream()).getSheet(0).getCell(1, 0).getContents());

        c = get("/export?type=Pdf");
        assertTrue(c.getContentType().startsWith("application/pdf"));
        // ISO-8859-1 maps each byte to one char, so these four chars are the file's first four
        // bytes.
        assertEquals("%PDF", new String(body(c), "ISO-8859-1").substring(0, 4));

        c = get("/export?type=Html");
        assertTrue(c.getContentType().startsWith("text/html"));
        assertTrue(new String(body(c), "UTF-8").contains("<h3>Sales</h3>"));
        assertEquals(400, get("/export?type=Word").getResponseCode());
    }

    @Test
    public void reportExporterTakesATemplateFromTheClasspathOrTheWebRoot() throws Exception {
        String template;
        // The bundled template is the base for three marked copies, each inserting its own word
        // before every "<div", so the reply shows which file was used.
        try (InputStream is = getClass().getResourceAsStream("/htmlReport/ABCReportHtml.htm")) {
            template = new String(body(is), "UTF-8");
        }
        File classes = new File(getClass().getResource("/").toURI());
        // Written at the classes directory root so it resolves as classpath resource
        // /servlets-test.htm.
        File onClasspath = new File(classes, "servlets-test.htm");
        Files.write(onClasspath.toPath(), template.replace("<div", "CLASSPATH<div").getBytes("UTF-8"));
        onClasspath.deleteOnExit();
        Files.write(new File(root, "inside.htm").toPath(), template.replace("<div", "INSIDE<div").getBytes("UTF-8"));
        // Sits beside root, not in it, so it is reachable from the web root only through ../.
        File outside = new File(root.getParentFile(), root.getName() + "-outside.htm");
        Files.write(outside.toPath(), template.replace("<div", "OUTSIDE<div").getBytes("UTF-8"));
        outside.deleteOnExit();
        get("/report");

        // filetype=2 resolves filepath on the classpath, filetype=1 against the web root.
        assertTrue(html("/export?type=Html&filetype=2&filepath=/servlets-test.htm").contains("CLASSPATH<div"));
        assertTrue(html("/export?type=Html&filetype=1&filepath=inside.htm").contains("INSIDE<div"));
        // The outside file is not used, yet the reply is still a report with the default
        // <h3>Sales</h3> heading.
        String refused = html("/export?type=Html&filetype=1&filepath=../" + outside.getName());
        assertFalse(refused.contains("OUTSIDE"));
        assertTrue(refused.contains("<h3>Sales</h3>"));
    }

    private static byte[] body(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4096-byte chunks until read returns -1; the caller closes the stream.
        for (int n; (n = is.read(buf)) != -1;) {
            os.write(buf, 0, n);
        }
        return os.toByteArray();
    }

    private static String html(String path) throws IOException {
        return new String(body(get(path)), "UTF-8");
    }

    @Test
    public void sessionCloserCommitsAndClosesAfterEachRequest() throws Exception {
        // Starts from a reset security_unit table; the static list is emptied so only this test's
        // requests are counted.
        TestDb.reset("security_unit");
        sessions.clear();
        assertEquals(200, get("/save?sid=one").getResponseCode());
        assertEquals(200, get("/save?sid=two").getResponseCode());
        // The failing request's session is still recorded, and the loop below requires it closed
        // too.
        assertEquals(500, get("/save?sid=three&fail=1").getResponseCode());

        assertEquals(3, sessions.size());
        // Two successful requests used different sessions, so no session is kept across requests.
        assertTrue(sessions.get(0) != sessions.get(1));
        for (Session s : sessions) {
            assertFalse(s.isOpen());
        }
        // Only one and two are stored; three's save is absent because its servlet threw.
        assertEquals(2, BaseHibernateUtil.getCountHql("SELECT COUNT(*) FROM UnitItem WHERE sid IN ('one','two','three')"));
    }
}
