package com.nordetra.common.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a head or cell value with HTML attributes, kept in insertion order. The modifier string
 * is the attribute text that replaces @MODIFIER@, e.g. ' align="left" rowspan="2"'.
 */
public class ReportCellModifier implements IReportCellModifier {
    private Object object;

    private Map<String, String> attributes = new LinkedHashMap<String, String>();

    public ReportCellModifier(Object object) {
        this.object = object;
    }

    public String getModifierString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        }
        return sb.toString();
    }

    public Map<String, String> getModifierAttribute() {
        return attributes;
    }

    public Object getObject() {
        return object;
    }

    public String toString() {
        return object == null ? null : object.toString();
    }
}
