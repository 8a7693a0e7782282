/*
 * A servlet filter that runs the rest of the chain inside the Hibernate unit of work held by
 * BaseHibernateUtil. When the chain returns normally it commits, and when the chain throws it
 * rolls back and rethrows the caught throwable. The session is closed on both paths.
 */
package com.nordetra.common.webframe;

import com.nordetra.common.BaseHibernateUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * JSA3 Hibernate使用打开的Session，在Action中提交事务，有些Action不用Hibernate，所以
 * 需要对之前所有打开Session的事务统一提交(避免抖死事务)和关闭。 本类的的作用就在这里。
 *
 */
public class HibernateSessionCloser implements Filter {

    /**
     * 关闭Hibernate的Session。
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // Any Throwable from later filters or the servlet, errors included, triggers the
            // rollback below.
            chain.doFilter(request, response);
        } catch (Throwable e) {
            try {
                BaseHibernateUtil.rollbackTransaction();
            } catch (Exception e1) {
                System.err.println("BaseHibernateUtil:doFilter() : Error BaseHibernateUtil.rollbackTransaction(), details:");
                e1.printStackTrace(System.err);
                // A second rollback is tried after the first one fails. If it also throws, that
                // exception replaces the original one, but the finally block still closes the
                // session.
                BaseHibernateUtil.rollbackTransaction();
            } finally {
                BaseHibernateUtil.closeSession();
            }
            throw e;
        }
        try {
            // Runs only when the chain finished without throwing. A failed commit is logged and
            // rolled back, not passed to the caller.
            BaseHibernateUtil.commitTransaction();
        } catch (Exception e) {
            System.err.println("BaseHibernateUtil:doFilter() : Error BaseHibernateUtil.commitTransaction(), details:");
            e.printStackTrace(System.err);
            BaseHibernateUtil.rollbackTransaction();
        } finally {
            BaseHibernateUtil.closeSession();
        }
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) {
    }
}
