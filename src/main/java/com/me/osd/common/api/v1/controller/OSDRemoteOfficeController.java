/*
 * Handles remote-office endpoints under osdeployer/remoteoffices: listing and details, downloading
 * the distribution-server component, image replication, image listings by status, and publishing
 * PXE media. Most methods pass path and query values straight to one shared
 * OSDRemoteOfficeService. The download endpoint also turns the X-Customer request property into a
 * customer ID, and replication initiation adds the user from the security context.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("osdeployer/remoteoffices")
public class OSDRemoteOfficeController {

    /**
     * The service is instantiated once per controller object, and every endpoint in this class
     * calls it.
     */
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();

    /**
     * fields and excludeReplicatedImages both arrive as raw strings, or as null when omitted, and
     * the service interprets them.
     */
    @GET
    @Path("")
    @Produces("application/remoteOffices.v1+json")
    public List<Map> getRemoteOffices(@QueryParam("fields") String fields,
                                      @QueryParam("excludeReplicatedImages") String excludeReplicatedImages) {
        return remoteOfficeService.getRemoteOfficeList(fields,excludeReplicatedImages);
    }

    @GET
    @Path("{remoteOfficeID}/downloadComponent")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @CustomerSegmented
    public Response downloadDS(@Context ContainerRequestContext containerRequestContext,
        @PathParam("remoteOfficeID") Long remoteOfficeID,
        @QueryParam("downloadToken") String downloadToken, @Context HttpServletRequest servletRequest) {
        // Reads X-Customer as a property of the request context, which must have been set earlier
        // in request processing. If nothing set it, the value here is null.
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        // The customer ID is derived like this: "42" gives 42L, while "all", "ALL" or a missing
        // value give null. Any other non-numeric text, such as "abc", makes Long.parseLong throw
        // NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return remoteOfficeService.downloadDSComponent(remoteOfficeID, downloadToken,servletRequest,customerID);
    }

    /**
     * The PUT and the GET at images/replicate share one path and are told apart by HTTP method.
     * The PUT reads a JSON body into imageReplicationMap and passes the authenticated User along
     * with it.
     */
    @PUT
    @Path("{remoteOfficeID}/images/replicate")
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    @Consumes("application/initiateImageReplicationDetails.v1+json")
    public Map initiateImageReplication(@Context ContainerRequestContext containerRequestContext,
                                        @PathParam("remoteOfficeID") Long remoteOfficeID,
                                        Map imageReplicationMap) {
        // This cast relies on the principal being a User. A null principal reaches the service as
        // null.
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        return remoteOfficeService.initiateImageReplication(remoteOfficeID, imageReplicationMap,user);
    }

    /**
     * replicationStatus is an optional Integer and is null when absent. The same holds for
     * imageStatus in getCreatedImages.
     */
    @GET
    @Path("{remoteOfficeID}/images/replicate")
    @Produces("application/imageReplicationDetails.v1+json")
    public List getReplicatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID,
                                    @QueryParam("replicationStatus") Integer replicationStatus) {
        return remoteOfficeService.getReplicatedImages(remoteOfficeID, replicationStatus);
    }

    @GET
    @Path("{remoteOfficeID}/images/create")
    @Produces("application/images.v1+json")
    public List getCreatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID,
                                 @QueryParam("imageStatus") Integer imageStatus) {
        return remoteOfficeService.getCreatedImages(remoteOfficeID, imageStatus);
    }

    @GET
    @Path("{remoteOfficeID}/images/nonReplicate")
    @Produces("application/images.v1+json")
    public List getNonReplicatedImages(@PathParam("remoteOfficeID") Long remoteOfficeID) {
        return remoteOfficeService.getNonReplicatedImages(remoteOfficeID);
    }

    /**
     * This template matches only a single segment after remoteoffices. Deeper paths such as
     * {remoteOfficeID}/pxeMedia go to their own methods.
     */
    @GET
    @Path("{remoteOfficeID}")
    @Produces("application/remoteOfficeDetails.v1+json")
    public Map getRemoteOfficeDetails(@PathParam("remoteOfficeID") Long remoteOfficeID,
                                      @QueryParam("fields") String fields) {
        return remoteOfficeService.getRemoteOfficeDetails(remoteOfficeID,fields);
    }

    /**
     * This PUT takes no request body. The remote office ID from the path is its only input.
     */
    @PUT
    @Path("{remoteOfficeID}/pxeMedia")
    @Produces("application/remoteOfficePXEPublishStatus.v1+json")
    public Map publishPXEMedia(@PathParam("remoteOfficeID") Long remoteOfficeID) {
        return remoteOfficeService.publishPXEMedia(remoteOfficeID);
    }
}
