<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.*" %><%!
    /* The module's one view: every forward shows the request and session attributes the action set. */
    private static String esc(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String render(Object value) {
        if (value != null && value.getClass().isArray() && !(value instanceof char[])) {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            value = items;
        }
        StringBuilder html = new StringBuilder();
        if (value instanceof Map) {
            html.append("<ul>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                html.append("<li>").append(esc(entry.getKey())).append(": ").append(render(entry.getValue())).append("</li>");
            }
            html.append("</ul>");
        } else if (value instanceof Iterable) {
            html.append("<ul>");
            for (Object item : (Iterable<?>) value) {
                html.append("<li>").append(render(item)).append("</li>");
            }
            html.append("</ul>");
        } else {
            html.append(esc(value instanceof char[] ? new String((char[]) value) : value));
        }
        return html.toString();
    }

    private static boolean shown(String name) {
        return !name.startsWith("javax.") && !name.startsWith("org.apache.") && !name.startsWith("org.eclipse.");
    }
%><!DOCTYPE html>
<html><head><title>OS deployment</title></head><body>
<h2>Request attributes</h2>
<ul id="request"><%
    for (String name : new TreeSet<String>(Collections.list(request.getAttributeNames()))) {
        if (shown(name)) {
            out.print("<li>" + esc(name) + ": " + render(request.getAttribute(name)) + "</li>");
        }
    }
%></ul>
<h2>Session attributes</h2>
<ul id="session"><%
    HttpSession osdSession = request.getSession(false);
    if (osdSession != null) {
        for (String name : new TreeSet<String>(Collections.list(osdSession.getAttributeNames()))) {
            if (shown(name)) {
                out.print("<li>" + esc(name) + ": " + render(osdSession.getAttribute(name)) + "</li>");
            }
        }
    }
%></ul>
</body></html>
