<%@ page contentType="text/html;charset=UTF-8"
    import="java.io.ByteArrayOutputStream,java.net.URLEncoder,java.util.*,com.nordetra.common.report.*,com.nordetra.common.webframe.FileLocator" %>
<%!
    /** A few in-memory rows; item and amount sort. */
    public static class DemoReport extends AbstractExcelReportImpl<List<Object>> {
        public DemoReport() {
            setName("Demo report");
            setSubTitle("In-memory rows");
            setDescription("Click a column to sort, a page number to page.");
            setFoot("nordetra-common example");
            setHead(new Object[][] { { "Item", "Amount" } }, new String[][] { { "item", "amount" } },
                    new Integer[][] { { ALIGN_LEFT, ALIGN_RIGHT } });
        }

        protected long onQueryRecordCount() {
            return 12;
        }

        protected List<List<Object>> onQueryRecordList(int page, int rpp, String orderBy, final boolean desc) {
            List<List<Object>> rows = new ArrayList<List<Object>>();
            for (int i = 1; i <= 12; i++) {
                rows.add(Arrays.<Object>asList("Item " + (char) ('A' + i - 1), (i * 37) % 100));
            }
            final int col = "amount".equals(orderBy) ? 1 : 0;
            Collections.sort(rows, new Comparator<List<Object>>() {
                @SuppressWarnings("unchecked")
                public int compare(List<Object> a, List<Object> b) {
                    int r = ((Comparable<Object>) a.get(col)).compareTo(b.get(col));
                    return desc ? -r : r;
                }
            });
            if (rpp <= 0) {
                return rows;
            }
            int from = (page - 1) * rpp;
            return rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + rpp));
        }
    }
%>
<%
    DemoReport report = new DemoReport();
    report.setRecordPerPage(5);
    ByteArrayOutputStream html = new ByteArrayOutputStream();
    new RHtmlShow(html, report, request).write();
    session.setAttribute("NORDETRA-ABCREPORT-EXPORTERSESSION", report);
    String file = FileLocator.encryptUrl(application.getRealPath("/download/readme.txt"));
%>
<!DOCTYPE html>
<html>
<head><title>nordetra-common example</title></head>
<body>
<%= html.toString("UTF-8") %>
<p>
  <a href="export?type=Excel&amp;downName=report.xls">Excel</a> |
  <a href="export?type=Pdf&amp;downName=report.pdf">PDF</a> |
  <a href="fl?target=<%= URLEncoder.encode(file, "UTF-8") %>&amp;download=true&amp;savename=readme.txt">Download readme.txt</a>
</p>
</body>
</html>
