/*
 * Report over the Report_Sales table: getData passes a fixed SELECT plus a filter suffix to the
 * inherited getData, and the sort id maps to a column name.
 */
package com.nordetra.common.report.sample;

import com.nordetra.common.report.AbstractReport;

import java.util.List;

/**
 * Rows of the table Report_Sales(region, amount) through DBAccess.
 */
public class SqlSalesReport extends AbstractReport {
    /**
     * Appended to the statement as given, so a non-empty value must begin with a space. An empty
     * value reads the whole table.
     */
    private String where = "";

    public void setWhere(String where) {
        this.where = where;
    }

    public String[][] getHead() {
        return new String[][] { { "Region", "Amount" } };
    }

    public String getName() {
        return "SQL sales";
    }

    public List<List<Object>> getData() {
        return getData("SELECT region, amount FROM Report_Sales" + where);
    }

    /**
     * Column 1 (amount) is read as Integer, and every other column as String.
     */
    protected Class getDataType(int i) {
        return i == 1 ? Integer.class : String.class;
    }

    public boolean isSortable(int sortId) {
        return getSortString(sortId) != null;
    }

    /**
     * Id 1 sorts by amount and id 0 by region. Any other id gives null, which isSortable reports
     * as not sortable.
     */
    protected String getSortString(int sortId) {
        return sortId == 1 ? "amount" : sortId == 0 ? "region" : null;
    }
}
