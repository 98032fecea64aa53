/*
 * Exposes the osdeployer/applications REST resource by mapping each HTTP verb and path to one call
 * on the ApplicationsService held in a field, and returns that service's map or list as a vendor
 * JSON body. Handlers that change data read the caller from the request's security context and
 * pass it on. The customer-segmented handlers also turn the X-Customer request property into a
 * customer ID first. Add and modify share one service method, told apart by a Boolean flag, and
 * modify copies the path ID into the body map before the call.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;

import java.util.Hashtable;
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
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/applications")
public class ApplicationsController {
    ApplicationsService applicationsService =new ApplicationsService();

    @GET
    @Path("status")
    @Produces("application/applicationsStatus.v1+json")
    public Hashtable isApplicationsAdded(){
        return applicationsService.isApplicationsAdded();
    }
    @GET
    @Path("defaultName")
    @Produces("application/defaultApplicationName.v1+json")
    public Hashtable getNextApplicationName(){
        return applicationsService.getNextApplicationName();
    }

    @GET
    @Path("{applicationsName}/checkName")
    @Produces("application/applicationNameExistsStatus.v1+json")
    @CustomerSegmented
    public Hashtable checkApplicationNameAvailability(@Context ContainerRequestContext containerRequestContext,@PathParam("applicationsName")String applicationName){
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // A missing property or the value "all" in any letter case gives null instead of an ID.
        // Otherwise the text must be a whole number: "42" gives 42, while "abc" makes
        // Long.parseLong throw NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        return applicationsService.checkApplicationNameAvailability(customerID, applicationName);
    }

    /**
     * An empty path binds this handler to the collection root itself, so plain GET
     * osdeployer/applications lands here.
     */
    @GET
    @Path("")
    @Produces("application/applications.v1+json")
    public List<Hashtable> getApplications(){
        return applicationsService.getApplicationsList();
    }   

    /**
     * The literal paths status, defaultName and types are chosen over this {applicationsID}
     * template, because JAX-RS prefers matches with more literal characters.
     */
    @GET
    @Path("{applicationsID}") 
    @Produces("application/applicationsDetails.v1+json")
    public Map getApplicationDetails(@PathParam("applicationsID") Long applicationID){
        return applicationsService.getApplicationDetails(applicationID);
    } 

    
    @DELETE
    @Path("{applicationsID}") 
    @Produces("application/applicationsDeletedStatus.v1+json")
    public Map deleteApplications(@Context ContainerRequestContext containerRequestContext,@PathParam("applicationsID") Long applicationID){
        // The principal is cast to User, so a request whose security context carries any other
        // Principal type fails here with ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return applicationsService.deleteApplications(applicationID,user);
    } 

    /**
     * This uses the same media types as the single delete but has no ID in the path, so the body
     * map goes to the Map overload of deleteApplications.
     */
    @DELETE
    @Path("")
    @Produces("application/applicationsDeletedStatus.v1+json")
    @Consumes("application/applicationsIDs.v1+json")
    public Map deleteMultipleApplications(@Context ContainerRequestContext containerRequestContext,Map applicationsMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return applicationsService.deleteApplications(applicationsMap,user);
    }

    @GET
    @Path("types")
    @Produces("application/applicationTypes.v1+json")
    public List<Hashtable> getAvailableApplicationTypes(){
       return applicationsService.getAvailableApplicationTypes();
    }   
     
    @POST
    @Path("")
    @Produces("application/applicationsAddedStatus.v1+json")
    @Consumes("application/applicationsDetails.v1+json")
    @CustomerSegmented
    public Map addApplications(@Context ContainerRequestContext containerRequestContext,Map applicationsMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // Boolean.FALSE selects the add branch of the shared service method, and no ID is placed
        // in the map.
        return applicationsService.addOrModifyApplication(customerID,applicationsMap,user,Boolean.FALSE);
    }    


    @PUT
    @Path("{applicationsID}")
    @Produces("application/applicationsModifiedStatus.v1+json")
    @Consumes("application/applicationsDetails.v1+json")
    @CustomerSegmented
    public Map modifyApplications(@Context ContainerRequestContext containerRequestContext,Map applicationsMap,@PathParam("applicationsID") Long applicationsID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // The path ID is written into the body under applicationsID and replaces any value the
        // client sent under that key. The service therefore reads the target ID from the map, not
        // from a separate argument.
        applicationsMap.put("applicationsID", applicationsID);
        return applicationsService.addOrModifyApplication(customerID,applicationsMap,user,Boolean.TRUE);
    }
    
}
