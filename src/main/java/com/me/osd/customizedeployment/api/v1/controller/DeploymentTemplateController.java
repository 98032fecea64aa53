/*
 * Exposes the osdeployer/templates REST resource for deployment templates, with each handler
 * delegating once to a DeploymentTemplateService field and returning its map or list as a vendor
 * JSON body. Lookup endpoints report creation status, offer a default name, check name
 * availability and list the available disk adjustment, post-deployment machine and SID actions.
 * Create and modify share one service method chosen by a Boolean flag, and modify copies the path
 * ID into the body; delete takes either one path ID or a body of IDs. Two read endpoints query
 * task mappings, one for a single path ID and one for a comma-separated query list.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;

import java.util.ArrayList;
import java.util.Arrays;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/templates")
public class DeploymentTemplateController {

    DeploymentTemplateService deploymentTemplateService =new DeploymentTemplateService();

    @GET
    @Path("status")
    @Produces("application/deploymentTemplateStatus.v1+json")
    public Hashtable isDeploymentTemplateCreated(){
        return deploymentTemplateService.isDeploymentTemplateCreated();
    }
    
    @GET
    @Path("defaultName")
    @Produces("application/defaultDeploymentTemplateName.v1+json")
    public Hashtable getNextDeploymentTemplateName(){
        return deploymentTemplateService.getNextDeploymentTemplateName();
    }

    /**
     * Unlike the applications name check, this one is not customer segmented and passes only the
     * name from the path.
     */
    @GET
    @Path("{templateName}/checkName")
    @Produces("application/deploymentTemplateNameAvailability.v1+json")
    public Hashtable checkTemplateNameAvailability(@PathParam("templateName") String templateName){
        return deploymentTemplateService.checkDeploymentTemplateAvailability(templateName);
    }

    /**
     * diskAdjustmentActions and the other literal segments below are matched ahead of the
     * {templateID} template, because JAX-RS prefers matches with more literal characters.
     */
    @GET
    @Path("diskAdjustmentActions")
    @Produces("application/diskAdjustmentActions.v1+json")
    public List<Hashtable> getAvailableDiskAdjustmentActions(){
        return deploymentTemplateService.getAvailableDiskAdjustmentActions();
    }   

    @GET
    @Path("postDeploymentMachineActions")
    @Produces("application/postDeploymentMachineActions.v1+json")
    public List<Hashtable> getAvailableMachineActions(){
        return deploymentTemplateService.getAvailableMachineActions();
    }   
    
    @GET
    @Path("postDeploymentSIDActions")
    @Produces("application/postDeploymentSIDActions.v1+json")
    public List<Hashtable> getAvailableSIDActions(){
        return deploymentTemplateService.getAvailableSIDActions();
    }  

    @POST
    @Path("")
    @Produces("application/deploymentTemplateCreatedStatus.v1+json")
    @Consumes("application/deploymentTemplateDetails.v1+json")
    public Hashtable createDeploymentTemplate(@Context ContainerRequestContext containerRequestContext,Map deploymentTemplateMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Boolean.FALSE selects the create branch, and no templateID is added to the body map.
        return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap,user,Boolean.FALSE);
    } 

    @PUT
    @Path("{templateID}")
    @Produces("application/deploymentTemplateModifiedStatus.v1+json")
    @Consumes("application/deploymentTemplateDetails.v1+json")
    public Hashtable modifyDeploymentTemplate(@Context ContainerRequestContext containerRequestContext,Map deploymentTemplateMap,@PathParam("templateID") Long templateID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The path ID overwrites any templateID the client put in the body, so the service takes
        // the target ID from the map.
        deploymentTemplateMap.put("templateID", templateID);
        return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap,user,Boolean.TRUE);

    }

    @DELETE
    @Path("{templateID}")
    @Produces("application/deploymentTemplateDeletedStatus.v1+json")
    public Map deleteDeploymentTemplate(@Context ContainerRequestContext containerRequestContext,@PathParam("templateID") Long templateID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTemplateService.deleteDeploymentTemplate(templateID,user);
    }

    /**
     * An ID-less DELETE reads a body in the deploymentTemplateIDs media type and passes the map to
     * the Map overload of deleteDeploymentTemplate.
     */
    @DELETE
    @Path("")
    @Produces("application/deploymentTemplatesDeletedStatus.v1+json")
    @Consumes("application/deploymentTemplateIDs.v1+json")
    public Map deleteMultipleDeploymentTemplate(@Context ContainerRequestContext containerRequestContext,Map deploymentTemplateMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTemplateService.deleteDeploymentTemplate(deploymentTemplateMap,user);
    }

    @GET
    @Path("{templateID}")
    @Produces("application/deploymentTemplateDetails.v1+json")
    public Map getDeploymentTemplateDetails(@PathParam("templateID") Long templateID){
        return deploymentTemplateService.getDeploymentTemplateDetails(templateID);
    }

    /**
     * This nested path sits under one template ID and returns the service's map for that single
     * template.
     */
    @GET
    @Path("{templateID}/associatedDetails")
    @Produces("application/deploymentTemplateAssociatedDetails.v1+json")
    public Map getDeploymentTemplateMappedTasks(@PathParam("templateID") Long templateID){
        return deploymentTemplateService.getDeploymentTemplateMappedTasks(templateID);
    }  
    
    @GET
    @Path("associatedTemplates")
    @Produces("application/deploymentTemplateIDs.v1+json")
    public List getDeploymentTemplatesMappedInTasks(@QueryParam("templateIDs")String templateIDs){
        // A missing or empty templateIDs parameter gives an empty list. Otherwise the text is
        // split on commas with no trimming or number parsing: "3,7" gives ["3","7"] and "3, 7"
        // gives ["3"," 7"]. In the non-empty case, Arrays.asList returns a fixed-size list, so
        // nothing can be added to it or removed from it later.
        List templatesList = (templateIDs != null && !templateIDs.isEmpty()) ? Arrays.asList(templateIDs.split(",")) : new ArrayList<>();
        return deploymentTemplateService.getDeploymentTemplatesMappedInTasks(templatesList);
    }
    
}
