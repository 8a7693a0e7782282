/*
 * Extends the report contract with what an Excel exporter reads: the data to export, filtered
 * columns, an operation flag and the placement of PNG images.
 */
package com.nordetra.common.report;

import java.util.List;

public interface IExcelReport<T> extends IReport<T> {
	
	boolean haveOperation();
	
	boolean isAllDataExport();
	
	boolean needExportPNG();
	
	int getDefaultWidth();
	
	int getDefaultHeight();
	
	Object[][] getPngFiles();
	
	int getDefaultGapTop();
	
	int getReportMarginLeft();
	
	int getMarginLeft();
	
	int getMarginTop();
	
	int getMarginBottom();
	
	List<T> getExcelData();
	
	List<Integer> getFilterColumns();
}
