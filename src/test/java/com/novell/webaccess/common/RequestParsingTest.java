package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestParsingTest
{
    /** A GET request whose methods answer as the name/value pairs say (getHeader gives the Cookie header). */
    private static I18NServletRequest get(final Object... answers)
    {
        // An unlisted method answers null, and getMethod answers GET. An unlisted method with a
        // primitive result fails when the proxy unboxes null.
        I18NServletRequest req = new I18NServletRequest((HttpServletRequest)Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) ->
        {
            for (int i = 0; i < answers.length; i += 2)
                if (answers[i].equals(m.getName()))
                    return answers[i + 1];
            return m.getName().equals("getMethod") ? "GET" : null;
        }));
        req.setCharacterEncoding("UTF-8");
        return req;
    }

    @Test
    public void queryCookiesAndUrl()
    {
        // getHeader answers this string for any header name, so it stands in for the Cookie
        // header.
        I18NServletRequest req = get("getQueryString", "a&b=1&c", "getHeader", "k=x+y/z==; s=a b",
            "getScheme", "http", "getServerName", "h", "getServerPort", 8080, "getRequestURI", "/w/webacc");
        // a bare flag is a parameter with an empty value, as in the servlet container
        assertEquals("|1|", req.getParameter("a") + "|" + req.getParameter("b") + "|" + req.getParameter("c"));
        // a cookie value keeps its '+'
        assertEquals("x+y/z==|a b", req.getParameter("k") + "|" + req.getParameter("s"));
        assertEquals("http://h:8080/w/webacc", req.getRequestURL().toString());
    }

    @Test
    public void userAgentWithoutVersion()
    {
        // With no version after the name, both parts are 0 and the name is upper-cased.
        Browser b = new Browser("Mozilla");
        assertEquals("MOZILLA 0.0", b.getName() + " " + b.getMajorVersion() + "." + b.getMinorVersion());
    }
}
