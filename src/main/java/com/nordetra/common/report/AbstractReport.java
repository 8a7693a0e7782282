/*
 * Builds a report directly from an SQL string run through DBAccess. getData(sql) first runs a
 * COUNT(1) query derived from the statement and stores the total. It then reruns the statement
 * with the ORDER BY and LIMIT from translateSQL and turns each row into a list with one cell per
 * column of the first head row. Sorting, cell types, conversion and alignment come from
 * overridable hooks. Paging state lives in page and recordPerPage, and getColumnString caches
 * labels taken from the head.
 */
package com.nordetra.common.report;

import com.nordetra.common.dbaccess.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class AbstractReport implements IReport{

    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int RIGHT = 3;

    /**
     * 表头内容，可以是html标签，这样本类只能用于拼装输出html页面，不推荐使用
     */
    protected String[][] head = null;

    /**
     * -1 marks each paging and sort field as unset; recordNum changes only through doCalculation.
     */
    protected int recordNum = -1;
    protected int recordPerPage = -1;
    protected int page = -1;
    protected int sortId = -1;
    protected boolean sortDesc = false;

    protected String sid = null;

    protected Hashtable<String, Object> param = new Hashtable<String, Object>();

    protected String[] column = null;

    public int getPage() {
        return page;
    }

    public boolean getSortDesc() {
        return sortDesc;
    }

    public void setSortDesc(boolean isSortDesc) {
        this.sortDesc = isSortDesc;
    }

    /**
     * While sortId is -1, the default id is fetched and sortDesc is reset to the default. If the
     * default id is also -1, this repeats on every call and each call resets sortDesc again,
     * replacing any value set by setSortDesc.
     */
    public int getSortId() {
        if (this.sortId == -1) {
            this.sortId = getDefaultSortId();
            setSortDesc(getDefaultSortDesc());
        }
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public abstract List<List<Object>> getData();

    public String getDescription() {
        return "no description";
    }

    public String getFooter() {
        return null;
    }

    public abstract String[][] getHead();

    public abstract String getName();

    public String getSubTitle() {
        return null;
    }

    public void setParameter(String name, Object value) {
        param.put(name, value);
    }

    public long getRecordNum() {
        return recordNum;
    }

    public int getRecordPerPage() {
        return recordPerPage;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRecordPerPage(int recordPerPage) {
        this.recordPerPage = recordPerPage;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid == null ? this.getClass().getName() : sid;
    }

    protected Object getParameter(String key) {
        return param.get(key);
    }

    protected String translateSQL(String sql) {
        // The offset is recordPerPage times (page - 1), and page 0 or below is read as the first
        // page: 20 per page on page 3 gives " LIMIT 40,20". With recordPerPage at 0 or below, no
        // LIMIT is added.
        long limitl = recordPerPage <= 0 ? -1 : recordPerPage * (page <= 0 ? 0 : page - 1); // 偏移次数
        String sortstr = null;
        // If getSortString throws, only the ORDER BY clause is dropped; the query still runs.
        try {
            sortstr = getSortString(getSortId());
        } catch (Exception ex) {
            sortstr = null;
        }
        if (sortstr != null && !"".equals(sortstr)) {
            sql = sql + " ORDER BY " + sortstr + (this.getSortDesc() ? " DESC" : "");
        }
        return limitl == -1 || getRecordPerPage() == -1 ? sql : sql + " LIMIT " + limitl + "," + getRecordPerPage();
    }

    protected void doCalculation(int totalRecordNum) {
        this.recordNum = totalRecordNum;
    }

    /**
     * Returns null when the count finds no rows or reading the result set fails.
     */
    protected List<List<Object>> getData(String sql) {
        int totrec = getTotalRecordNum(sql);

        if (totrec <= 0) {
            return null;
        }
        doCalculation(totrec);
        List<List<Object>> v = new Vector<List<Object>>();

        //return record array
        DBAccess dba = new DBAccess();
        dba.open();
        ResultSet rs = dba.query(translateSQL(sql));
        try {
            while (rs != null && rs.next()) {
                Vector<Object> tmp = new Vector<Object>();
                // Adds one cell per column of the first head row, read from JDBC column i + 1 in
                // order. If that column is missing, the SQLException is logged in getRsData and
                // the cell becomes whatever convertData makes of null.
                for (int i = 0; i < getHead()[0].length; i++) {
                    tmp.add(getRsData(rs, i));
                }
                v.add(tmp);
            }
        } catch (SQLException e) {
            log.error("getData(sql) failed. no avaliable data", e);
            // a partial list would pass for the whole data
            return null;
        } finally {
            dba.close();
        }
        return v;
    }

    /**
     * Rewrites the statement as a count query: "SELECT a, b FROM t WHERE x ORDER BY a" becomes
     * "SELECT  COUNT(1)  FROM t WHERE x ". The original case is kept, and ORDER BY is dropped only
     * when it comes after FROM. Returns -1 when the query yields no row or fails.
     */
    protected int getTotalRecordNum(String sql) {
        int ret = -1;
        String lws = sql.toLowerCase();
        int sps = lws.indexOf("select ") + 7;
        int fps = lws.indexOf(" from ", sps);
        int pox = lws.indexOf("order by");
        lws = sql.substring(0, sps) + " COUNT(1) " + (pox > fps ? sql.substring(fps, pox) : sql.substring(fps));

        DBAccess dba = new DBAccess();
        dba.open();
        ResultSet rs = dba.query(lws);
        try {
            if (rs != null && rs.next()) {
                ret = rs.getInt(1);
                rs.close();
            }
        } catch (Exception ex) {
            log.error("getTotalRecordNum(sql) failed. no avaliable data", ex);
            return ret;
        } finally {
            dba.close();
        }
        return ret;
    }

    /**
     * Integer and Float columns are read with getInt and getFloat, so SQL NULL becomes 0; any
     * other type is read as a string. On SQLException the cell is null, but convertData still runs
     * on it.
     */
    protected Object getRsData(ResultSet rs, int i) {
        Class c = getDataType(i);
        Object data = null;
        try {
            if (c == Integer.class) {
                data = new Integer(rs.getInt(i + 1));
            } else if (c == Float.class) {
                data = new Float(rs.getFloat(i + 1));
            } else {
                data = rs.getString(i + 1);
            }
        } catch (SQLException ex) {
            log.error("getRsData(rs,i) failed. data translation failed. ", ex);
        }
        return convertData(data, i);
    }

    protected Class getDataType(int i) {
        return String.class;
    }

    public int getAlign(int i) {
        return AbstractReport.LEFT;
    }

    protected Object convertData(Object v, int i) {
        return v;
    }

    protected String getSortString(int sortId) {
        return null;
    }

    protected int getDefaultSortId() {
        return -1;
    }

    protected boolean getDefaultSortDesc() {
        return false;
    }

    /**
     * For each column, scans the head rows from the last one up and keeps the lowest non-empty
     * label: head {{"Name","Sales"},{null,"Q1"}} gives {"Name","Q1"}. A column with only null or
     * empty cells gets "". The result is cached and never rebuilt, even if the head changes.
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
                if (column[i] == null) column[i] = "";
            }
        }
        return column;
    }
}
