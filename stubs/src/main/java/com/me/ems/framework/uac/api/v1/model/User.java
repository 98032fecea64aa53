// Stand-in for the host framework's REST user: the principal of a request, with the login and user
// ids of the signed-in user.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

public class User implements Principal {
    private final Long loginID;
    private final Long userID;
    private final String name;

    public User(Long loginID, Long userID, String name) {
        this.loginID = loginID;
        this.userID = userID;
        this.name = name;
    }

    /** The login name. */
    public String getName() { return name; }
    public Long getUserID() { return userID; }
    public Long getLoginID() { return loginID; }
}
