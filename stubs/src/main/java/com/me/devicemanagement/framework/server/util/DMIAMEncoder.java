// Stand-in for the host framework's output encoder: escaping for HTML text and HTML attributes.
package com.me.devicemanagement.framework.server.util;

public class DMIAMEncoder {
    /** Escapes the characters that are markup in HTML text: & < > " '. */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Escapes every character except letters and digits (as &#xHH;), safe in any attribute value. */
    public static String encodeHTMLAttribute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            if (cp < 128 && Character.isLetterOrDigit(cp)) {
                out.appendCodePoint(cp);
            } else {
                out.append("&#x").append(Integer.toHexString(cp).toUpperCase()).append(';');
            }
        });
        return out.toString();
    }
}
