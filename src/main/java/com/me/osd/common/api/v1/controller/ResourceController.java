/*
 * Routes requests about imaging resources onto one ResourceService: listing and adding resources,
 * then per-resource steps run on the target, and finally starting imaging. The steps are copying,
 * validating, installing and uninstalling the image-creator component, reading disk information,
 * checking whether a partition can shrink, and shrinking it. The validate, install, uninstall and
 * disk-info status GETs take an initiatedTime query value next to the ID. Install and uninstall
 * share one service method, which a Boolean flag tells apart.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.common.core.ResourceAPIPaths;
import com.me.osd.common.core.ResourceMimeTypes;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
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
 * REST endpoints for imaging resources (target computers), their image-creator component and the
 * start of imaging under "osdeployer/resources", handed to ResourceService. A PUT on a component
 * path starts the step and a GET on the same path polls its status.
 */
@Path(ResourceAPIPaths.RESOURCE_MODULE)
public class ResourceController {

    /**
     * The controller's only state, built with each controller instance.
     */
    ResourceService resourceService = new ResourceService();

    /**
     * Path "" binds the module root itself. Both filters are boxed and arrive as null when
     * omitted, so the service sees no value rather than false.
     */
    @GET
    @Path("")
    @Produces(ResourceMimeTypes.RESOURCES_JSON)
    public List<Map> getResources(@QueryParam("resourceType") String resourceType,
                                  @QueryParam("isComponentInstalled") Boolean isComponentInstalled){
        return resourceService.getResources(resourceType, isComponentInstalled);
    }

    @POST
    @Path("")
    @Produces(ResourceMimeTypes.RESOURCE_ADDED_STATUS_JSON)
    @Consumes(ResourceMimeTypes.RESOURCE_DETAILS_JSON)
    public Map addResource(Map resourceMap){
        // Adds a resource from the body alone; unlike the component and imaging writes, no caller
        // is passed on.
        return resourceService.addResource(resourceMap);
    }

    /**
     * A resourceID of 0 or less looks the resource up by computerName and domainName instead.
     */
    @GET
    @Path(ResourceAPIPaths.RESOURCE_ID)
    @Produces(ResourceMimeTypes.RESOURCE_DETAILS_JSON)
    public Map getResourceDetails(@PathParam("resourceID") Long resourceID,
                                  @QueryParam("computerName") String computerName,
                                  @QueryParam("domainName") String domainName){
        // resourceID must still parse as a Long, or JAX-RS answers 404. A by-name lookup therefore
        // needs a numeric segment such as 0 in the path, with computerName and domainName in the
        // query.
        return resourceService.getResourceDetails(resourceID, computerName, domainName);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_STATUS)
    @Produces(ResourceMimeTypes.RESOURCE_STATUS_JSON)
    public Map getResourceStatus(@PathParam("resourceID") Long resourceID){
        return resourceService.getResourceStatus(resourceID);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_COPY)
    @Produces(ResourceMimeTypes.COMPONENT_COPY_STATUS_JSON)
    @Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
    public Map copyImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The copy, validate, install and uninstall PUTs all consume the same
        // component-installation media type and pass the caller on with the body.
        return resourceService.copyImageCreatorComponent(resourceID, resourceMap, user);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_COPY)
    @Produces(ResourceMimeTypes.COMPONENT_COPY_STATUS_JSON)
    public Map getComponentCopyStatus(@PathParam("resourceID") Long resourceID,@QueryParam("isThroughDCAgent") Boolean isThroughDCAgent){
        // This is the only component status GET that takes isThroughDCAgent rather than
        // initiatedTime; an omitted flag arrives as null.
        return resourceService.getComponentCopyStatus(resourceID, isThroughDCAgent);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_VALIDATE)
    @Produces(ResourceMimeTypes.COMPONENT_VALIDATE_STATUS_JSON)
    @Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
    public Map validateImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return resourceService.validateImageCreatorComponent(resourceID, resourceMap, user);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_VALIDATE)
    @Produces(ResourceMimeTypes.COMPONENT_VALIDATE_STATUS_JSON)
    public Map getComponentValidateStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime){
        // An omitted initiatedTime arrives as null rather than 0.
        return resourceService.getComponentValidateStatus(resourceID, initiatedTime);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_INSTALL)
    @Produces(ResourceMimeTypes.COMPONENT_INSTALL_STATUS_JSON)
    @Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
    public Map installImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Boolean.TRUE selects install. The uninstall PUT below calls the same service method with
        // Boolean.FALSE, so a change to that method affects both endpoints.
        return resourceService.installOrUninstallImageCreatorComponent(resourceID, Boolean.TRUE, resourceMap, user);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_INSTALL)
    @Produces(ResourceMimeTypes.COMPONENT_INSTALL_STATUS_JSON)
    public Map getComponentInstallationStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime){
        return resourceService.getComponentInstallationStatus(resourceID, initiatedTime);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_UNINSTALL)
    @Produces(ResourceMimeTypes.COMPONENT_UNINSTALL_STATUS_JSON)
    @Consumes(ResourceMimeTypes.COMPONENT_INSTALLATION_RESOURCE_JSON)
    public Map uninstallImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return resourceService.installOrUninstallImageCreatorComponent(resourceID, Boolean.FALSE, resourceMap, user);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_COMPONENT_UNINSTALL)
    @Produces(ResourceMimeTypes.COMPONENT_UNINSTALL_STATUS_JSON)
    public Map getComponentUninstallationStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime){
        return resourceService.getComponentUninstallationStatus(resourceID, initiatedTime);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_DISK_INFO)
    @Produces(ResourceMimeTypes.DISK_INFO_STATUS_JSON)
    public Map initiateDiskInfoRequest(@PathParam("resourceID") Long resourceID){
        // Unlike the component PUTs, this one takes no body and no caller; the path ID is all that
        // is passed.
        return resourceService.initiateDiskInfoRequest(resourceID);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_DISK_INFO)
    @Produces(ResourceMimeTypes.DISK_INFO_STATUS_JSON)
    public Map getDiskInfoStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime){
        return resourceService.getDiskInfoStatus(resourceID, initiatedTime);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_SHRINK_AVAILABILITY)
    @Produces(ResourceMimeTypes.SHRINK_AVAILABILITY_STATUS_JSON)
    @Consumes(ResourceMimeTypes.SHRINK_PARTITION_DETAILS_JSON)
    public Map sendShrinkAvailabilityRequest(@PathParam("resourceID") Long resourceID,Map shrinkMap){
        // The availability check and the shrink PUT below consume the same partition-details body
        // type. Each has its own status GET, which takes only the ID.
        return resourceService.sendShrinkAvailabilityRequest(resourceID, shrinkMap);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_SHRINK_AVAILABILITY)
    @Produces(ResourceMimeTypes.SHRINK_AVAILABILITY_STATUS_JSON)
    public Map getShrinkAvailabilityStatus(@PathParam("resourceID") Long resourceID){
        return resourceService.getShrinkAvailabilityStatus(resourceID);
    }

    @PUT
    @Path(ResourceAPIPaths.RESOURCE_SHRINK)
    @Produces(ResourceMimeTypes.SHRINK_STATUS_JSON)
    @Consumes(ResourceMimeTypes.SHRINK_PARTITION_DETAILS_JSON)
    public Map sendShrinkRequest(@PathParam("resourceID") Long resourceID,Map shrinkMap){
        return resourceService.sendShrinkRequest(resourceID, shrinkMap);
    }

    @GET
    @Path(ResourceAPIPaths.RESOURCE_SHRINK)
    @Produces(ResourceMimeTypes.SHRINK_STATUS_JSON)
    public Map getShrinkStatus(@PathParam("resourceID") Long resourceID){
        return resourceService.getShrinkStatus(resourceID);
    }

    /**
     * resourceState names the step that timed out: copy, validate, install, uninstall or diskInfo.
     */
    @PUT
    @Path(ResourceAPIPaths.RESOURCE_TIME_OUT)
    @Produces(ResourceMimeTypes.TIMEOUT_JSON)
    public Map updateResourceTimeout(@PathParam("resourceID") Long resourceID,@QueryParam("resourceState") String resourceState){
        // resourceState is passed through as a free string, with no check here against the step
        // names.
        return resourceService.updateResourceTimeout(resourceID, resourceState);
    }

    @POST
    @Path(ResourceAPIPaths.CREATE_IMAGE)
    @Produces(ResourceMimeTypes.IMAGE_CREATION_STATUS_JSON)
    @Consumes(ResourceMimeTypes.IMAGE_RESOURCE_JSON)
    public Map startImaging(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Imaging starts with a POST, not a PUT, and this controller has no status GET paired with
        // it.
        return resourceService.startImaging(resourceID, resourceMap, user);
    }
}
