/*
 * Defines the contract between a report and its renderers: titles, a multi-row head with per-cell
 * alignment and flat sort ids, paged body data, a record count and an instance id.
 */
package com.nordetra.common.report;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface IReport<T> {

    /**
     * Shared logger, used by the report base classes, the renderer base and the class filter.
     */
    static final Log log = LogFactory.getLog("nordetra-common");

    /**
     * ROW_SPAN is null and COL_SPAN is the empty string, so getColumnString skips head cells
     * holding either when it picks column labels.
     */
    String ROW_SPAN = null;
    String COL_SPAN = "";

    /**
     * These have the same values as AbstractReport.LEFT, CENTER and RIGHT: 1, 2 and 3.
     */
    int ALIGN_LEFT = AbstractReport.LEFT;
    int ALIGN_CENTER = AbstractReport.CENTER;
    int ALIGN_RIGHT = AbstractReport.RIGHT;

    /**
     * 返回报表名称
     *
     * @return
     */
    String getName();

    /**
     * 返回子标题 ，主要用于显示报表简介
     *
     * @return
     */
    String getSubTitle();

    /**
     * 报表描述，主要用于显示报表描述信息
     *
     * @return
     */
    String getDescription();

    /**
     * 返回报表表头. 
     * 支持多行表头，当用getHead()方法返回二维数组时，表头按二维数组产生--即,
     * 第一行表头作为主表头，后续行则作为子表头
     *
     * @return
     */
    Object[][] getHead();
    String[] getColumnString();

    /**
     * 返回报表主体数据
     *
     * @return
     */
    List<T> getData();

    /**
     * 返回报表脚注内容
     *
     * @return
     */
    String getFooter();

    /**
     * 返回记录总数
     */
    long getRecordNum();

    int getRecordPerPage();

    void setRecordPerPage(int recordPerPage);

    int getPage();

    void setPage(int page);

    /**
     * 获取指定的Head列的对齐方式
     * 支持的对齐方式有: AbstractReport中的最前面定义的三种对齐方式，在
     * 本接口中也支持对应我方静态变量
     *
     * @param id 头部列ID
     * @return 返回对齐方式
     */
    int getAlign(int id);

    boolean isSortable(int sortId);

    int getSortId();

    void setSortId(int sortId);

    boolean getSortDesc();

    void setSortDesc(boolean isSortDesc);

    /**
     * 获取报表实例ID
     *
     * @return
     */
    String getSid();
}
