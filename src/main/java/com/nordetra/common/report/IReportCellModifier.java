/*
 * Wraps an object together with a modifier string and string attributes.
 */
package com.nordetra.common.report;

import java.util.Map;

public interface IReportCellModifier {
    public String getModifierString();
    public Map<String,String> getModifierAttribute();
    public Object getObject();
}
