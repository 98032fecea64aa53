// Stand-in for the host framework's web-client helpers: the signed-in user's name and byte sizes
// for display.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {
    private static final double MB = 1024d * 1024d;
    private static final double GB = MB * 1024d;

    /** The request's principal when the container signed one in, else the signed-in administrator. */
    public static String getCurrentlyLoggedInUserName(HttpServletRequest request) {
        if (request != null && request.getUserPrincipal() != null) {
            return request.getUserPrincipal().getName();
        }
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
    }

    /** "1.50 GB" from one GB up, else "12.25 MB". */
    public static String convertBytesToGBorMB(Long bytes) {
        long size = bytes == null ? 0L : bytes;
        if (size >= GB) {
            return String.format(Locale.ROOT, "%.2f GB", size / GB);
        }
        return String.format(Locale.ROOT, "%.2f MB", size / MB);
    }
}
