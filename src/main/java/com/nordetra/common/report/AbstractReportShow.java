/*
 * Serves as the base for renderers that write a report through a template to an output stream. A
 * report is set by instance or by class name, which triggers onSetReport. The template comes from
 * a string, stream, URL, classpath resource or file, or falls back to getDefaultTemplateString.
 * The subclass's getOutputBytes(template) produces the bytes; write sends them to the stream and
 * getOutputString decodes them as UTF-8. The row-item classes let a renderer read cells from list,
 * map or bean rows alike.
 */
package com.nordetra.common.report;

import com.nordetra.common.report.Exception.InvalidReport;
import com.nordetra.common.report.Exception.NotFound;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class AbstractReportShow {
    protected String templateString = null;

    protected IReport report = null;

    /**
     * Supplied by the constructor and only written to; this class never closes it.
     */
    protected OutputStream os = null;

    protected static final Log log = IReport.log;

    public AbstractReportShow(OutputStream os) {
        this.os = os;
    }

    /**
     * Uses the stored template, or the default template when none is set, as getOutputBytes()
     * does. Writes nothing when no report is set or the output is empty. IO errors are printed,
     * not thrown.
     */
    public void write() {
        if (report == null) {
            return;
        }
        byte[] b = getOutputBytes();
        try {
            if (b == null || b.length < 1)
                return;
            os.write(b);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public abstract String getContentType();

    /**
     * get default template string
     * @return
     */
    public abstract String getDefaultTemplateString();

    /**
     * Decodes as UTF-8 whatever the template encoding was; any failure is logged and gives null.
     */
    public String getOutputString() {
        try {
            byte[] b = getOutputBytes();
            return b == null ? null : new String(b, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error("Failed generating output string using encoding :UTF-8");
        } catch (Exception ex) {
            log.error("Failed generating output string, exception : ", ex);
        }
        return null;
    }

    /**
     * get output bytes using template string
     *
     * @return
     */
    public byte[] getOutputBytes() {
        // Caches the default template in templateString, so getTemplateString returns it
        // afterwards and later changes to the default are not picked up.
        if (templateString == null) {
            templateString = getDefaultTemplateString();
        }
        return getOutputBytes(templateString);
    }

    /**
     * for special usage. get output bytes using passed over template string
     *
     * @param template
     * @return
     */
    public abstract byte[] getOutputBytes(String template);

    public void setTemplate(String templateStr) {
        templateString = templateStr;
    }

    /**
     * Always replaces the template, with null if loading fails, so the default template is used
     * again on the next getOutputBytes.
     */
    public void setTemplate(InputStream is, String encoding) {
        setTemplate(loadTemplateString(is, encoding));
    }

    /**
     * If the URL cannot be opened, the failure is logged and the current template is kept.
     */
    public void setTemplate(URL url, String encoding) {
        try {
            setTemplate(url.openStream(), encoding);
        } catch (Exception ex) {
            log.error("Failed set template from URL:" + url.toString());
        }
    }

    /**
     * getResourceAsStream gives null for a missing resource; loadTemplateString then logs the
     * error and returns null, which clears the template.
     */
    public void setTemplateFromResource(String resource, String encoding) {
        setTemplate(getClass().getResourceAsStream(resource), encoding);
    }

    public void setTemplateFromFile(String file, String encoding) {
        try {
            FileInputStream fis = new FileInputStream(file);
            setTemplate(fis, encoding);
        } catch (FileNotFoundException ex) {
            log.error("Failed set template from File, File " + file + " not found!");
        } catch (Exception ex) {
            log.error("Failed set template from File : " + file);
        }
    }

    public String getTemplateString() {
        return templateString;
    }

    /**
     * Reads the stream to its end, since available() may tell less than the whole template, and
     * closes it.
     */
    protected String loadTemplateString(InputStream is, String encoding) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) != -1;)
                bos.write(b, 0, n);
            // A null encoding falls back to UTF-8. On any failure the method logs and returns
            // null.
            return new String(bos.toByteArray(), encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException ex) {
            log.error("Failed loading template from stream，Invalid encoding : " + encoding + " , Error messages : " + ex.getMessage());
        } catch (Exception ex) {
            log.error("Failed loading template from stream. Error messages :" + ex.getMessage());
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Instantiates the class through its no-arg constructor. A missing class becomes NotFound, and
     * a class that cannot be instantiated or accessed becomes InvalidReport.
     */
    public void setReport(String className) throws NotFound, InvalidReport {
        try {
            this.setReport((IReport) Class.forName(className).newInstance());
        } catch (ClassNotFoundException e) {
            throw new NotFound(null, "can not find ABCReport component: " + className, e);
        } catch (InstantiationException e) {
            throw new InvalidReport(null, className + " is not a valid ABCReport component.", e);
        } catch (IllegalAccessException e) {
            throw new InvalidReport(null, className + " is not a valid ABCReport component.", e);
        }
    }

    /**
     * A null argument clears the report without calling onSetReport, after which write does
     * nothing.
     */
    public void setReport(IReport reportInstance) {
        report = reportInstance;
        if (report != null)
            onSetReport();
    }

    public abstract void onSetReport();

    /**
     * provide custom rendering of cell data,default behavoir : data.toString, empty string for null
     * @param columnId 列序号
     * @param columnName 列名
     * @param data 单元格数据
     * @return
     */
    protected String onRenderCell(int columnId, String columnName, Object data) {
        return data == null ? "" : data.toString();
    }

    /**
     * Reads one cell from a row of type T by column index or by column name; newRowItem picks the
     * implementation.
     */
    interface IRowItem<T> {
        public Object getCellData(T row, int colIdx, String colName);
    }

    class ListRowItem implements IRowItem<List> {
        public Object getCellData(List row, int columnId, String columnName) {
            // An index past the end of the row gives null instead of throwing.
            return columnId < row.size() ? row.get(columnId) : null;
        }
    }

    class MapRowItem implements IRowItem<Map> {
        public Object getCellData(Map row, int columnId, String columnName) {
            return row.get(columnName);
        }
    }

    /**
     * Calls the public no-arg getter named "get" plus the column name with its first letter
     * upper-cased, so "amount" calls getAmount(). Any failure gives null, including an empty name,
     * a missing getter or an exception thrown by the getter.
     */
    class PojoRowItem implements IRowItem {
        public Object getCellData(Object row, int columnId, String columnName) {
            try {
                StringBuffer mn = new StringBuffer("get").append(columnName);
                mn.setCharAt(3, Character.toUpperCase(mn.charAt(3)));
                return row.getClass().getMethod(mn.toString()).invoke(row);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * The item is chosen from the runtime type of one sample row, so every row passed to it is
     * expected to have that shape. List rows are read by position, Map rows by column name and
     * anything else by getter.
     */
    IRowItem newRowItem(Object obj) {
        if (obj instanceof List) {
            return new ListRowItem();
        } else if (obj instanceof Map) {
            return new MapRowItem();
        }
        return new PojoRowItem();
    }

    public IReport getReport() {
        return report;
    }
}
