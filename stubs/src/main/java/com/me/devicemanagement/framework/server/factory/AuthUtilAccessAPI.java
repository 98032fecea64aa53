// Stand-in for the host framework's sign-in service: who the signed-in administrator is.
package com.me.devicemanagement.framework.server.factory;

public interface AuthUtilAccessAPI {
    Long getLoginID();
    String getLoginName();
    Long getUserID();
}
