/*
 * Servlet that sends a report held in the session to the client as a file download, and handles
 * GET and POST the same way. processRequest reads the export type and an optional template path
 * from request parameters, and looks the template up on the classpath or on disk under the web
 * root. It then builds an exporter class, named from the type, by reflection and lets that
 * exporter write to the response stream. A type with no usable exporter gets a 400 response.
 */
package com.nordetra.common.report.webframes;

import com.nordetra.common.report.AbstractReportShow;
import com.nordetra.common.report.IReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportExporter extends HttpServlet {
	public static final int TEMPLATE_FILE = 1;
	public static final int TEMPLATE_CLASSPATH = 2;
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String type = request.getParameter("type");
		String fileName = request.getParameter("filepath");
		String fileType = request.getParameter("filetype");
		String downName = request.getParameter("downName");
		// An absent or non-numeric filetype falls back to classpath lookup, because parseInt
		// throws and the exception is ignored.
		int itType = TEMPLATE_CLASSPATH;
		try{
			itType = Integer.parseInt(fileType);
		}catch(Exception ex){}
		String root = null;
		if (itType == TEMPLATE_FILE) {
			ServletContext context = getServletContext();
			String virtualroot = request.getContextPath();
			root = context.getRealPath(virtualroot);
			root = root.replaceAll("\\\\", "/");
			// Cuts the real path at the last occurrence of the context path, so a real path of
			// /srv/web/shop with context /shop gives a root of /srv/web.
			root = root.substring(0, root.lastIndexOf(virtualroot));
			// fileName the absolutely file path.
			if (fileName != null) {
				// Relative and absolute names are both resolved under root; only the joining slash
				// differs.
				if (!fileName.startsWith("/")) {
					fileName = root + "/" + fileName;
					fileName = fileName.replaceAll("\\\\", "/");
				} else {
					fileName = root + fileName;
					fileName = fileName.replaceAll("\\\\", "/");
				}
			}
		}
		AbstractReportShow ars = null;
		IReport report = (IReport) request.getSession().getAttribute(
				"NORDETRA-ABCREPORT-EXPORTERSESSION");
		// The buffer is cleared and the download headers are set before the output stream is
		// handed to the exporter, because headers can no longer change once the body is being
		// written.
		response.reset();
		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		if (downName != null)
			response
					.addHeader("Content-Disposition",
							"attachment;filename=" + downName);
		else
			response.addHeader("Content-Disposition", "attachment;");
		// Every exporter needs a public constructor that takes exactly these three types in this
		// order.
		Class[] c = { OutputStream.class, IReport.class, HttpServletRequest.class };
		Object[] init = { response.getOutputStream(), report, request };
		try {
			// The class name is built from the type, so type Excel loads
			// com.nordetra.common.report.RExcelShow.
			Class<?> rc = Class
					.forName("com.nordetra.common.report.R" + type + "Show");
			ars = (AbstractReportShow) rc.getConstructor(c).newInstance(init);
			if (fileName != null) {
				if(itType == TEMPLATE_CLASSPATH){
					ars.setTemplate(getClass().getResourceAsStream(
							fileName), "UTF-8");
				} else if (itType == TEMPLATE_FILE) {
					FileInputStream fis = openInsideRoot(root, fileName);
					ars.setTemplate(fis, "UTF-8");
					fis.close();
				}
			}
		} catch (ClassNotFoundException ex) {
			IReport.log.error("Exportor class not found for:"
					+ "com.nordetra.common.report.webframes.R" + type + "Show",
					ex);
		} catch (InstantiationException ex) {
			IReport.log.error("can not Instant class "
							+ "com.nordetra.common.report.webframes.R" + type
							+ "Show" + " (OutputStream,AbstractReport)");
		} catch (Exception ex) {
			IReport.log.error("process request error,", ex);
		}
		// If the exporter can't be found or built, the failure is only logged and ars stays null,
		// so the client gets 400 instead of a partial file.
		if (ars == null) {
			// no exporter for this type
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		response.setContentType(ars.getContentType());
		ars.write();
	}
	/**
	 * Canonicalizes both paths, which resolves .. and symbolic links, and throws
	 * FileNotFoundException unless the file lies under root; an empty root is treated as the
	 * filesystem root.
	 */
	private static FileInputStream openInsideRoot(String root, String fileName)
			throws IOException {
		File base = new File(root.length() == 0 ? "/" : root).getCanonicalFile();
		File file = new File(fileName).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()))
			throw new FileNotFoundException(fileName);
		return new FileInputStream(file);
	}
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	public String getServletInfo() {
		return "ReportExportor , type:export type,such as Excel,Pdf";
	}
}
