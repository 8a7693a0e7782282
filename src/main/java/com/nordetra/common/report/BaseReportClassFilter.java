/*
 * Accepts a file only if its name contains ".class" after the first character and the name before
 * that suffix, prefixed with packageName, can be loaded, instantiated through a no-arg
 * constructor, cast to IReport and asked getName without throwing. For example,
 * "SalesReport.class" is tried as packageName + ".SalesReport". Any failure is trace-logged and
 * the file is rejected.
 */
package com.nordetra.common.report;

import java.io.File;
import java.io.FileFilter;

class BaseReportClassFilter implements FileFilter {
    String packageName = null;

    public BaseReportClassFilter(String packageName) {
        this.packageName = packageName;
    }

    public boolean accept(File pathname) {
        String fname = pathname.getName();
        int pos = fname.lastIndexOf(".class");
        if (pos > 0) {
            try {
                IReport br = (IReport) Class.forName(packageName + "." + fname.substring(0, pos)).newInstance();
                br.getName();
                return true;
            } catch (Exception e) {
                IReport.log.trace("file ignored for reson : " + e.getMessage() + " [" + pathname.getPath() + "]", e);
                return false;
            }
        } else {
            return false;
        }
    }
}
