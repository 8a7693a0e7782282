/*
 * Renders the in-memory SalesReport through the HTML, Excel and PDF viewers and reads the result
 * back: HTML as a string, Excel through jxl, PDF through a text extractor. The checks cover
 * titles, heads, sort links, paging, footers and cell layout. Other tests run SqlSalesReport
 * against a real table through DBAccess, check ReportHelper's string replace and folder scan, and
 * check that reports load by class name, including the exceptions for a missing class or a class
 * that cannot be built.
 */
package com.nordetra.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.nordetra.common.dbaccess.DBAccess;
import com.nordetra.common.report.Exception.InvalidReport;
import com.nordetra.common.report.Exception.NotFound;
import com.nordetra.common.report.sample.FakeRequest;
import com.nordetra.common.report.sample.SalesReport;
import com.nordetra.common.report.sample.SqlSalesReport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

public class ReportTest {

    /**
     * Has only a constructor that takes an argument. setReport must therefore reject it with
     * InvalidReport.
     */
    public static class NeedsArgument {
        public NeedsArgument(String s) {
        }
    }

    @Test
    public void htmlTakesPageSizeAndSortFromTheRequest() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The request asks for page 2 with 10 rows a page, sorted by id 4 descending. The extra
        // parameter q holds a quote and a "<", and both must come back escaped in a hidden form
        // field.
        RHtmlShow show = new RHtmlShow(os, new SalesReport(), FakeRequest.create("page", "2", "rcpp", "10",
                "sort", "4", "desc", "1", "q", "a\"<b"));
        show.write();
        String html = os.toString("UTF-8");

        assertTrue(html.startsWith("<script"));
        assertTrue(html.contains("function gosubmit(page,sort,desc,rcpp)"));
        assertTrue(html.contains("<form name=\"autoform_"));
        assertTrue(html.contains("<input type=\"hidden\" name=\"q\" value=\"a&quot;&lt;b\">"));
        assertTrue(html.contains("<h3>Sales</h3>\n<p>By region</p>\n<p>Quarterly sales</p>"));
        // gosubmit takes (page, sort, desc, rcpp), and -1 keeps the current value. The sort ids
        // match each cell's position in SalesReport's 2x3 head read row by row: Region is 0, Q1 is
        // 1*3+1=4 and Q2 is 5. The current column Q1 shows "v", and its link passes desc 0 to flip
        // the order. The other columns show "-".
        assertTrue(html.contains("<tr><th rowspan=\"2\"><a href=\"javascript:gosubmit(-1,0,-1,-1)\">Region</a>-</th>"
                + "<th colspan=\"2\">Sales</th></tr>"));
        assertTrue(html.contains("<tr><th><a href=\"javascript:gosubmit(-1,4,0,-1)\">Q1</a>v</th>"
                + "<th><a href=\"javascript:gosubmit(-1,5,-1,-1)\">Q2</a>-</th></tr>"));
        // Sorted by Q1 (i*10) descending, page 1 holds R30 to R21 and page 2 starts at R20, whose
        // value is 200. Row colours alternate, starting with white.
        assertTrue(html.contains("<tr bgcolor=\"#FFFFFF\"><td align=\"left\">R20</td><td align=\"right\">200</td>"));
        assertTrue(html.contains("<tr bgcolor=\"#EEEEEE\"><td align=\"left\">R19</td>"));
        assertFalse(html.contains(">R21<"));
        assertTrue(html.contains("<p>Total 30 regions</p>"));
        // The first record is (2-1)*10+1 = 11, and 30 records at 10 a page give 3 pages.
        assertTrue(html.contains("Records 11-20 of 30, page 2 of 3:"));
        assertTrue(html.contains("<a href=\"javascript:gosubmit(1,-1,-1,-1)\">&lt;&lt; First</a>"));
        assertTrue(html.contains("<a href=\"javascript:gosubmit(1,-1,-1,-1)\">1</a> <b>2</b> "
                + "<a href=\"javascript:gosubmit(3,-1,-1,-1)\">3</a>"));
        assertTrue(html.contains("<a href=\"javascript:gosubmit(3,-1,-1,-1)\">Last &gt;&gt;</a>"));
        assertTrue(html.contains("<option value=\"5\">5</option><option value=\"10\" selected>10</option>"));
        assertEquals(html, show.getOutputString());
    }

    @Test
    public void htmlWithoutRequestAndWithAnOutsideForm() throws Exception {
        SalesReport report = new SalesReport();
        report.setRecordPerPage(15);
        report.setPage(2);
        String html = new RHtmlShow(new ByteArrayOutputStream(), report).getOutputString();
        assertTrue(html.startsWith("\n<div class=\"report\">"));
        assertTrue(html.contains("Records 16-30 of 30, page 2 of 2:\n"
                + "<a href=\"javascript:gosubmit(1,-1,-1,-1)\">&lt;&lt; First</a>"));
        assertTrue(html.contains("<b>2</b> \nLast\n"));

        // With report id "r1" and an outer form name, the script name and the hidden field names
        // take the id as a suffix. The script reaches the form as document.myform, and no form
        // element of its own is written.
        String form = new RHtmlShow(new ByteArrayOutputStream(), report, FakeRequest.create(), "r1")
                .setReportForm("myform").getOutputString();
        assertTrue(form.contains("function gosubmitr1(page,sort,desc,rcpp) {\nvar mfn = document.myform;"));
        assertTrue(form.contains("if(mfn.pager1==undefined)"));
        assertFalse(form.contains("<form"));
        assertTrue(form.contains("gosubmitr1(1,-1,-1,-1)"));
    }

    @Test
    public void htmlShowsNoTokenForUnsetValues() throws Exception {
        SalesReport report = new SalesReport();
        report.setName(null);
        report.setSubTitle(null);
        report.setDescription(null);
        report.setFoot(null);
        report.setRecordPerPage(10);
        String html = new RHtmlShow(new ByteArrayOutputStream(), report).getOutputString();
        // (?s) lets ".*" span newlines, so no @NAME@ placeholder from the template may remain
        // anywhere once the values are unset.
        assertFalse(html, html.matches("(?s).*@[A-Z_]+@.*"));
        assertTrue(html.contains("<h3></h3>"));
    }

    @Test
    public void htmlTemplateIsReadWholeAndPagesStartAtOne() throws Exception {
        SalesReport report = new SalesReport();
        report.setRecordPerPage(10);
        report.setPage(2);
        RHtmlShow show = new RHtmlShow(new ByteArrayOutputStream(), report);
        final boolean[] closed = { false };
        byte[] template = show.getDefaultTemplateString().replace("PJ_CNT=5", "PJ_CNT=1").getBytes("UTF-8");
        show.setTemplate(new ByteArrayInputStream(template) {
            public synchronized int available() {
                return 1;
            }

            public void close() {
                closed[0] = true;
            }
        }, "UTF-8");
        assertTrue(closed[0]);
        String html = show.getOutputString();
        assertFalse(html.contains("gosubmit(0,"));
        assertTrue(html.contains("gosubmit(1,-1,-1,-1)\">1</a> <b>2</b> <a href=\"javascript:gosubmit(3,"));
    }

    @Test
    public void replacesAMatchAtTheStart() {
        // The pattern stands at index 0 and again at the end, and both copies are replaced.
        assertEquals("1x1", ReportHelper.strReplace(new StringBuffer("@A@x@A@"), "@A@", "1").toString());
    }

    /** The first sheet of the workbook RExcelShow writes for the report. */
    private static Sheet excelSheet(IReport report) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new RExcelShow(os, report).write();
        // The written bytes are parsed back as a workbook, and only its first sheet is read.
        return Workbook.getWorkbook(new ByteArrayInputStream(os.toByteArray())).getSheet(0);
    }

    /**
     * Each merged range is written as "col,row-col,row" for its top-left and bottom-right cells,
     * so a test can compare ranges as plain strings.
     */
    private static Set<String> merged(Sheet s) {
        Set<String> ranges = new HashSet<String>();
        for (Range r : s.getMergedCells()) {
            ranges.add(r.getTopLeft().getColumn() + "," + r.getTopLeft().getRow() + "-"
                    + r.getBottomRight().getColumn() + "," + r.getBottomRight().getRow());
        }
        return ranges;
    }

    @Test
    public void excelHoldsTitleHeadRowsAndFooter() throws Exception {
        SalesReport report = new SalesReport();
        report.setRecordPerPage(10);
        Sheet s = excelSheet(report);

        assertEquals("Sales", s.getCell(1, 0).getContents());
        assertEquals("By region", s.getCell(1, 1).getContents());
        assertEquals("Region", s.getCell(1, 2).getContents());
        assertEquals("Sales", s.getCell(2, 2).getContents());
        assertEquals("Q1", s.getCell(2, 3).getContents());
        assertEquals("Q2", s.getCell(3, 3).getContents());
        assertTrue(merged(s).containsAll(java.util.Arrays.asList("1,2-1,3", "2,2-3,2", "1,0-3,0")));
        assertEquals("R01", s.getCell(1, 4).getContents());
        assertEquals("999", s.getCell(3, 4).getContents());
        assertEquals("R30", s.getCell(1, 33).getContents());
        assertEquals("Total 30 regions", s.getCell(1, 34).getContents());
    }

    @Test
    public void excelAndPdfWithoutAHead() throws Exception {
        SalesReport headless = new SalesReport() {
            public Object[][] getHead() {
                return null;
            }
        };
        headless.setColumnString(new String[] { "region", "q1", "q2" });
        headless.setRecordPerPage(5);
        Sheet s = excelSheet(headless);
        assertEquals("R01", s.getCell(1, 3).getContents());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new RPdfShow(os, headless).write();
        assertTrue(new PdfTextExtractor(new PdfReader(os.toByteArray())).getTextFromPage(1).contains("R01"));
    }

    @Test
    public void excelSettingsFilterColumnsExportAllAndPlaceImages() throws Exception {
        SalesReport all = new SalesReport();
        all.setRecordPerPage(10);
        all.setAllDataExport(true);
        all.setFilterCol(1);
        Sheet s = excelSheet(all);
        assertEquals("Q2", s.getCell(2, 3).getContents());
        assertEquals("999", s.getCell(2, 4).getContents());
        assertEquals("R30", s.getCell(1, 33).getContents());
        assertEquals("Total 30 regions", s.getCell(1, 34).getContents());

        // showPNG takes only a file name, so the image is written into TEMPDIR. It is deleted once
        // the sheet has been built.
        File png = new File(AbstractExcelReportImpl.TEMPDIR, "nordetra-report-test.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        SalesReport pictured = new SalesReport();
        pictured.setRecordPerPage(10);
        pictured.setHaveOperation(true);
        pictured.showPNG(png.getName());
        s = excelSheet(pictured);
        png.delete();
        // With the image and the operation flag, the title is on row 17, Q1 in the head on row 20
        // and its first value, 10, on row 21. Column 3 is empty in those two rows.
        assertEquals(1, s.getNumberOfImages());
        assertEquals("Sales", s.getCell(1, 17).getContents());
        assertEquals("Q1", s.getCell(2, 20).getContents());
        assertEquals("", s.getCell(3, 20).getContents());
        assertEquals("10", s.getCell(2, 21).getContents());
        assertEquals("", s.getCell(3, 21).getContents());
    }

    @Test
    public void pdfHoldsTitleHeadRowsAndFooter() throws Exception {
        SalesReport report = new SalesReport();
        report.setRecordPerPage(5);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new RPdfShow(os, report).write();
        String text = new PdfTextExtractor(new PdfReader(os.toByteArray())).getTextFromPage(1);
        for (String s : new String[] { "Sales", "By region", "Region", "Q1", "Q2", "R01", "R05", "995",
                "Total 30 regions" }) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        assertFalse(text.contains("R06"));
    }

    @Test
    public void sqlReportPagesSortsAndCounts() {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        assertTrue(dba.update("CREATE TABLE IF NOT EXISTS Report_Sales (region VARCHAR(16), amount INT)"));
        assertTrue(dba.update("DELETE FROM Report_Sales"));
        for (int i = 1; i <= 12; i++) {
            assertTrue(dba.insert("Report_Sales", "region,amount", String.format("R%02d", i), i * 10));
        }
        dba.close();

        SqlSalesReport report = new SqlSalesReport();
        report.setWhere(" WHERE BINARY region LIKE 'R%'");
        report.setPage(2);
        report.setRecordPerPage(5);
        report.setSortId(1);
        report.setSortDesc(true);
        List<List<Object>> rows = report.getData();
        assertEquals(12, report.getRecordNum());
        assertEquals(5, rows.size());
        assertEquals("R07", rows.get(0).get(0));
        assertEquals(70, rows.get(0).get(1));
        assertEquals(30, rows.get(4).get(1));

        // A filter that matches no row makes getData return null, not an empty list.
        report.setWhere(" WHERE region='none'");
        assertNull(report.getData());
    }

    @Test
    public void reportsAreLoadedByNameAndFoundInAFolder() throws Exception {
        RHtmlShow show = new RHtmlShow(new ByteArrayOutputStream());
        show.setReport(SalesReport.class.getName());
        assertTrue(show.getReport() instanceof SalesReport);
        try {
            show.setReport("com.nordetra.NoSuchReport");
            fail("unknown report class");
        } catch (NotFound expected) {
        }
        try {
            show.setReport(NeedsArgument.class.getName());
            fail("report class without a no-arg constructor");
        } catch (InvalidReport expected) {
        }

        // The root of the compiled test classes, found from where SalesReport was loaded.
        // getReports scans the package folder under it and must return exactly the two report
        // classes, skipping FakeRequest.
        String base = new File(SalesReport.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        Set<String> found = new HashSet<String>();
        for (IReport r : ReportHelper.getReports("com.nordetra.common.report.sample", base)) {
            found.add(r.getClass().getSimpleName());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("SalesReport", "SqlSalesReport")), found);
    }
}
