/*
 * Exposes the osdeployer/computersettings REST resource by turning each HTTP call into one call on
 * a ComputerSettingsService field and returning its result as a vendor JSON body. Write operations
 * read the caller as User from the request's security context and hand it on. Modify and delete
 * each come in two forms: a path ID for one record, or an ID-less path whose JSON body map goes to
 * an overload of the same service method. CSV import takes a multipart upload, passes the stored
 * file to the service and maps the service's answer to an HTTP status.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("osdeployer/computersettings")
public class ComputerSettingsController {

    ComputerSettingsService computerSettingsService = new ComputerSettingsService();

    
    @GET
    @Path("status")
    @Produces("application/computerSettingsStatus.v1+json")
    public Hashtable isComputerSettingsConfigured(){
        return computerSettingsService.isComputerSettingsConfigured();
    }


    @POST
    @Path("")
    @Produces("application/computerSettingsAddedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    public Hashtable addComputerSettings(@Context ContainerRequestContext containerRequestContext,Map computerSettingsMap){
        // The principal is cast to User, so any other Principal type in the security context
        // raises ClassCastException before the service is reached.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.addComputerSettings(computerSettingsMap,user);
    }

    /**
     * With an ID in the path, the ID travels as its own Long argument and is not put into the body
     * map, unlike the modify handler for applications.
     */
    @PUT
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsModifiedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    public Hashtable modifyComputerSettings(@Context ContainerRequestContext containerRequestContext,@PathParam("computerSettingsID") Long computerSettingsID,Map computerSettingsMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();        
        return computerSettingsService.modifyComputerSettings(computerSettingsID,computerSettingsMap,user);
    }   

    @DELETE
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsDeletedStatus.v1+json")
    public Map deleteComputerSettings(@Context ContainerRequestContext containerRequestContext,@PathParam("computerSettingsID") Long computerSettingsID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();   
        return computerSettingsService.deleteComputerSettings(computerSettingsID,user);
    }   

    @GET
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsDetails.v1+json")
    public Map getComputerSettingsDetails(@PathParam("computerSettingsID") Long computerSettingsID){
        return computerSettingsService.getComputerSettingsDetails(computerSettingsID);
    }   

    /**
     * This uses the same media types as the single modify, but with no ID in the path the whole
     * body map goes to the Map overload of modifyComputerSettings.
     */
    @PUT
    @Path("")
    @Produces("application/computerSettingsModifiedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    public Hashtable modifyMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext,Map computerSettingsMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();        
        return computerSettingsService.modifyComputerSettings(computerSettingsMap,user);
    }   

    /**
     * Deleting without a path ID reads a body in the computerSettingsIDs media type and hands that
     * map to the Map overload of deleteComputerSettings.
     */
    @DELETE
    @Path("")
    @Produces("application/computerSettingsDeletedStatus.v1+json")
    @Consumes("application/computerSettingsIDs.v1+json")
    public Map deleteMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext,Map computerSettingsMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();   
        return computerSettingsService.deleteComputerSettings(computerSettingsMap,user);
    }   

    @POST
    @Path("import")
    @Produces("application/computerSettingsImportStatus.v1+json")
    @Consumes({ "multipart/form-data" })
    public Response importRemoteOfficeComputers(@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest request){
        final User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The upload is looked up by the form field name computerSettingsCSVFile, so a client must
        // send the CSV under exactly that field name.
        File computerSettingsCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request,"computerSettingsCSVFile");
        Map importResponse = this.computerSettingsService.importComputerSettings(computerSettingsCSVFile,user);
        // The response starts as 204 No Content and becomes 200 with the map as entity only when
        // the service returns a non-empty map. For example, an empty map yields 204 with no body.
        Response.ResponseBuilder response = Response.noContent();
         if (!importResponse.isEmpty()) {
                response = Response.ok().entity(importResponse);
         }
        return response.build();
    }                
    
}
