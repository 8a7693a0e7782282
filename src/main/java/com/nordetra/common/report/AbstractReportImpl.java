/*
 * Provides a generic paged report base. Subclasses supply the queries through onQueryRecordList
 * and onQueryRecordCount, while this class holds the head, sort and align tables, titles and
 * paging state. getData and getRecordNum wrap each query in optional before and after hooks,
 * passing the current page, page size, sort string and direction. Sort ids and align ids are flat
 * indexes into the head grid, shared by getSortString, isSortable and getAlign. setHead must be
 * called before getHead or getColumnString is used.
 */
package com.nordetra.common.report;

import java.io.Serializable;
import java.util.List;

/**
 * 数据处理类
 * 可选实现方法：
 * void onInit()
 * void afterQueryRecordList(List<T> result,int currentPage,int recordsPerPage,String orderBy,boolean desc)
 * void beforQueryRecordList(int currentPage,int recordsPerPage,String orderBy,boolean desc)
 * void beforQueryRecordCount()
 * void afterQueryRecordCount(long reultCount)
 * 
 * 需要实现:
 * List<T> onQueryRecordList(int currentPage,int recordsPerPage,String orderBy,boolean desc)
 * long onQueryRecordCount()
 * 表头通过setHead设置
 */
public abstract class AbstractReportImpl<T> implements IReport<T>, Serializable {

    private String name = null;
    private String subTitle = null;
    private String description = null;

    private Object[][] head = null;
    private String[] column = null;
    private Integer[][] align = null;

    private String[][] sort = null;

    private String foot = null;

    private int recordPerPage = -1;
    private int page = -1;
    private int sortId = -1;
    private boolean sortDesc = false;

    /**
     * 在实例化类时由构造方法调用
     */
    protected void onInit() {
    	
    }
    
    /**
     * 在onQueryRecordCount前执行
     */
    protected void beforQueryRecordCount() {
    	
    }
    
    /**
     * 查询记录总数
     * 
     * @return
     */
    protected abstract long onQueryRecordCount();
    
    /**
     * onQueryRecordCount后执行
     * @param recordCount
     */
    protected void afterQueryRecordCount(long recordCount) {
    	
    }
 
    protected void beforQueryRecordList(int currentPage,int recordsPerPage,String orderBy,boolean desc) {
    	
    }
 
    protected abstract List<T> onQueryRecordList(int currentPage,int recordsPerPage,String orderBy,boolean desc);
    
    protected void afterQueryRecordList(List<T> ret,int currentPage,int recordsPerPage,String orderBy,boolean desc) {
    	
    }
    
    /**
     * onInit runs inside this constructor, before subclass field initializers and constructor
     * bodies, so it sees subclass fields at their default values.
     */
    public AbstractReportImpl() {
    	onInit();
    }
    
    /**
     * A sort or align table is kept only when its row count and first-row length match the head;
     * otherwise an error is logged and the earlier table stays. A null head changes nothing, not
     * even the sort or align tables.
     */
    protected void setHead(Object[][] head, String[][] sort, Integer[][] align) {
        if (head != null) {
            this.head = head;
            if (sort != null) {
                if (sort.length == head.length && sort[0].length == head[0].length)
                    this.sort = sort;
                else
                    log.error("Sorting string array length must be equals to head array length!");
            }
            if (align != null) {
                if (align.length == head.length && align[0].length == head[0].length)
                    this.align = align;
                else
                    log.error("Align string array length must be equals to head array length!");
            }
        }
    }

    protected void setFoot(String foot) {
        this.foot = foot;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * A flat id is row * columns + column, so in a 2-by-3 head id 4 maps to row 1, column 1.
     * Negative or too-large ids, or a missing sort table, give null, which isSortable reads as not
     * sortable.
     */
    protected String getSortString(int id) {
        if (sort == null)
            return null;
        if (id < 0 || id >= head.length * head[0].length)
            return null;

        int row = id / head[0].length;
        int column = id % head[0].length;
        return sort[row][column];
    }

    public String getName() {
        return name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public Object[][] getHead() {
        if (head == null) {
            throw new RuntimeException("Report head not set yet! please set the report head (call setHead).");
        }
        return head;
    }

    /**
     * A page of 0 or below is reset to 1 on the instance, and a page size of 0 or below throws.
     * Each hook call recomputes the page, size and sort string, so a hook that changes the page or
     * sort state changes what the next call receives.
     */
    public List<T> getData() {
    	if(getPage() <= 0) {
    		setPage(1);
    	}
    	
    	if(getRecordPerPage() <=0) {
    		throw new RuntimeException("Record per page not set or value invalid.");
    	}
    	
    	beforQueryRecordList(getPage(),getRecordPerPage(),getSortString(getSortId()),getSortDesc());
        List<T> ret = onQueryRecordList(getPage(),getRecordPerPage(),getSortString(getSortId()),getSortDesc());
        afterQueryRecordList(ret,getPage(),getRecordPerPage(),getSortString(getSortId()),getSortDesc());
        return ret;
    }

    public String getFooter() {
        return foot;
    }

    /**
     * The count is not cached: every call runs the count hooks and query again.
     */
    public long getRecordNum() {
    	beforQueryRecordCount();
        long ret = onQueryRecordCount();
        afterQueryRecordCount(ret);
        return ret;
    }

    public int getRecordPerPage() {
        return recordPerPage;
    }

    public void setRecordPerPage(int recordPerPage) {
        this.recordPerPage = recordPerPage;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isSortable(int sortId) {
        return getSortString(sortId) != null;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public boolean getSortDesc() {
        return sortDesc;
    }

    public void setSortDesc(boolean isSortDesc) {
        this.sortDesc = isSortDesc;
    }

    /**
     * Uses the same flat id as getSortString. Ids at or past the grid size, a missing align table
     * or a null entry give ALIGN_LEFT.
     */
    public int getAlign(int id) {
        if (align == null)
            return ALIGN_LEFT;
        if (id >= head.length * head[0].length)
            return ALIGN_LEFT;
        int row = id / head[0].length;
        int column = id % head[0].length;

        Integer ret = align[row][column];
        return ret == null ? ALIGN_LEFT : ret.intValue();
    }

    /**
     * Always returns the class name, so all instances of one class share a sid.
     */
    public String getSid() {
        return this.getClass().getName();
    }

    public void setColumnString(String[] column) {
        this.column = column;
    }

    /**
     * Builds labels from the head the same way AbstractReport.getColumnString does, unless
     * setColumnString supplied them. The built array is cached in the same field.
     */
    public String[] getColumnString() {
        if (column == null) {
            Object[][] hdr = getHead();
            column = new String[hdr[0].length];
            for (int i = 0; i < column.length; i++) {
                for (int j = hdr.length - 1; j >= 0; j--) {
                    if (hdr[j][i] != null) {
                        column[i] = hdr[j][i].toString();
                        if (!"".equals(column[i]))
                            break;
                    }
                }
                if (column[i] == null)
                    column[i] = "";
            }
        }
        return column;
    }
}
