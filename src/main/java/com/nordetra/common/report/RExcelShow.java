package com.nordetra.common.report;

import com.nordetra.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.PageOrientation;
import jxl.format.PaperSize;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes the report as an Excel workbook into the stream.
 */
public class RExcelShow extends AbstractReportShow {
	WritableFont NormalFont = new WritableFont(WritableFont.ARIAL, 10);// normal style
	WritableFont ColumnFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);// column style
	WritableFont BoldFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);// bold font
	WritableCellFormat wcf_title;// title
	WritableCellFormat wcf_date; //time
	WritableCellFormat wcf_titlecolumn; //title column
	WritableCellFormat wcf_center;//the cell center in the columns
	WritableCellFormat wcf_right;//the cell right in the columns
	WritableCellFormat wcf_merge; //merge cell
	WritableCellFormat wcf_r; //number format
	WritableCellFormat wcf_l; //number format
	
	protected HttpServletRequest request;

	/**
	 * @param os the stream this will out 
	 */
	public RExcelShow(OutputStream os) {
		this(os, null,null);
	}

	/**
	 * @param os the stream this will out
	 * @param report The report need out .
	 */
	public RExcelShow(OutputStream os, IReport<?> report) {
		this(os, report, null);
	}

	/**
	 * @param os the stream this will out
	 * @param report The report need out .
	 * @param request The HttpServletRequest of HTTP request.
	 */
	public RExcelShow(OutputStream os, IReport<?> report, HttpServletRequest request) {
		// Every format is built here; any failure is only logged, so the formats after the failing
		// step stay null.
		super(os);
		try {
			wcf_title = new WritableCellFormat(BoldFont);
			wcf_title.setBorder(Border.NONE, BorderLineStyle.THIN);
			wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_title.setAlignment(Alignment.CENTRE);
			wcf_title.setWrap(false);
			wcf_date = new WritableCellFormat(BoldFont);
			wcf_date.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_date.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_date.setAlignment(Alignment.CENTRE);
			wcf_date.setWrap(false);
			wcf_titlecolumn = new WritableCellFormat(ColumnFont);
			wcf_titlecolumn.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_titlecolumn.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_titlecolumn.setAlignment(Alignment.CENTRE);
			wcf_titlecolumn.setWrap(false);
			wcf_center = new WritableCellFormat(NormalFont);
			wcf_center.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_center.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_center.setAlignment(Alignment.CENTRE);
			wcf_center.setWrap(true);
			wcf_right = new WritableCellFormat(NormalFont);
			wcf_right.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_right.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_right.setAlignment(Alignment.RIGHT);
			wcf_right.setWrap(false);
			wcf_merge = new WritableCellFormat(NormalFont);
			wcf_merge.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_merge.setVerticalAlignment(VerticalAlignment.TOP);
			wcf_merge.setAlignment(Alignment.LEFT);
			wcf_merge.setWrap(true);
			
			// Thousands grouping with no decimals, so 1234567 shows as 1,234,567.
			NumberFormat nfr = new NumberFormat("#,##0");
			wcf_r = new WritableCellFormat(nfr);
			wcf_r.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_r.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_r.setAlignment(Alignment.RIGHT);
			wcf_r.setWrap(true);
			NumberFormat nfl = new NumberFormat("0.00");
			wcf_l = new WritableCellFormat(nfl);
			wcf_l.setBorder(Border.ALL, BorderLineStyle.THIN);
			wcf_l.setVerticalAlignment(VerticalAlignment.CENTRE);
			wcf_l.setAlignment(Alignment.RIGHT);
			wcf_l.setWrap(true);
			
			
		} catch (Exception ex) {
			log.error(ex);
		}
		this.request = request;
		setReport(report);
	}

	public void onSetReport() {

	}

	public String getDefaultTemplateString() {
		return null;
	}

	/**
	 * 生成EXCEL文件，返回null
	 */
	public byte[] getOutputBytes(String templateString) {
		int row;//row in the sheet
		WritableWorkbook workbook = null ;
		try {
			workbook = Workbook.createWorkbook(os);
			WritableSheet sheet = workbook.createSheet("Report", 0);
			//reading for out put Excel
			row = 0;
			boolean haveOperation = false;							//whether includ the operation column
			List<Integer> filterColumns = null;						//the filterColumns ,it include some columns wich every one not want to write into the excel
			List<?> reportResult = null;			                //the List of result of report
			int recordNum = (int) report.getRecordNum();			//the count of the data
			long perPage = report.getRecordPerPage();				//each page count of data
			// Page 1 holding all recordNum records, so the data calls below fetch every row. Without
			// a count, an unset page size gets 15 as a placeholder for those calls.
			if (recordNum > 0) {
				report.setPage(1);
				report.setRecordPerPage(recordNum);
			} else if (perPage == -1)
				report.setRecordPerPage(15);	 					//set the perPage for calculate the page's count of data
			int reportMarginLeft = 1;								//report print's  margin left
			//如果是扩展的Excel报表接口（IexcelReport），进行功能扩展
			if (report instanceof IExcelReport) {
				IExcelReport<?> ereport = (IExcelReport<?>) report;
				haveOperation = ereport.haveOperation();
				filterColumns = ereport.getFilterColumns();
				reportMarginLeft = ereport.getReportMarginLeft();
				//get all the data of the report
				if (ereport.isAllDataExport()) {
					reportResult = ereport.getExcelData();
					// -1 marks that the count must come from the size of the fetched list.
					recordNum = -1;
				} else
					reportResult = report.getData();				//get all the data of the report
				//place the PNG images above the report
				if (ereport.needExportPNG()) {
					// The image block is measured in sheet rows: the top margin, each image height
					// and each gap all advance row, so the table starts below the images.
					row += ereport.getMarginTop();
					Object[][] files = ereport.getPngFiles();
					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							try {
								Object[] pic = files[i];
								if (pic == null || pic.length <= 0)
									continue;
								File file = null;
								// A String is a file name under TEMPDIR; anything else is cast to
								// URI. A wrong type throws inside the per-image try, so only that
								// image is skipped.
								if (pic[0] instanceof String) {
									file = new File(AbstractExcelReportImpl.TEMPDIR, (String) pic[0]);
								} else { //not String must be URI type
									file = new File((URI) pic[0]);
								}
								int width = ereport.getDefaultWidth();
								int height = ereport.getDefaultHeight();
								// pic[1] is the width and pic[2] the height; zero or negative
								// values keep the defaults.
								if (pic.length > 1 && ((Integer) pic[1]).intValue() > 0) {
									width = (Integer) pic[1];
								}
								if (pic.length > 2 && ((Integer) pic[2]).intValue() > 0) {
									height = (Integer) pic[2];
								}
								// The gap goes only between images, not above the first one.
								if (i > 0)
									row += ereport.getDefaultGapTop();
								WritableImage image = new WritableImage(ereport.getMarginLeft(), row, width, height, file);
								sheet.addImage(image);
								row += height;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					row += ereport.getMarginBottom();
				}
			} else {
				//ordinary Excel report
				//get all the data of the report
				reportResult = report.getData();				//get all the data of the report
			}
			//if report is all data export,recalculate the recordNum
			if (recordNum == -1)
				recordNum = reportResult == null ? 0 : reportResult.size();
			//set the report data count
			report.setPage(1);
			// Page 1 holding recordNum records, so the whole list counts as one page.
			report.setRecordPerPage(recordNum);				//set the recordPerPage
			String name = report.getName();					//report name
			Object[][] titleColumn = report.getHead();				//column head,may be emulti line
			int countCols = 0;	//total column counts
			if (titleColumn != null)
				countCols = calculateColumns(titleColumn[0].length, haveOperation, filterColumns);
			String subTitle = report.getSubTitle();			//sub-title
			String footer = report.getFooter();				//report footer
			String[] columns = report.getColumnString();
			// The operation column is taken to be the last one and is never written.
			int loop = columns.length;
			if (haveOperation)
				loop -= 1;
			for (int i = 0; i < countCols; i++) {
				// Width 20 applies only to the columns actually written, starting at the left
				// margin.
				sheet.setColumnView(reportMarginLeft + i, 20);
			}
			{
				//add the report's name
				sheet.mergeCells(reportMarginLeft, row, reportMarginLeft + countCols - 1, row);
				// The title and sub-title are written into the first cell of a merge spanning all
				// written columns.
				sheet.addCell(new Label(reportMarginLeft, row, name, wcf_title));//write as string
				row += 1;
				//add report's sub title
				sheet.mergeCells(reportMarginLeft, row, reportMarginLeft + countCols - 1, row);
				sheet.addCell(new Label(reportMarginLeft, row, subTitle, wcf_date));//write as string
				row += 1;
				//add the report column head
				if (titleColumn != null)
					row = reportHeadAdd2Excel(titleColumn, sheet, row, reportMarginLeft, wcf_titlecolumn, filterColumns, loop);
				row += 1;
				//add report 's body
				for (int i = 0; reportResult != null && i < reportResult.size(); i++) {
					Object t = reportResult.get(i);
					AbstractReportShow.IRowItem rowitem = newRowItem(t);
					int cindex = 0; //column index
					//get the data from the operation
					for (int j = 0; j < loop; j++) {
						//the column will not write towards the out put
						if (filterColumns != null && filterColumns.contains(j)) {
							// cindex counts the filtered columns so far, keeping the written
							// columns contiguous. With margin 1 and column 1 filtered, column 2
							// lands in sheet column 2, not 3.
							cindex += 1;
							continue;
						}
						Object cellRes = rowitem.getCellData(t, j, columns[j]);
						String cellValue = onRenderCell(j, columns[j], cellRes);
						// Tags are stripped before entities are decoded, so "&lt;b&gt;" ends up in
						// the cell as "<b>". A null or blank value is written as "-".
						if (cellValue != null && cellValue.trim().length() > 0)
							cellValue = ReportHelper.ReportCellHtmlFilter(cellValue);
						sheet.addCell(new Label(j + reportMarginLeft - cindex, row, cellValue == null ? "-" : (cellValue.trim().equals("")?"-":htmlChange(cellValue)), wcf_center));//write as string
					}
					row += 1;
				}
				//report's footer
				sheet.mergeCells(reportMarginLeft, row, reportMarginLeft + countCols - 1, row);
				sheet.addCell(new Label(reportMarginLeft, row, footer, wcf_center));//write as string
				// Landscape A4, with 5.0 for the header and footer margins.
				sheet.setPageSetup(PageOrientation.LANDSCAPE, PaperSize.A4, 5.0, 5.0);
			}
			//writing
			workbook.write();
		} catch (WriteException ex) {
			log.error(ex);
		} catch (IOException ex) {
			log.error(ex);
		} finally {
			try {
		        // Closing in finally flushes whatever was built, even after an error. A failure
		        // while closing is logged only at info level.
		        if(workbook!=null){
		        	workbook.setProtected(false);
		            workbook.close();
		        }
		        workbook = null;
		    }catch(Exception ex) {
		        log.info(ex);
		        workbook = null;
		    }
		}
		// The workbook has already gone to os; callers must not expect bytes.
		return null;//write into the stream ,but return null
	}



	public String getContentType() {
		return "application/vnd.ms-excel;charset=GBK";
	}

	/**
	 * calculate the count of the column
	 *@param allLength the total length of the columns
	 *@param haveOperation  whether it have operation non include in the report columns
	 *@param filterColumns the filter columns wich will not write into excel
	 *@return returns the column count by calculate
	 */
	private int calculateColumns(int allLength, boolean haveOperation, List<Integer> filterColumns) {
		// Only the size of filterColumns is subtracted, so every entry should name a distinct data
		// column.
		if (haveOperation)
			allLength -= 1;
		if (filterColumns != null && filterColumns.size() > 0)
			allLength -= filterColumns.size();
		return allLength;
	}

	/**
	 * add the report head into Excel
	 *@param head the head array
	 *@param sheet the sheet wich add the head
	 *@param row the row in the sheet
	 *@param reportMarginLeft the report's margin left 
	 *@param wcf_titlecolumn the cell format of the tile column
	 *@param filterColumns the filter columns
	 *@param loop the length of column
	 *@return returns the operate row of the report head
	 *@throws WriteException 
	 */
	public int reportHeadAdd2Excel(Object[][] head, WritableSheet sheet, int row, int reportMarginLeft, WritableCellFormat wcf_titlecolumn, List<Integer> filterColumns, int loop) throws WriteException {
		// Rules for the head: a null cell to the right widens a cell, and a null or "" cell below
		// it stretches it down. Null cells get no label. Each head row after the first advances
		// row by one.
		for (int i = 0; i < head.length; i++) {
			if (i > 0)
				row += 1;
			int cindex = 0;
			for (int j = 0; j < loop; j++) {
				//the column will not write towards the out put
				if (filterColumns != null && filterColumns.contains(j)) {
					cindex += 1;
					continue;
				}
				int colset = j + reportMarginLeft - cindex;
				String tmp = head[i][j] == null ? null : head[i][j].toString();
				//colspan and rowspan of the table head
				if (tmp != null) {
					int count = 1;
					// Spans are counted over the full head width, including filtered and operation
					// columns.
					while (j + count < head[i].length && head[i][j + count] == null)
						count += 1;
					if (count > 1)
						sheet.mergeCells(colset, row, colset + count - 1, row);
				}
				if (tmp != null) {
					int count = 1;
					while (i + count < head.length && (head[i + count][j] == null || head[i + count][j].equals("")))
						count += 1;
					if (count > 1)
						sheet.mergeCells(colset, row, colset, row + count - 1);
				}
				if (tmp != null) {
					// Here entities are decoded before tags are stripped, so decoded "<...>" text
					// is removed from head labels.
					sheet.addCell(new Label(colset, row, ReportHelper.ReportCellHtmlFilter(htmlChange(tmp)), wcf_titlecolumn));//write as string
				}
			}
		}
		return row;
	}

	
	/**
	 * Decodes entities as Util.htmlDecoding does, &amp; last, so "&amp;lt;" becomes "&lt;". Null
	 * becomes "".
	 */
	public String htmlChange(String source){
		if(source == null)
			return "";
		return Util.htmlDecoding(source);
	}
}
