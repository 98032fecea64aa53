/*
 * Maps HTTP calls for listing, adding, changing, deleting, validating, scanning and naming
 * repositories onto one RepositoryService. Inputs are path IDs, optional query flags, the JSON
 * body as a raw Map and, for writes and per-user message state, the caller taken from the
 * request's security context. No method adds logic: each returns the service's Map or List
 * unchanged, and the JAX-RS runtime serializes it under the media type in @Produces. Where a PUT
 * and a GET share a path, the PUT sets work going (a scan, a validation, hiding a message) and the
 * GET reads the resulting state.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.core.RepositoryAPIPaths;
import com.me.osd.common.core.RepositoryMimeTypes;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * REST endpoints for the share, image and driver repositories under "osdeployer/repositories",
 * handed to RepositoryService. Literal segments such as image, autoDriver and msgStatus share one
 * level with {repositoryID}; JAX-RS matching prefers the literal segment.
 */
@Path(RepositoryAPIPaths.REPOSITORY_MODULE)
public class RepositoryController {

    /**
     * The controller's only state is this service, built when the controller instance is built.
     * The field is package-private, so code in the same package can replace it.
     */
    RepositoryService repositoryService = new RepositoryService();

    /**
     * The three name GETs take no input and differ only in path, media type and the service method
     * called; each returns the Map the service builds as a proposed name for a repository not yet
     * added.
     */
    @GET
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY_DEFAULT_NAME)
    @Produces(RepositoryMimeTypes.IMAGE_REPOSITORY_DEFAULT_NAME_JSON)
    public Map getNextImageRepositoryName(){
        return repositoryService.getNextImageRepositoryName();
    }

    @GET
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY_DEFAULT_NAME)
    @Produces(RepositoryMimeTypes.AUTO_DRIVER_REPOSITORY_DEFAULT_NAME_JSON)
    public Map getNextAutoDriverRepositoryName(){
        return repositoryService.getNextAutoDriverRepositoryName();
    }

    @GET
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME)
    @Produces(RepositoryMimeTypes.MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME_JSON)
    public Map getNextManualDriverRepositoryName(){
        return repositoryService.getNextManualDriverRepositoryName();
    }

    /**
     * driverID is bound from the path as a Long; JAX-RS answers 404 for a segment that does not
     * parse as a number, before the service is reached.
     */
    @GET
    @Path(RepositoryAPIPaths.DRIVER_ID)
    @Produces(RepositoryMimeTypes.DRIVER_DETAILS_JSON)
    public Map getDriverDetails(@PathParam("driverID") Long driverID){
        return repositoryService.getDriverDetails(driverID);
    }

    /**
     * The repository IDs to scan come in the body; isRescan asks for a full scan of each.
     */
    @PUT
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_SCAN)
    @Produces(RepositoryMimeTypes.DRIVER_REPO_SCAN_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORIES_MULTIPLE_ID_JSON)
    public Map scanDriverRepositories(@QueryParam("isRescan") Boolean isRescan, Map repositoriesMap){
        // The service takes the body first and the flag second, the reverse of this method's
        // parameters. An omitted isRescan arrives as null, not false, so the default is the
        // service's choice.
        return repositoryService.scanDriverRepositories(repositoriesMap, isRescan);
    }

    /**
     * Reads the progress of a scan set going by the PUT on the same path. It takes no repository
     * IDs, so it reports the service's scan state as a whole, not one repository's.
     */
    @GET
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_SCAN)
    @Produces(RepositoryMimeTypes.DRIVER_REPO_SCAN_STATUS)
    public Map getDriverRepositoryScanStatus(){
        return repositoryService.getDriverRepositoryScanStatus();
    }

    @GET
    @Path(RepositoryAPIPaths.MSG_STATUS)
    @Produces(RepositoryMimeTypes.REPOSITORY_MSG_STATUS)
    public Map getRepositoryMsgStatus(@Context ContainerRequestContext containerRequestContext){
        // getUserPrincipal returns null for a request with no authenticated caller, and the cast
        // passes that null on to the service. A principal of any type other than User throws
        // ClassCastException here, which surfaces as a server error; every user lookup in this
        // class behaves the same way.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.getRepositoryMsgStatus(user);
    }

    /**
     * Same path as the GET above. This PUT takes no body; only the caller matters, because the
     * message state it changes belongs to that user.
     */
    @PUT
    @Path(RepositoryAPIPaths.MSG_STATUS)
    @Produces(RepositoryMimeTypes.REPOSITORY_MSG_STATUS)
    public Map hideRepositoryMsg(@Context ContainerRequestContext containerRequestContext){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.hideRepositoryMsg(user);
    }

    @GET
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY_STATUS)
    @Produces(RepositoryMimeTypes.IMAGE_REPO_STATUS)
    public Map getImageRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID,
                                        @QueryParam("isCreateRepositoryStatus") Boolean isCreateRepositoryStatus){
        // Both query values are boxed, so an omitted remoteOfficeID or isCreateRepositoryStatus
        // reaches the service as null rather than 0 or false.
        return repositoryService.getImageRepositoryStatus(remoteOfficeID, isCreateRepositoryStatus);
    }

    @GET
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY_STATUS)
    @Produces(RepositoryMimeTypes.AUTO_DRIVER_REPO_CONFIGURED_STATUS)
    public Map getAutoDriverRepositoryStatus(){
        return repositoryService.getAutoDriverRepositoryStatus();
    }

    @GET
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_STATUS)
    @Produces(RepositoryMimeTypes.MANUAL_DRIVER_REPO_STATUS)
    public Map getManualDriverRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID){
        return repositoryService.getManualDriverRepositoryStatus(remoteOfficeID);
    }

    /**
     * repositoryID names the auto-driver repository to make current, and the caller goes with it.
     */
    @PUT
    @Path(RepositoryAPIPaths.CONFIGURE_AUTO_DRIVER_REPOSITORY)
    @Produces(RepositoryMimeTypes.AUTO_DRIVER_REPO_CONFIGURED_STATUS)
    public Map configureCurrentAutoDriverRepo(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.configureCurrentAutoDriverRepo(repositoryID, user);
    }

    /**
     * A GET on a segment that matches no literal path ends here. A segment such as "abc" then
     * fails Long conversion and yields 404.
     */
    @GET
    @Path(RepositoryAPIPaths.REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map getRepositoryDetails(@PathParam("repositoryID") Long repositoryID){
        return repositoryService.getRepositoryDetails(repositoryID);
    }

    /**
     * Returns a JSON array, unlike the single-repository GETs. An omitted remoteOfficeID is passed
     * on as null.
     */
    @GET
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORIES_JSON)
    public List<Map> getImageRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID){
        return repositoryService.getImageRepositories(remoteOfficeID);
    }

    @GET
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORIES_JSON)
    public List<Map> getAutoDriverRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID){
        return repositoryService.getAutoDriverRepositories(remoteOfficeID);
    }

    /**
     * Without resourceID the server checks the share itself (remote office 1 only); with it, the
     * reply of the agent asked by the PUT below is collected.
     */
    @GET
    @Path(RepositoryAPIPaths.VALIDATE_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_VALIDATION_STATUS)
    public Map validateRepository(@PathParam("repositoryID") Long repositoryID,@QueryParam("resourceID") Long resourceID){
        return repositoryService.validateRepository(repositoryID, resourceID);
    }

    @PUT
    @Path(RepositoryAPIPaths.VALIDATE_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_VALIDATION_STATUS)
    public Map sendRepositoryValidationRequest(@PathParam("repositoryID") Long repositoryID,@QueryParam("resourceID") Long resourceID){
        return repositoryService.sendRepositoryValidationRequest(repositoryID, resourceID);
    }

    /**
     * POST to a type's collection path creates a repository of that type. The body Map is the JSON
     * object as the entity provider read it; this method checks nothing and passes it on with the
     * caller.
     */
    @POST
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_ADDED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map addImageRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.addImageRepository(repositoryMap, user);
    }

    @POST
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_ADDED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map addManualDriverRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.addManualDriverRepository(repositoryMap, user);
    }

    @POST
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_ADDED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map addAutoDriverRepository(@Context ContainerRequestContext containerRequestContext,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.addAutoDriverRepository(repositoryMap, user);
    }

    /**
     * Changes use the type-specific {repositoryID} path. Whether the ID belongs to a repository of
     * that type is decided by the service, not by this routing.
     */
    @PUT
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_MODIFIED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map modifyImageRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyImageRepository(repositoryID, repositoryMap, user);
    }

    @PUT
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_MODIFIED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map modifyManualDriverRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyManualDriverRepository(repositoryID, repositoryMap, user);
    }

    @PUT
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_MODIFIED_STATUS)
    @Consumes(RepositoryMimeTypes.REPOSITORY_DETAILS_JSON)
    public Map modifyAutoDriverRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyAutoDriverRepository(repositoryID, repositoryMap, user);
    }

    /**
     * The image and manual-driver deletes take no body; only the path ID and the caller reach the
     * service.
     */
    @DELETE
    @Path(RepositoryAPIPaths.IMAGE_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_DELETED_STATUS)
    public Map deleteImageRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteImageRepository(repositoryID, user);
    }

    @DELETE
    @Path(RepositoryAPIPaths.MANUAL_DRIVER_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_DELETED_STATUS)
    public Map deleteManualDriverRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteManualDriverRepository(repositoryID, user);
    }

    /**
     * Unlike the other deletes, this one takes a body: migrateDrivers, and the repositoryID to
     * migrate from when it is true.
     */
    @DELETE
    @Path(RepositoryAPIPaths.AUTO_DRIVER_REPOSITORY_ID)
    @Produces(RepositoryMimeTypes.REPOSITORY_DELETED_STATUS)
    @Consumes(RepositoryMimeTypes.AUTO_REPOSITORY_DELETE_JSON)
    public Map deleteAutoDriverRepository(@Context ContainerRequestContext containerRequestContext,@PathParam("repositoryID") Long repositoryID,Map repositoryMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteAutoDriverRepository(repositoryID, repositoryMap, user);
    }

    /**
     * Returns a Map for one repository's images, where the collection GETs return a List.
     */
    @GET
    @Path(RepositoryAPIPaths.IMAGES_IN_REPOSITORY)
    @Produces(RepositoryMimeTypes.REPOSITORY_IMAGES_JSON)
    public Map getImagesInRepository(@PathParam("repositoryID") Long repositoryID){
        return repositoryService.getImagesInRepository(repositoryID);
    }

    @GET
    @Path(RepositoryAPIPaths.CREATE_SHARE_LOCATION)
    @Produces(RepositoryMimeTypes.CREATE_SHARE_LOCATION_DETAILS)
    public Map getCreateShareLocation(){
        // Takes no input and returns the service's details for creating a share location.
        return repositoryService.getCreateShareLocation();
    }

    @POST
    @Path(RepositoryAPIPaths.CREATE_SHARE_IN_SERVER)
    @Produces(RepositoryMimeTypes.CREATE_SHARE_IN_SERVER_INFO)
    @Consumes(RepositoryMimeTypes.CREATE_SHARE_IN_SERVER_DETAILS)
    public Map createShareInServer(@Context ContainerRequestContext containerRequestContext,Map createShareMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Here the service takes the user first and the body second, unlike the add and modify
        // calls above.
        return repositoryService.createShareInServer(user, createShareMap);
    }
}
