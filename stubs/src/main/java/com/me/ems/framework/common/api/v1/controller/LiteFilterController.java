// Stand-in for the host framework's REST list-filter resource: GET filters/<module>/<filterName>
// answers the LiteFilter that the module's registered LiteFilterFetchValue gives for that filter
// (the signed-in user and the query parameters passed on); 404 when the module registered none.
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Path("filters")
public class LiteFilterController {
    private static final Map<String, LiteFilterFetchValue> FETCHERS = new ConcurrentHashMap<>();

    /** The list-filter source of a module (replaces an earlier one of the module). */
    public static void addLiteFilterFetchValue(String module, LiteFilterFetchValue fetchValue) {
        FETCHERS.put(module, fetchValue);
    }

    @GET
    @Path("{module}/{filterName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilter(@PathParam("module") String module, @PathParam("filterName") String filterName,
                              @Context UriInfo uriInfo, @Context SecurityContext securityContext) {
        LiteFilterFetchValue fetchValue = FETCHERS.get(module);
        if (fetchValue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(fetchValue.fetchValuesForFilter(filterName, (User) securityContext.getUserPrincipal(), uriInfo.getQueryParameters())).build();
    }
}
