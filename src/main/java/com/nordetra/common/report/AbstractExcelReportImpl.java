/*
 * Builds Excel export settings on top of the paged report base: image placement for PNG files,
 * margins, a top gap, columns to filter and an all-data switch. Setters store values on the
 * instance and ignore most out-of-range input. The IExcelReport getters hand those values to the
 * exporter. getExcelData returns either the current page through getData or a full query run
 * through the same before/on/after hooks.
 */
package com.nordetra.common.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExcelReportImpl<T> extends AbstractReportImpl<T> implements IExcelReport<T>, Serializable {
	
	private static final long serialVersionUID = 1L;

	private boolean haveOperation = false;
	
	private boolean isAllDataExport = false;
	
	private boolean needExportPNG = false;
	
	/**
	 * excel导出时，需要过滤掉的列
	 */
	private List<Integer> filterColumns;
	
	private int reportMarginLeft = 1;//报表左边距

	
	//文件
	private int height = 15;
	private int width = 5;
	private int gapTop = 1;

	private int marginLeft = 1;
	private int marginTop = 1;
	private int marginBottom = 1;
	
	/**
	 * Holds rows of {file, width, height} as passed to showPNG. The array is kept by reference and
	 * stays null until showPNG is called.
	 */
	private Object[][] files;
	
	/**
	 * Resolves to the Object/Integer overload, so the String becomes a one-row array with per-file
	 * width and height 0, and the report defaults stay unchanged.
	 */
	public final void showPNG(String file) {
		showPNG(file, 0, 0);
	}
	
	public final void showPNG(Object file, Integer width, Integer height) {
		Object[][] files = new Object[][] {
				new Object[] {file, width, height}
			};
		showPNG(files, 0, 0);
	}
	

	public final void showPNG(Object[][] files) {
		showPNG(files, 0, 0);
	}

	/**
	 * Nothing in this class sets needExportPNG back to false. Width or height replace the defaults
	 * (5 and 15) only when positive, so passing 0 keeps them.
	 */
	public final void showPNG(Object[][] files, int width, int height) {
		needExportPNG = true;
		this.files = files;
		if(width > 0 ) {
			this.width = width;
		}
		if(height > 0) {
			this.height = height;
		}
	}
	
	public final void setHeight(int height) {
		if(height > 0 ) {
			this.height = height;
		}
	}
	
	public final void setWidth(int width) {
		if(width > 0 ) {
			this.width = width;
		}
	}
	
	/**
	 * The gap and margin setters accept zero, unlike setWidth and setHeight, and ignore negative
	 * values.
	 */
	public final void setGapTop(int gapTop) {
		if(gapTop > -1 ) {
			this.gapTop = gapTop;
		}
	}
	
	public final void setMarginLeft(int marginLeft) {
		if(marginLeft > -1 ) {
			this.marginLeft = marginLeft;
		}
	}
	
	public final void setMarginTop(int marginTop) {
		if(marginTop > -1 ) {
			this.marginTop = marginTop;
		}
	}
	public final void setMarginBottom(int marginBottom) {
		if(marginBottom > -1 ) {
			this.marginBottom = marginBottom;
		}
	}
	public final void setHaveOperation(boolean haveOperation) {
		this.haveOperation = haveOperation;
	}
	
	public final void setAllDataExport(boolean isAllDataExport) {
		this.isAllDataExport = isAllDataExport;
	}
	
	public final void setReportMarginLeft(int reportMarginLeft) {
		this.reportMarginLeft = reportMarginLeft;
	}
	/**
	 * Appends to any columns set earlier and keeps duplicates. The list is created on the first
	 * non-empty call, so getFilterColumns returns null until then.
	 */
	public final void setFilterCol(int... filterCol) {
		if(filterCol == null || filterCol.length <= 0) {
			return;
		}
		if(filterColumns == null) {
			filterColumns = new ArrayList<Integer>();
		}
		for(int i = 0;i<filterCol.length;i++) {
			filterColumns.add(filterCol[i]);
		}
	}
	
	public List<Integer> getFilterColumns() {
		return filterColumns;
	}
	
	public boolean needExportPNG() {
		return needExportPNG;
	}
	
	public int getDefaultHeight() {
		return height;
	}
	
	public int getDefaultWidth() {
		return width;
	}
	
	public Object[][] getPngFiles() {
		return files;
	}
	
	public boolean haveOperation() {
		return haveOperation;
	}
	
	public boolean isAllDataExport() {
		return isAllDataExport;
	}
	
	public int getMarginLeft() {
		return marginLeft;
	}
	
	public int getMarginTop() {
		return marginTop;
	}
	
	public int getMarginBottom() {
		return marginBottom;
	}
	
	public int getReportMarginLeft() {
		return reportMarginLeft;
	}
	
	public int getDefaultGapTop() {
		return gapTop;
	}
	
	/**
	 * For all-data export the hooks get page 1 and -1 records per page, a value getData would
	 * reject with a RuntimeException; how -1 is read is up to onQueryRecordList.
	 */
	public List<T> getExcelData() {
		if(isAllDataExport()) {
			beforQueryRecordList(1,-1,getSortString(getSortId()),getSortDesc());
			List<T> ret = onQueryRecordList(1,-1,getSortString(getSortId()),getSortDesc());
			afterQueryRecordList(ret,1,-1,getSortString(getSortId()),getSortDesc());
			return ret;
		}
		return getData();
	}
	
    public static final String TEMPDIR = System.getProperty("java.io.tmpdir");
}
