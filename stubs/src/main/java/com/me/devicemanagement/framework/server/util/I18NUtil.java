// Stand-in for the host framework's message helpers. Message strings that carry their arguments
// have the form "key@@@arg1@@@arg2".
package com.me.devicemanagement.framework.server.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class I18NUtil {
    private static final String SEPARATOR = "@@@";

    /**
     * The English text of remarks: a message key of the bundle is resolved with the arguments (an
     * Object[], a "@@@"-joined string or one value); any other text is returned as it is.
     */
    public static String transformRemarksInEnglish(String remarks, Object args) throws SyMException {
        if (remarks == null || I18N.getMsg(remarks).equals(remarks)) {
            return remarks;
        }
        if (args == null) {
            return I18N.getMsg(remarks);
        }
        return I18N.getMsg(remarks, args instanceof String ? ((String) args).split(SEPARATOR, -1) : args);
    }

    /** {message key, arguments}: the text before the first "@@@" and the rest ("" when none). */
    public static String[] parseI18NString(String i18nString) {
        String text = i18nString == null ? "" : i18nString;
        int at = text.indexOf(SEPARATOR);
        return at < 0 ? new String[]{text, ""} : new String[]{text.substring(0, at), text.substring(at + SEPARATOR.length())};
    }
}
