/*
 * Builds an HttpServletRequest as a dynamic proxy whose handler answers from a map of parameters
 * filled by create. Only the parameter, URI, context path, locale and session methods are
 * answered, and every other call returns null. The session it hands out is another proxy on this
 * same handler, so session calls go through the same dispatch.
 */
package com.nordetra.common.report.sample;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request with the given parameters, for rendering reports outside a container.
 */
public class FakeRequest implements InvocationHandler {
    /**
     * Keeps insertion order, so getParameterNames lists names in the order they were given.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * Arguments alternate name, value. An odd count throws at keyValues[i + 1], and a repeated
     * name keeps its last value.
     */
    public static HttpServletRequest create(String... keyValues) {
        FakeRequest r = new FakeRequest();
        for (int i = 0; i < keyValues.length; i += 2) {
            r.params.put(keyValues[i], keyValues[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(FakeRequest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, r);
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        String n = m.getName();
        if (n.equals("getParameter")) {
            return params.get(args[0]);
        } else if (n.equals("getParameterNames")) {
            return Collections.enumeration(params.keySet());
        } else if (n.equals("getRequestURI")) {
            return "/report";
        } else if (n.equals("getContextPath")) {
            return "";
        } else if (n.equals("getLocale")) {
            return Locale.US;
        } else if (n.equals("getSession")) {
            return Proxy.newProxyInstance(FakeRequest.class.getClassLoader(), new Class[] { HttpSession.class },
                    this);
        }
        return null;
    }
}
