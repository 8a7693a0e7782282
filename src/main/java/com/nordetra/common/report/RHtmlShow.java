/*
 * Renders a report as HTML by filling a template that holds a DEFINE_BEGIN..DEFINE_END block of
 * properties, @NAME@-style placeholders and paired begin/end markers around sections that are
 * repeated for page links, page-size choices, header cells and data rows. getOutputBytes drives
 * the work in a fixed order. initilize copies paging and sort state from the request into the
 * report and derives the page counts. staticReplace fills the scalar placeholders, getProps and
 * propsParse build the properties and preParse applies them, then the generate methods expand each
 * section in turn. With a request present, a JavaScript submit function (and, unless a form name
 * was given, a hidden form) is put in front so links post page, sort, direction and page size back
 * under names suffixed with uniqueId.
 */
package com.nordetra.common.report;

import com.nordetra.common.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;

public class RHtmlShow extends AbstractReportShow {


	/**
	 * Request attribute whose value is used directly as the template locale suffix; LOCALE_KEY
	 * instead names a session attribute that holds it.
	 */
	public static final String LOCALE = "REPORT_LOCALE";
	public static final String LOCALE_KEY = "REPORT_LOCALE_KEY";
	protected HttpServletRequest request;

	/**
	 * These values are recomputed by initilize on every getOutputBytes call and are -1 until then.
	 */
	int curPageRecord = -1;
	/**
	 * order is 1 for descending and 0 for ascending; recordStart and recordEnd are 1-based
	 * positions of the current page within all records.
	 */
	long cols = -1, recordNum = -1, curPage = -1, pageTotal = -1, sort = -1,
			order = -1, recordStart = -1, recordEnd = -1;

	List reportResult;

	String name, subTitle, description, footer;

	/**
	 * When set, the script submits this existing page form and adds any hidden inputs it lacks,
	 * instead of emitting its own form.
	 */
	protected String formName = null;

	/**
	 * Suffix on the field names and on the script function name, so that two reports on one page
	 * keep separate fields.
	 */
	protected String uniqueId = null;
	
	private static final String DEFINE_BEGIN = "DEFINE_BEGIN";

	private static final String DEFINE_END = "DEFINE_END";
	
	/**
	 * Scalar placeholders, replaced once over the whole template by staticReplace, including
	 * inside the properties block.
	 */
	private static final String NAME = "@NAME@";

	private static final String SUBTITLE = "@SUBTITLE@";

	private static final String DESCRIPTION = "@DESCRIPTION@";

	private static final String FOOTER = "@FOOTER@";

	private static final String PG_TOTAL = "@PG_TOTAL@";

	private static final String PG_CUR = "@PG_CUR@";

	private static final String PR_CUR = "@PR_CUR@";

	private static final String RECORD_TOTAL = "@RECORD_TOTAL@";

	private static final String SORT = "@SORT@";

	private static final String ORDER = "@ORDER@";

	private static final String REC_START = "@REC_START@";

	private static final String REC_END = "@REC_END@";

	private static final String CONTEXT = "@CONTEXT@";

	private static final String UNIQUEID = "@UNIQUEID@";

	/**
	 * ID and VALUE are per-item placeholders inside repeated sections, filled with a page number,
	 * page size, column index or cell text.
	 */
	private static final String ID = "@ID@";

	private static final String VALUE = "@VALUE@";

	/**
	 * Each begin/end pair encloses a section that a generate method expands; the HD and DT
	 * sections nest a second pair inside to split the row wrapper from the cell template.
	 */
	private static final String PG_BEGIN = "@PG_BEGIN@";

	private static final String PG_END = "@PG_END@";

	private static final String PR_BEGIN = "@PR_BEGIN@";

	private static final String PR_END = "@PR_END@";

	private static final String HD_BEGIN = "@HD_BEGIN@";

	private static final String HD_END = "@HD_END@";

	private static final String DT_BEGIN = "@DT_BEGIN@";

	private static final String DT_END = "@DT_END@";
	
	private static final String PJ_FIRST_BEGIN = "@PJ_FIRST_BEGIN@";
	
	private static final String PJ_FIRST_END = "@PJ_FIRST_END@";
	
	private static final String PJ_LAST_BEGIN = "@PJ_LAST_BEGIN@";
	
	private static final String PJ_LAST_END = "@PJ_LAST_END@";
	

	/**
	 * IMG and DESC are used in header cells, BGCOLOR in the data row prefix and MODIFIER for cell
	 * attributes such as align, rowspan and colspan.
	 */
	private static final String IMG = "@IMG@";

	private static final String DESC = "@DESC@";

	private static final String BGCOLOR = "@BGCOLOR@";

	private static final String MODIFIER = "@MODIFIER@";

	private static final String ALIGN_CENTER = "center";

	private static final String ALIGN_LEFT = "left";

	private static final String ALIGN_RIGHT = "right";

	public RHtmlShow(OutputStream os) {
		this(os, null, null);
	}

	public RHtmlShow(OutputStream os, IReport report) {
		this(os, report, null);
	}

	/**
	 * Passes "" rather than null, so uniqueId stays empty, no checksum is taken and the field
	 * names carry no suffix.
	 */
	public RHtmlShow(OutputStream os, IReport report, HttpServletRequest request) {
		this(os, report, request, "");
	}

	public RHtmlShow(OutputStream os, IReport report,
			HttpServletRequest request, String rsid) {
		super(os);
		this.request = request;
		uniqueId = rsid;
		// Only an explicit null rsid derives the id from a CRC32 of the report sid, so in that
		// case report must not be null.
		if (uniqueId == null) {
			CRC32 crc = new CRC32();
			crc.update(report.getSid().getBytes());
			uniqueId = Long.toHexString(crc.getValue());
		}
		setReport(report);
	}

	@Override
    public void onSetReport() {
	}

	/**
	 * 初始化值
	 * 
	 */
	protected void initilize() {
		// 如果为空，直接返回
		if (report == null) {
			return;
		}

		// 初始化值
		// 先重客户区取值
		if (request != null) {
			// Each of the four values is read first as a request parameter and then as a String
			// request attribute, under its name plus uniqueId; a missing or non-numeric value and
			// the literal -1 all leave tmp at -1, meaning not given.
			int tmp = -1;
			try {
				tmp = Integer.parseInt(request.getParameter("page"
						+ uniqueId));
			} catch (Exception e) {

			}
			if (tmp == -1) {
				try {
					tmp = Integer.parseInt((String) request
							.getAttribute("page" + uniqueId));
				} catch (Exception e) {

				}
			}
			// Without a client value the report keeps its page, or page 1 when that is 0 or less.
			report.setPage(tmp == -1 ? (report.getPage() <= 0 ? 1 : report
					.getPage()) : tmp);

			tmp = -1;
			try {
				tmp = Integer
						.parseInt(request.getParameter("rcpp" + uniqueId));
			} catch (Exception e) {

			}
			if (tmp == -1) {
				try {
					tmp = Integer.parseInt((String) request
							.getAttribute("rcpp" + uniqueId));
				} catch (Exception e) {

				}
			}
			// The default of 15 applies only when the report holds -1; a stored 0 is kept.
			report.setRecordPerPage(tmp == -1 ? (report
					.getRecordPerPage() == -1 ? 15 : report.getRecordPerPage())
					: tmp);

			tmp = -1;
			try {
				tmp = Integer
						.parseInt(request.getParameter("sort" + uniqueId));
			} catch (Exception e) {

			}
			if (tmp == -1) {
				try {
					tmp = Integer.parseInt((String) request
							.getAttribute("sort" + uniqueId));
				} catch (Exception e) {

				}
			}
			// Sort column and direction change only when the client sent them, so the report's own
			// sort stays otherwise.
			if(tmp!=-1){
				report.setSortId(tmp);
			}

			tmp = -1;
			try {
				tmp = Integer
						.parseInt(request.getParameter("desc" + uniqueId));
			}

			catch (Exception e) {

			}
			if (tmp == -1) {
				try {
					tmp = Integer.parseInt((String) request
							.getAttribute("desc" + uniqueId));
				} catch (Exception e) {

				}
			}
			if(tmp!=-1){
				// A value of 1 means descending; any other number given means ascending.
				report.setSortDesc(tmp == 1);
			}

		}
		// The column count is the width of the first header row; a null head leaves cols at -1.
		Object titleColumn[][] = report.getHead();

		if (titleColumn != null)
			cols = titleColumn[0].length;

		reportResult = report.getData();
		recordNum = report.getRecordNum();
		// A record count of -1 means the report does not know the total, so the size of the loaded
		// data is used.
		if (recordNum == -1)
			recordNum = reportResult == null ? 0 : reportResult.size();

		curPageRecord = report.getRecordPerPage();
		name = report.getName();
		subTitle = report.getSubTitle();
		description = report.getDescription();
		footer = report.getFooter();

		try {
			// Ceiling division: 31 records at 15 per page gives 2 + 1 = 3 pages, 30 records gives
			// 2; a zero page size throws, is logged, and pageTotal keeps its earlier value.
			pageTotal = recordNum / curPageRecord
					+ (recordNum % curPageRecord == 0 ? 0 : 1);
		} catch (Exception ex) {
			log.error(ex);
		}

		curPage = report.getPage();
		// A page past the end is pulled back to the last one, for example page 5 of 3 becomes 3.
		if (curPage > pageTotal)
			curPage = pageTotal;

		sort = report.getSortId();
		order = report.getSortDesc() ? 1 : 0;

		// For page 3 of 31 records at 15 per page, start is 31 and end is min(45, 31) = 31.
		recordStart = (curPage - 1) * curPageRecord + 1;
		recordEnd = curPage * curPageRecord > recordNum ? recordNum : curPage
				* curPageRecord;
	}

	/**
	 * Returns this so it can be chained; it must be called before getOutputBytes to change the
	 * emitted script.
	 */
	public RHtmlShow setReportForm(String formName) {
		this.formName = formName;
		return this;
	}

	@Override
	public byte[] getOutputBytes(String templateString) {
		if (report == null) {
			return null;
		}

		// Has to run first, because staticReplace and the generate methods read the fields it
		// sets.
		initilize();

		// 判断是否为空值
		if (Util.isEmpty(reportResult)) {
			// An empty current data list yields null rather than an empty page, whatever recordNum
			// says.
			return null;
		}

		String content = templateString;
		Properties prop = null;
		// A null or empty template skips all processing and is returned as it is.
		if (content != null
				&& content.length() >= 1) {
			
			// Runs before getProps so that property values can themselves use the scalar
			// placeholders.
			content = staticReplace(content);

			prop = getProps(content);

			prop = propsParse(prop);

			// Everything up to and including the first "-->" after DEFINE_END is dropped, so the
			// properties block never reaches the output.
			int pox = content.indexOf(DEFINE_END);


			pox = content.indexOf("-->", pox + DEFINE_END.length());


			content = content.substring(pox + "-->".length());

			StringBuffer sbcont = new StringBuffer(content);


			sbcont = preParse(sbcont, prop);

			// Comment delimiters are stripped so that markup and markers kept inside HTML comments
			// become live; this runs before the script is added, so the script's own delimiters
			// survive.
			sbcont = ReportHelper.strReplace(sbcont, "<!--", "");
			sbcont = ReportHelper.strReplace(sbcont, "-->", "");


			// Sections are expanded one after another and each is located again, because every
			// replacement shifts later positions; each lookup spans from the first begin marker to
			// the last end marker.
			_Element element = getLoopStrs(sbcont, PJ_FIRST_BEGIN, PJ_FIRST_END);
			sbcont = sbcont.replace(element.pox, element.pox2	+ PJ_FIRST_END.length(), 
					generateImageLink(1, curPage,
							element.loopStrs, prop, true));
			
			
			element = getLoopStrs(sbcont, PG_BEGIN, PG_END);
			// PJ_CNT sets how many page links show around the current page; a missing or bad value
			// passes -1, which lists every page.
			String showPgsCount = prop.getProperty("PJ_CNT");
			int counts = -1;
			if (showPgsCount != null) {
				try {
					counts = Integer.parseInt(showPgsCount);
				} catch (Exception ex) {
					log.error(ex);
				}
			}
			sbcont = sbcont.replace(element.pox, element.pox2
					+ PG_END.length(), generatePageListLink(counts,
					curPage, pageTotal, element.loopStrs, prop));


			element = getLoopStrs(sbcont, PJ_LAST_BEGIN, PJ_LAST_END);
			sbcont = sbcont.replace(element.pox, element.pox2
					+ PJ_LAST_END.length(), generateImageLink(pageTotal,
					curPage, element.loopStrs, prop, false));

			element = getLoopStrs(sbcont, PR_BEGIN, PR_END);
			// PR_LST is the comma-separated list of offered page sizes.
			String rppList = prop.getProperty("PR_LST");
			sbcont = sbcont.replace(element.pox, element.pox2
					+ PR_END.length(), generateRecordPerPageList(
					curPageRecord, rppList, element.loopStrs, prop));

			element = getLoopStrs(sbcont, HD_BEGIN, HD_END);
			sbcont = sbcont.replace(element.pox, element.pox2
					+ HD_END.length(), generateColumnLink(getReport(),
					element.loopStrs, prop));

			element = getLoopStrs(sbcont, DT_BEGIN, DT_END);
			sbcont = sbcont.replace(element.pox, element.pox2
					+ DT_END.length(), generateDataList(reportResult,
					element.loopStrs, prop));

			StringBuffer sb = new StringBuffer();

			// The script and form are emitted only with a request, since they need its URI and
			// parameters.
			if (request != null) {

				String crcStr = uniqueId;
				// With an empty uniqueId the form name still gets a CRC32 of the report sid, so
				// forms of different reports keep distinct names while their field names lack a
				// suffix.
				if("".equals(crcStr)){
					CRC32 crc = new CRC32();
					crc.update(report.getSid().getBytes());
					crcStr = Long.toHexString(crc.getValue());
				}

				String tfname = "autoform_" + crcStr;
				String fn = formName == null ? tfname : formName;
				// The generated gosubmit function takes page, sort, desc and rcpp; a page or rcpp
				// of 0 or less and a sort or desc below 0 leave that field unchanged.
				sb.append(
						"<script language=\"JavaScript\" type=\"text/javascript\">\n<!--\n")
						.append("function gosubmit").append(uniqueId).append(
								"(page,sort,desc,rcpp) {\n").append(
								"var mfn = document.").append(fn).append(";\n");
				// For a caller's form, each hidden field is created only if the form has no field
				// of that name, and it starts with the report's current value.
				if (formName != null) {
					sb.append("if(mfn.page").append(uniqueId).append(
							"==undefined) { var n = document.createElement(\"input\");n.id=\"page_")
							.append(fn).append("\";n.name=\"page" + uniqueId)
							.append("\";n.value=\"").append(report.getPage())
							.append("\";n.type=\"hidden\";mfn.appendChild(n);}\n");
					sb.append("if(mfn.sort").append(uniqueId).append(
							"==undefined) { var n = document.createElement(\"input\");n.id=\"sort_")
							.append(fn).append("\";n.name=\"sort" + uniqueId)
							.append("\";n.value=\"").append(
									report.getSortId()).append(
									"\";n.type=\"hidden\";mfn.appendChild(n);}\n");
					sb.append("if(mfn.desc").append(uniqueId).append(
							"==undefined) { var n = document.createElement(\"input\");n.id=\"desc_")
							.append(fn).append("\";n.name=\"desc" + uniqueId)
							.append("\";n.value=\"").append(
									report.getSortDesc() ? 1 : 0).append(
									"\";n.type=\"hidden\";mfn.appendChild(n);}\n");
					sb.append("if(mfn.rcpp").append(uniqueId).append(
							"==undefined) { var n = document.createElement(\"input\");n.id=\"rcpp_")
							.append(fn).append("\";n.name=\"rcpp" + uniqueId)
							.append("\";n.value=\"").append(
									report.getRecordPerPage())
							.append(
									"\";n.type=\"hidden\";mfn.appendChild(n);}\n");
				}

				// Each field is taken from the form by name or, failing that, by the id page_,
				// sort_, desc_ or rcpp_ followed by the form name.
				sb.append("var P=(mfn.page").append(uniqueId).append(
						"==undefined?document.getElementById(\"page_")
						.append(fn).append("\"):mfn.page").append(uniqueId)
						.append(");").append("var S=(mfn.sort").append(
								uniqueId).append(
								"==undefined?document.getElementById(\"sort_")
								.append(fn).append("\"):mfn.sort").append(
								uniqueId).append(");").append(
								"var D=(mfn.desc").append(uniqueId).append(
								"==undefined?document.getElementById(\"desc_")
								.append(fn).append("\"):mfn.desc").append(
								uniqueId).append(");").append(
								"var R=(mfn.rcpp").append(uniqueId).append(
								"==undefined?document.getElementById(\"rcpp_")
								.append(fn).append("\"):mfn.rcpp").append(
								uniqueId).append(");");

				// A new sort column resets the direction to 0 before desc is applied, so a header
				// link passing desc -1 sorts ascending and one passing 1 sorts descending.
				sb.append("if(page>0) P.value=page;\n").append(
						"if(sort>=0) { S.value=sort; D.value=0; }\n").append(
						"if(desc>=0) { D.value=desc; }\n").append(
						"if(rcpp>0) R.value=rcpp;\n").append(
						"mfn.submit();\n}\n").append("-->\n</script>\n");
				// Without a caller form, a form of its own posts back to the current request URI
				// with the four paging fields.
				if (formName == null) {
					sb.append("<form name=\"").append(tfname).append(
							"\" method=\"post\" action=\"").append(
							escapeHtml(request.getRequestURI())).append("\">\n").append(
							"<input type=\"hidden\" id=\"page_").append(fn)
							.append("\" name=\"page" + uniqueId).append(
									"\" value=\"").append(report.getPage())
							.append("\">\n").append(
									"<input type=\"hidden\" id=\"sort_")
							.append(fn).append("\" name=\"sort" + uniqueId)
							.append("\" value=\"").append(
									report.getSortId()).append("\">\n").append(
									"<input type=\"hidden\" id=\"desc_")
							.append(fn).append("\" name=\"desc" + uniqueId)
							.append("\" value=\"").append(
									report.getSortDesc() ? 1 : 0).append(
									"\">\n").append(
									"<input type=\"hidden\" id=\"rcpp_")
							.append(fn).append("\" name=\"rcpp" + uniqueId)
							.append("\" value=\"").append(
									report.getRecordPerPage())
							.append("\">\n");

					// All other request parameters are copied as hidden fields so a resubmit keeps
					// the page's state; getParameter gives only the first value of a multi-valued
					// parameter, and the four own names are skipped regardless of case.
					Enumeration e = request.getParameterNames();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						if (!key.equalsIgnoreCase("page" + uniqueId)
								&& !key.equalsIgnoreCase("sort" + uniqueId)
								&& !key.equalsIgnoreCase("desc" + uniqueId)
								&& !key.equalsIgnoreCase("rcpp" + uniqueId)) {
							sb.append(
									"<input type=\"hidden\" name=\"")
									.append(escapeHtml(key)).append("\" value=\"").append(
											escapeHtml(request.getParameter(key))).append(
											"\">\n");
						}
					}
					sb.append("</form>\n");
				}

			}

			// The script and form go in front of the rendered content.
			sbcont.insert(0, sb);
			content = sbcont.toString();
		}
		try {

			// UTF-8 matches getContentType; the platform default charset is only the fallback.
			return content.getBytes("UTF-8");

		} catch (Exception e) {
			return content.getBytes();
		}

	}

	// Escapes text for use inside an HTML attribute value
	private static String escapeHtml(String s) {
		// Null passes through as null, which StringBuffer.append writes as the text "null".
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Result of locating one section: its body and the positions of its two markers in the buffer.
	 */
	class _Element {

		/**
		 * Text between the markers, or null when either marker was not found.
		 */
		String loopStrs;

		/**
		 * Index where the begin marker starts.
		 */
		int pox;

		/**
		 * Index where the end marker starts; callers replace up to this index plus the end
		 * marker's length.
		 */
		int pox2;

		public _Element(String loopStr, int start, int end) {
			this.loopStrs = loopStr;
			this.pox = start;
			this.pox2 = end;
		}
	}

	private _Element getLoopStrs(StringBuffer sbcont, String START, String END) {
		String loopStrs = null;
		int pox = sbcont.toString().indexOf(START);		
		int pox2 = sbcont.toString().lastIndexOf(END);
		// The begin marker must start after index 0, so a marker at the very first character
		// counts as not found.
		if (pox > 0 && pox2 > 0)
			loopStrs = sbcont.toString().substring(pox + START.length(), pox2);
		return new _Element(loopStrs, pox, pox2);
	}


	/**
	 * Numbers are written in decimal and null texts become empty strings.
	 */
	private String staticReplace(String content) {
		StringBuffer sbcont = new StringBuffer(content);
		sbcont = ReportHelper.strReplace(sbcont, PG_CUR, String
				.valueOf(curPage));
		sbcont = ReportHelper.strReplace(sbcont, PR_CUR, String
				.valueOf(curPageRecord));
		sbcont = ReportHelper.strReplace(sbcont, NAME, name == null ? "" : name);
		sbcont = ReportHelper.strReplace(sbcont, SUBTITLE, subTitle == null ? "" : subTitle);
		sbcont = ReportHelper.strReplace(sbcont, DESCRIPTION,
				description == null ? "" : description);
		sbcont = ReportHelper.strReplace(sbcont, PG_TOTAL, String
				.valueOf(pageTotal));
		sbcont = ReportHelper.strReplace(sbcont, RECORD_TOTAL, String
				.valueOf(recordNum));
		sbcont = ReportHelper.strReplace(sbcont, FOOTER, footer == null ? "" : footer);
		sbcont = ReportHelper.strReplace(sbcont, SORT, String
				.valueOf(sort));
		sbcont = ReportHelper.strReplace(sbcont, ORDER, String
				.valueOf(order));
		sbcont = ReportHelper.strReplace(sbcont, REC_START, String
				.valueOf(recordStart));
		sbcont = ReportHelper.strReplace(sbcont, REC_END, String
				.valueOf(recordEnd));
		sbcont = ReportHelper.strReplace(sbcont, UNIQUEID, uniqueId);

		// @CONTEXT@ gets the web application context path, which is needed to build links when
		// running under a servlet.
		if (request != null) {
			String contextpath = request.getContextPath();			
			sbcont = ReportHelper.strReplace(sbcont, CONTEXT, contextpath);
		}
		return sbcont.toString();
	}

	private Properties getProps(String replacedConts) {

		// Expects DEFINE_BEGIN to occur before DEFINE_END in the template.
		int pox = replacedConts.indexOf(DEFINE_BEGIN);

		if (pox != -1)
			pox = pox + DEFINE_BEGIN.length();

		int pox2 = replacedConts.indexOf(DEFINE_END);

		String props = replacedConts.substring(pox, pox2);

		// 去掉最前面的所有---

		while ((pox = props.indexOf("-")) == 0) {

			// Dashes right next to the markers, as in "DEFINE_BEGIN--", are trimmed so they do not
			// join the first key or the last value.
			props = props.substring(pox + 1);
		}

		// 去掉最后面的所有---

		while ((pox = props.lastIndexOf("-")) == props.length() - 1) {

			props = props.substring(0, props.length() - 1);
		}

		Properties prop = new Properties();

		
		ByteArrayInputStream input = new ByteArrayInputStream(props.getBytes());
		try {
			prop.load(input);
		} catch (IOException ex) {
			log.error(ex);
		}finally{
			try {
				input.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}

		return prop;
	}

	private StringBuffer preParse(StringBuffer content, Properties prop) {
		if (prop != null) {
			Enumeration enums = prop.propertyNames();

			String keys[] = ReportHelper.iterator2Array(enums);

			for (int i = 0; i < keys.length; i++) {

				if (content != null)
					content = ReportHelper.strReplace(
							content, "@" + keys[i] + "@", prop.getProperty(keys[i]));
			}
			return content;

		}
		return null;
	}

	/**
	 * num is the target page, 1 for the first link and pageTotal for the last; for example on page
	 * 1 the first link becomes PJ_FIRST_IMG, and on page 2 its VALUE is filled with
	 * PJ_FIRST_IMG_ON.
	 */
	private String generateImageLink (long num, long pg, String str, Properties prop,
			boolean isFirst) {
		String tmp = str;
		if (num != pg)
			if(isFirst){
				tmp = Util.replaceAllString(tmp, VALUE, prop.getProperty("PJ_FIRST_IMG_ON"));
			}else{
				tmp = Util.replaceAllString(tmp, VALUE, prop.getProperty("PJ_LAST_IMG_ON"));
			}
		else
			if(isFirst){
				// On the target page the whole section body is replaced by the property, not just
				// its VALUE.
				tmp = prop.getProperty("PJ_FIRST_IMG");
			}else{
				tmp = prop.getProperty("PJ_LAST_IMG");
			}
		return tmp;
	}
	
	private String generatePageListLink(int num, long pg, long totalpg,
			String str, Properties prop) {

		// Half the window of page links shown on each side of the current page. For example,
		// PJ_CNT=5 gives 2, so page 1 of 10 shows 1..5, page 6 shows 4..8 and page 10 shows 6..10.
		// A missing or unparsable PJ_CNT (-1), or a value of 1 or 2, gives 0 or less, and the
		// window shifting below is skipped: every page from 1 to totalpg is listed.
		num = (num - 1) / 2;
		
		long min = 1;
		long max = totalpg;
		if(num>0){
			min = pg - num;		
			max = pg + num;
		
			// When there are fewer pages than the window, clamping ends it at both bounds:
			// PJ_CNT=5, 3 pages, page 2 gives 0..4, then 0..5, then -2..3, and after clamping
			// 1..3.
			if (min < 1) {
				max += 1 - min;
			}
		
			if (max > totalpg) {
				min -= max - totalpg;
			}
			
			if (min < 1)
				min = 1;
			if (max > totalpg)
				max = totalpg;
		}


		StringBuilder retVal = new StringBuilder();
		// Every page other than the current one fills ID and VALUE with its number; the current
		// page becomes the PJ_CUR property instead.
		for (long i = min; i <= max; i++) {
			String tmp = str;
			if (i != pg) {
				tmp = Util.replaceAllString(tmp, ID, String.valueOf(i));
				tmp = Util.replaceAllString(tmp, VALUE, String.valueOf(i));
			} else {
				tmp = prop.getProperty("PJ_CUR");
			}
			retVal.append(tmp);
		}
		return retVal.toString();
	}

	private String generateRecordPerPageList(long rpp, String rppList,
			String str, Properties prop) {
		StringBuilder retVal = new StringBuilder();
		// The comparison is by text: PR_LST=10,15,30 with 15 per page links 10 and 30 and shows
		// PR_CUR for 15, but an entry of 015 would not match.
		StringTokenizer st = new StringTokenizer(rppList, ",");
		while (st.hasMoreTokens()) {
			String tmp = str;
			String item = st.nextToken();
			if (!item.equals(String.valueOf(rpp))) {
				tmp = Util.replaceAllString(tmp, ID, item);
				tmp = Util.replaceAllString(tmp, VALUE, item);
			} else {
				tmp = prop.getProperty("PR_CUR");
			}
			retVal.append(tmp);
		}
		return retVal.toString();
	}

	/**
	 * The section body holds a row prefix, a cell template and a row suffix split by an inner HD
	 * pair; in the cell template a third HD pair marks the sort link portion, which is kept for
	 * sortable columns and replaced by the plain text otherwise.
	 */
	private String generateColumnLink(IReport absReport, String str,
			Properties prop) {
		Object columns[][] = absReport.getHead();
		int mysort = absReport.getSortId();
		boolean desc = absReport.getSortDesc();
		StringBuilder retVal = new StringBuilder();

		int pox = str.indexOf(HD_BEGIN);

		int pox2 = str.lastIndexOf(HD_END);
		String span = pox == 0 ? "" : str.substring(0, pox);

		String span2 = pox2 == str.length() ? "" : str.substring(pox2
				+ HD_END.length());

		str = str.substring(pox + HD_BEGIN.length(), pox2);

		// Each header row wraps its cells in the prefix and suffix; a cell index is flattened as
		// row times the first row's width plus column, so with rows 4 wide, row 1, column 2 is
		// index 6.
		for (int i = 0; i < columns.length; i++) {
			retVal.append(span);
			for (int j = 0; j < columns[i].length; j++) {
				Object val = columns[i][j];
				String strVal = val == null ? null : val.toString();
				// Null and empty cells emit nothing, because they stand for space covered by a
				// neighbour's colspan or rowspan.
				if (strVal != null && !"".equals(strVal)) {
					String tmp = str;
					tmp = Util.replaceAllString(tmp, VALUE, strVal);
					if (absReport.isSortable(i * columns[0].length + j)) {
						if (mysort == i * columns[0].length + j)
							tmp = Util.replaceAllString(tmp, IMG,
									desc ? prop.getProperty("HD_DOWN") : prop.getProperty("HD_UP"));
						else
							tmp = Util.replaceAllString(tmp, IMG, prop.getProperty("HD_NA"));
						tmp = Util.replaceAllString(tmp, ID, String.valueOf(i
								* columns[0].length + j));
						// The next direction for a link: for the current sort column, 1 when it is
						// ascending and 0 when descending; for any other column -1, which leaves
						// the script's reset to ascending.
						tmp = Util.replaceAllString(tmp, DESC,
								mysort == i * columns[0].length + j && !desc ? "1"
								: mysort == i * columns[0].length + j ? "0"
										: "-1");
						tmp = Util.replaceAllString(tmp, HD_BEGIN, "");
						tmp = Util.replaceAllString(tmp, HD_END, "");
					} else {
						// Non-sortable: the link portion becomes the plain text and only the first
						// IMG gets HD_NONE.
						StringBuffer sb = new StringBuffer(tmp);
						pox = sb.indexOf(HD_BEGIN);
						pox2 = sb.lastIndexOf(HD_END);
						sb = sb.replace(pox, pox2 + HD_END.length(), strVal);
						pox = sb.indexOf(IMG);
						sb = sb.replace(pox, pox + IMG.length(), prop.getProperty("HD_NONE"));
						tmp = sb.toString();
					}
					tmp = Util.replaceAllString(tmp, ID, String.valueOf(i
							* columns[0].length + j));

					int rc = 1;
					int cc = 1;
					// Each following null in the same row widens colspan; each "" below in the
					// same column deepens rowspan. For example, rows {Name, Score, null} and {"",
					// Math, Art} give Name rowspan 2 and Score colspan 2.
					for (int k = j + 1; k < columns[i].length; k++) {
						if (columns[i][k] == null)
							cc++;
						else
							break;
					}
					for (int k = i + 1; k < columns.length; k++) {
						String cpr = columns[k][j]==null?null:columns[k][j].toString();
						if ("".equals(cpr))
							rc++;
						else
							break;
					}

					// A header value that is a cell modifier carries its own attributes; other
					// values get a fresh empty modifier.
					IReportCellModifier cm = val instanceof IReportCellModifier ? (IReportCellModifier) val
							: new ReportCellModifier("");
					if (rc > 1) {
						cm.getModifierAttribute().put("rowspan",
								Integer.toString(rc));
					}
					if (cc > 1) {
						cm.getModifierAttribute().put("colspan",
								Integer.toString(cc));
					}

					tmp = Util.replaceAllString(tmp, MODIFIER, cm
							.getModifierString());
					retVal.append(tmp);
				}
			}
			retVal.append(span2);
		}
		return retVal.toString();
	}

	/**
	 * Like the header section, the body splits at an inner DT pair into row prefix, cell template
	 * and row suffix; every record emits the prefix, one cell per report column and the suffix.
	 */
	private String generateDataList(List res, String str, Properties prop) {
		StringBuilder retVal = new StringBuilder();
		int pox = str.indexOf(DT_BEGIN);

		int pox2 = str.lastIndexOf(DT_END);
		String span = pox == 0 ? "" : str.substring(0, pox);

		String span2 = pox2 == str.length() ? "" : str.substring(pox2
				+ DT_END.length());

		str = str.substring(pox + DT_BEGIN.length(), pox2);
		// DATA_COLOR is a comma-separated list of row colours used in turn: with #FFF,#EEE rows 0
		// and 2 get #FFF and row 1 gets #EEE; without it, every row is #FFFFFF.
		String colors = prop.getProperty("DATA_COLOR");
		String[] itemColor = null;

		try {
			if (colors != null) {
				List<String> l = Util.String2List(colors, ",", String.class, false);
				if (!l.isEmpty()) {
					itemColor = l.toArray(new String[0]);
				}
			}
		} catch (Exception e) {
			IReport.log.warn("Invalid DATA_COLOR settings format.");
		}

		if (itemColor == null) {
			itemColor = new String[] { "#FFFFFF" };
		}
		String[] columns = report.getColumnString();
		for (int i = 0; i < res.size(); i++) {
			retVal.append(Util.replaceAllString(span, BGCOLOR, itemColor[i
					% itemColor.length]));

			Object obj = res.get(i);
			IRowItem row = newRowItem(obj);

			for (int j = 0; j < columns.length; j++) {
				// The raw cell value comes from the row item and its text from onRenderCell, both
				// inherited from the base class.
				Object cellRes = row.getCellData(obj, j, columns[j]);
				String resStr = onRenderCell(j, columns[j], cellRes);

				String tmp = str;

				// An alignment code other than the three known ones keeps center.
				int align = report.getAlign(j);
				String als = ALIGN_CENTER;
				switch (align) {
				case IReport.ALIGN_LEFT:
					als = ALIGN_LEFT;
					break;
				case IReport.ALIGN_CENTER:
					als = ALIGN_CENTER;
					break;
				case IReport.ALIGN_RIGHT:
					als = ALIGN_RIGHT;
					break;
				}

				IReportCellModifier rcm = cellRes instanceof IReportCellModifier ? (IReportCellModifier) cellRes
						: new ReportCellModifier("");
				rcm.getModifierAttribute().put("align", als);
				tmp = Util.replaceAllString(tmp, MODIFIER, rcm
						.getModifierString());

				tmp = Util.replaceAllString(tmp, VALUE, resStr);
				retVal.append(tmp);
			}
			retVal.append(span2);
		}
		return retVal.toString();
	}

	private Properties propsParse(Properties prop) {

		if (prop != null) {
			Enumeration enums = prop.propertyNames();

			String keys[] = ReportHelper.iterator2Array(enums);

			String[] values = props2Array(prop, keys);

			for (int i = 0; i < keys.length; i++) {
				String source = keys[i];
				// 如果第一个属性值还有@JSP@这样的变量，那么先替换掉
				if (source != null) {
					for (int j = 0; j < values.length; j++) {
						StringBuffer tmp = new StringBuffer(values[j]);
						if (tmp != null) {
							tmp = ReportHelper.strReplace(tmp,
									"@" + source + "@", prop.getProperty(source));
							values[j] = tmp.toString();
						}
					}
				}
			}

			for (int i = 0; i < keys.length && i < values.length; i++) {
				prop.setProperty(keys[i], values[i]);
			}
		}

		return prop;
	}

	/**
	 * Returns the values in the same order as keys, or null when there are no keys.
	 */
	private String[] props2Array(Properties prop, String[] keys) {
		if ((prop != null) && (keys != null)) {
			Vector c = new Vector(keys.length);
			for (int i = 0; i < keys.length; i++) {
				c.add(prop.getProperty(keys[i]));
			}
			if (c.size() > 0)
				return (String[]) c.toArray(new String[0]);
		}
		return null;
	}

	@Override
    public String getContentType() {
		return "text/html;charset=UTF-8";
	}

	@Override
    public String getDefaultTemplateString() {
		// The locale suffix comes from, in order, the LOCALE request attribute, the session
		// attribute named by LOCALE_KEY, the Struts locale in the session, then the request
		// locale.
		StringBuilder sb = new StringBuilder("");

		if (request != null) {
			if (request.getAttribute(LOCALE) != null)
				sb.append(request.getAttribute(LOCALE).toString());
			else if (request.getAttribute(LOCALE_KEY) != null) {
				String k = request.getAttribute(LOCALE_KEY).toString();
				if (request.getSession().getAttribute(k) != null)
					sb.append(request.getSession().getAttribute(k).toString());
			}
			else if (request.getSession().getAttribute(
					"org.apache.struts.action.LOCALE") != null)
				sb.append(request.getSession()
						.getAttribute("org.apache.struts.action.LOCALE")
						.toString());
			else
				sb.append(request.getLocale().toString());
			// The underscore is added even when no locale text was found, giving
			// ABCReportHtml_.htm, which then falls back below.
			sb.insert(0, "_");
		}

		// For locale zh_CN this looks for /htmlReport/ABCReportHtml_zh_CN.htm and falls back to
		// /htmlReport/ABCReportHtml.htm if it is missing.
		InputStream is = getClass().getResourceAsStream("/htmlReport/ABCReportHtml" + sb.toString() + ".htm");
		if (is == null) {
			log.debug("Failed loading html template : /htmlReport/ABCReportHtml"
					+ sb.toString() + ".htm");
			is = getClass().getResourceAsStream("/htmlReport/ABCReportHtml.htm");
		}
		return loadTemplateString(is, null);
	}

}
