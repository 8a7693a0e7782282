/*
 * Writes the report into the stream as a PDF holding one iText Table. It reads the name,
 * sub-title, head, footer, column strings and data from the report. The table gets a title row and
 * a sub-title row, each spanning every column, then the head rows, one cell per column for each
 * data row, and a footer row. getOutputBytes returns null because all output goes to os.
 */
package com.nordetra.common.report;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.nordetra.common.Util;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RPdfShow extends AbstractReportShow {

	protected HttpServletRequest request;

	/**
	 * @param os
	 */
	public RPdfShow(OutputStream os ) {
		this(os,null,null);
	}

	/**
	 * @param os
	 * @param report
	 */
	public RPdfShow(OutputStream os, IReport report ) {
		this(os,report,null);
	}
	/**
	 * @param os
	 * @param report
	 * @param request
	 */
	public RPdfShow(OutputStream os, IReport report, HttpServletRequest request) {
		super(os);
		setReport(report);
		this.request = request;
	}

	public void onSetReport() {

	}

	public String getDefaultTemplateString() {
		return null;
	}

	public byte[] getOutputBytes(String templateString) {
		// The table width comes from the first head row, or from the column strings when there is
		// no head; a five-entry first head row gives a five-column table.
		int countCols = 0;	//total column counts
		Object[][] titleColumn = report.getHead();		//column head may be multi line
		if (titleColumn != null)
			countCols = titleColumn[0].length;
		else
			countCols = report.getColumnString().length;
		String name = report.getName();				//report name
		String subTitle = report.getSubTitle();		//sub-title
		String footer = report.getFooter();			//report footer
		List reportResult = report.getData();		//get all the data of the report
		BaseFont font = null;
		try {
			// STSong-Light with UniGB-UCS2-H is an iText CJK font and encoding pair. If creation
			// fails, the error is logged and font stays null for the Font constructors below.
			font = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",false);
		} catch (IOException ex) {
			log.error(ex);
		} catch (DocumentException ex) {
			log.error(ex);
		}
		Font dataFont = new Font(font, 10, Font.NORMAL);
		Document doc = new Document();
		try {
			// The writer is attached before open() so that everything added to doc is written to
			// os.
			PdfWriter.getInstance(doc, os);
			doc.addTitle(name == null ? "" : name);
			doc.addSubject(subTitle == null ? "" : subTitle);
			doc.addCreationDate();
			doc.open();
			//title style
			Font titleFont = new Font(font, 12, Font.BOLD);
			//table
			Table table = new Table(countCols);
			table.setWidth(100);
			table.setBorderWidth(1);
			table.setBorderColor(new Color(0, 0, 255));
			table.setPadding(1);
			table.setSpacing(1);
			Cell cell = new Cell(new Phrase(name == null ? "" : name, titleFont));
			// Rows added before endHeaders() make up the table header.
			cell.setHeader(true);
			cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
			cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
			// Spanning countCols makes the title fill the table's full width.
			cell.setColspan(countCols);
			table.addCell(cell);
			cell = new Cell(new Phrase(subTitle == null ? "" : subTitle, titleFont));
			cell.setColspan(countCols);
			cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
			cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
			table.addCell(cell);
			//end the table head
			table.endHeaders();
			//add the report column head
			if (titleColumn != null)
				ReportHeadAdd2Pdf(titleColumn, table, dataFont);
			String[] columns = report.getColumnString();
			for(int i=0;reportResult!=null&&i<reportResult.size();i++)
			{
				Object t = reportResult.get(i);
				AbstractReportShow.IRowItem rowitem = newRowItem(t);
				// Each row adds one cell per column string, in column order, and the table places
				// cells left to right, wrapping at countCols.
				for(int j = 0 ;j<columns.length;j++)
				{
					//列字段值
					Object cellRes = rowitem.getCellData(t, j, columns[j]);
					//渲染后的列字段值
					String cellValue = onRenderCell(j,columns[j], cellRes);

					/*can't use HTML tags in PDF.*/
					if(cellValue != null && cellValue.length()>=1)
						cellValue = ReportHelper.ReportCellHtmlFilter(cellValue);

					// A null rendered value gives an empty cell. Any other value has its tags
					// stripped first and its entities decoded second.
					cell = new Cell(new Phrase(cellValue ==null?"":htmlChange(cellValue), dataFont));
					table.addCell(cell);
				}
			}
			//report end
			cell = new Cell(new Phrase(footer == null ? "" : footer, titleFont));
			cell.setColspan(countCols);
			cell.setHorizontalAlignment(Phrase.ALIGN_RIGHT);
			cell.setVerticalAlignment(Phrase.ALIGN_MIDDLE);
			table.addCell(cell);
			if (table != null)
				doc.add(table);
			// Closing the document writes the rest of the PDF to os. A DocumentException is only
			// logged.
			doc.close();
		} catch (DocumentException ex) {
			log.error(ex);
		}
		return null;
	}

	public String getContentType() {
		return "application/pdf;charset=UTF-8";
	}

	/**
	 * Adds the report head into the PDF table; a null cell widens the cell to its left,
	 * a null or empty cell below extends the cell above.
	 * @param head
	 * @param table
	 * @param font
	 * @throws BadElementException 
	 */
	public void ReportHeadAdd2Pdf(Object[][] head,Table table,Font font) throws BadElementException {

		// The head is a grid in which null or empty entries stand for spanned space. For
		// {{"Name","Score",null},{"","Math","Art"}}, Name gets rowspan 2 because the cell below is
		// empty, and Score gets colspan 2 because its right neighbour is null. Math and Art fill
		// the second row.
		for(int i=0;i<head.length;i++)
			for(int j=0;j<head[i].length;j++)
			{
				String tmp = head[i][j] == null ? null : head[i][j].toString();
				Cell cell = new Cell(new Phrase(head[i][j] ==null?"":htmlChange(tmp), font));
				if(tmp!=null)
				{
					int count =1;
					while(j+count<head[i].length&&head[i][j+count]==null)
						count+=1;
					if(count>1)
						cell.setColspan(count);
				}

				if(tmp!=null)
				{
					int count =1;
					while(i+count<head.length&&(head[i+count][j]==null||head[i+count][j].equals("")))
						count+=1;
					if(count>1)
						cell.setRowspan(count);
				}
				// Null and empty entries are covered by a neighbour's span, so they add no cell.
				if(tmp!=null&&!head[i][j].equals(""))
					table.addCell(cell);
			}
	}
	
	public String htmlChange(String source){
		if(source == null)
			return "";
		return Util.htmlDecoding(source);
	}
}
