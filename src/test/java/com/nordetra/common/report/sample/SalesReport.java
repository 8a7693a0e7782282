/*
 * Fixture report whose count is always 30. Each query rebuilds the 30 rows, sorts them by the
 * named column and cuts out the requested page.
 */
package com.nordetra.common.report.sample;

import com.nordetra.common.report.AbstractExcelReportImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 30 in-memory rows {region, q1, q2} under a two-row head; region, q1 and q2 sort.
 */
public class SalesReport extends AbstractExcelReportImpl<List<Object>> {

    public SalesReport() {
        setName("Sales");
        setSubTitle("By region");
        setDescription("Quarterly sales");
        setFoot("Total 30 regions");
        // The second array gives the sort keys that onQueryRecordList matches against orderBy. A
        // null key marks a cell that has none.
        setHead(new Object[][] { { "Region", "Sales", null }, { "", "Q1", "Q2" } },
                new String[][] { { "region", null, null }, { null, "q1", "q2" } },
                new Integer[][] { { ALIGN_LEFT, ALIGN_RIGHT, ALIGN_RIGHT }, { null, null, null } });
    }

    protected long onQueryRecordCount() {
        return 30;
    }

    protected List<List<Object>> onQueryRecordList(int page, int recordsPerPage, String orderBy, boolean desc) {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (int i = 1; i <= 30; i++) {
            // Row i is ("Rii", i*10, 1000-i). For example, i=5 gives R05, 50, 995.
            rows.add(Arrays.<Object>asList(String.format("R%02d", i), i * 10, 1000 - i));
        }
        // An orderBy that is null or not in the list gives -1, and the rows stay in build order.
        final int col = Arrays.asList("region", "q1", "q2").indexOf(orderBy);
        if (col >= 0) {
            Comparator<List<Object>> c = new Comparator<List<Object>>() {
                @SuppressWarnings("unchecked")
                public int compare(List<Object> a, List<Object> b) {
                    return ((Comparable<Object>) a.get(col)).compareTo(b.get(col));
                }
            };
            Collections.sort(rows, desc ? Collections.reverseOrder(c) : c);
        }
        // A page size of zero or less returns every row.
        if (recordsPerPage <= 0) {
            return rows;
        }
        // Pages start at 1. Page 2 at 10 a page gives rows 10 to 19, and min cuts the last page
        // short. A page past the end makes from larger than the size, which subList rejects.
        int from = (page - 1) * recordsPerPage;
        return rows.subList(from, Math.min(rows.size(), from + recordsPerPage));
    }
}
