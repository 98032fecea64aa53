// Stand-in for the host framework's REST sign-in. Sign-in is not rebuilt: every request runs as the
// signed-in administrator of the login tables (ApiFactoryProvider.getAuthUtilAccessAPI()), whose
// User becomes the principal of the request's SecurityContext; roles are that login's roles. The
// header X-Customer, when present, is copied to the request property X-Customer. Without an
// administrator in the login tables the request is refused (401).
package com.me.ems.framework.uac.api.v1.filter;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import java.security.Principal;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
public class SignedInUserFilter implements ContainerRequestFilter {
    private static final String CUSTOMER = "X-Customer";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        AuthUtilAccessAPI auth = ApiFactoryProvider.getAuthUtilAccessAPI();
        Long loginID = auth.getLoginID();
        if (loginID == null) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }
        User user = new User(loginID, auth.getUserID(), auth.getLoginName());
        boolean secure = "https".equalsIgnoreCase(requestContext.getUriInfo().getRequestUri().getScheme());
        requestContext.setSecurityContext(new SecurityContext() {
            public Principal getUserPrincipal() { return user; }
            public boolean isUserInRole(String role) { return DMUserHandler.isUserInRole(loginID, role); }
            public boolean isSecure() { return secure; }
            public String getAuthenticationScheme() { return null; }
        });
        String customer = requestContext.getHeaderString(CUSTOMER);
        if (customer != null) {
            requestContext.setProperty(CUSTOMER, customer);
        }
    }
}
