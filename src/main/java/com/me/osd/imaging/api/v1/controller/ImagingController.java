/*
 * Exposes image management over JAX-RS under osdeployer/images: listing images, reporting and
 * controlling image creation and replication, deleting, moving and validating images, and reading
 * logs and name suggestions. Each method maps its path, query and body values straight onto one
 * call of the ImagingService held in a field and returns that result, written out under its own
 * versioned media type. Stop, retry, delete, replicate and the replication stop, pause, resume and
 * delete calls also read the caller from the request's security context and pass it on as a User;
 * the rest pass no caller. No method here checks or changes the values it forwards.
 */
package com.me.osd.imaging.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.imaging.api.v1.service.ImagingService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/images")
public class ImagingController {

    /**
     * Created once along with the controller, so every endpoint below calls the same service
     * instance.
     */
    ImagingService imagingService = new ImagingService();

    /**
     * An empty path binds this GET to the collection root itself; the root DELETE further down
     * shares the path and is told apart by HTTP method.
     */
    @GET
    @Path("")
    @Produces("application/images.v1+json")
    public List getSuccessfulImages(){
        return imagingService.getAllSuccessFullImages();
    }

    /**
     * A request for images/status matches this literal template rather than {imageID}, because
     * JAX-RS prefers templates with more literal characters; imageType is null when the query
     * omits it.
     */
    @GET
    @Path("status")
    @Produces("application/imageStatus.v1+json")
    public Map getImageCreationStatus(@QueryParam("imageType") String imageType){
        return imagingService.getImageCreationStatus(imageType);
    }

    /**
     * imageID arrives as a Long, so a non-numeric segment fails conversion and JAX-RS answers 404
     * before this method runs.
     */
    @GET
    @Path("{imageID}/partitions")
    @Produces("application/imagePartitions.v1+json")
    public List getPartitionsForImage(@PathParam("imageID") Long imageID){
        return imagingService.getPartitionsForImage(imageID);
    }

    @GET
    @Path("{imageID}/resource")
    @Produces("application/imagedResourceDetails.v1+json")
    public Map getImagedComputerDetails(@PathParam("imageID") Long imageID){
        return imagingService.getImagedComputerDetails(imageID);
    }

    /**
     * The leading slash is ignored by JAX-RS, so this resolves the same as partitionTypes.
     */
    @GET
    @Path("/partitionTypes")
    @Produces("application/partitionTypes.v1+json")
    public List getPartitionTypes(){
        return imagingService.getPartitionTypes();
    }

    /**
     * Stop passes the calling user along, unlike pause and resume below, which forward only the
     * ID.
     */
    @PUT
    @Path("{imageID}/stop")
    @Produces("application/imageCreationStoppedStatus.v1+json")
    public Map stopImageCreation(@Context ContainerRequestContext containerRequestContext,@PathParam("imageID") Long imageID){
        // getUserPrincipal yields null for an unauthenticated request, and that null is forwarded;
        // a principal of any other class makes this cast throw ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.stopImageCreation(imageID,user);
    }

    @PUT
    @Path("{imageID}/pause")
    @Produces("application/imageCreationPausedStatus.v1+json")
    public Map pauseImageCreation(@PathParam("imageID") Long imageID){
        return imagingService.pauseImageCreation(imageID);
    }

    @PUT
    @Path("{imageID}/resume")
    @Produces("application/imageCreationResumedStatus.v1+json")
    public Map resumeImageCreation(@PathParam("imageID") Long imageID){
        return imagingService.resumeImageCreation(imageID);
    }

    @PUT
    @Path("{imageID}/retry")
    @Produces("application/imageCreationRetryStatus.v1+json")
    public Map retryImageCreation(@Context ContainerRequestContext containerRequestContext,@PathParam("imageID") Long imageID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.retryImageCreation(imageID,user);
    }

    @DELETE
    @Path("{imageID}")
    @Produces("application/imageDeletedStatus.v1+json")
    public Map deleteImage(@Context ContainerRequestContext containerRequestContext,@PathParam("imageID") Long imageID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.deleteImage(imageID,user);
    }

    /**
     * The request body, sent as imageIDs JSON, is read into a Map and handed to the Map overload
     * of deleteImage rather than the single-ID overload used above.
     */
    @DELETE
    @Path("")
    @Produces("application/imagesDeletedStatus.v1+json")
    @Consumes("application/imageIDs.v1+json")
    public Map deleteMultipleImage(@Context ContainerRequestContext containerRequestContext,Map imageMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.deleteImage(imageMap,user);
    }

    /**
     * Takes the image from the path and the replication settings from the body; both go to the
     * service together with the caller.
     */
    @PUT
    @Path("{imageID}/replicate")
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    @Consumes("application/initiateImageReplicationDetails.v1+json")
    public Map initiateImageReplication(@Context ContainerRequestContext containerRequestContext,@PathParam("imageID") Long imageID,Map imageReplicationMap){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.initiateImageReplication(imageID,imageReplicationMap,user);
    }

    @GET
    @Path("{imageID}")
    @Produces("application/imageDetails.v1+json")
    public Map getImageDetails(@PathParam("imageID") Long imageID){
        return imagingService.getImageDetails(imageID);
    }

    @GET
    @Path("{imageID}/status")
    @Produces("application/imageCreationStatus.v1+json")
    public Map getImageStatusDetails(@PathParam("imageID") Long imageID){
        return imagingService.getImageStatusDetails(imageID);
    }

    /**
     * replicationStatus is optional and arrives as null when absent, so the service receives
     * either a filter value or null.
     */
    @GET
    @Path("{imageID}/replications")
    @Produces("application/imageReplicationDetails.v1+json")
    public List getImageReplicationDetails(@PathParam("imageID") Long imageID,@QueryParam("replicationStatus") Integer replicationStatus){
        return imagingService.getImageReplicationDetails(imageID,replicationStatus);
    }

    /**
     * Literal templates such as compressionLevels, memoryUsageLevels and defaultName win over
     * {imageID}, so these GETs never reach getImageDetails.
     */
    @GET
    @Path("compressionLevels")
    @Produces("application/compressionLevels.v1+json")
    public List<Map> getAvailableCompressionLevels(){
        return imagingService.getAvailableCompressionLevels();
    }

    @GET
    @Path("memoryUsageLevels")
    @Produces("application/memoryUsageLevels.v1+json")
    public List<Map> getAvailableMemoryUsageLevels(){
        return imagingService.getAvailableMemoryUsageLevels();
    }


    /**
     * Replication endpoints are keyed by replicationID under the literal replications segment, not
     * by image ID.
     */
    @PUT
    @Path("replications/{replicationID}/stop")
    @Produces("application/imageReplicationStoppedStatus.v1+json")
    public Map stopImageReplication(@Context ContainerRequestContext containerRequestContext,@PathParam("replicationID") Long replicationID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.stopImageReplication(replicationID,user);
    }

    @PUT
    @Path("replications/{replicationID}/pause")
    @Produces("application/imageReplicationPausedStatus.v1+json")
    public Map pauseImageReplication(@Context ContainerRequestContext containerRequestContext,@PathParam("replicationID") Long replicationID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.pauseImageReplication(replicationID,user);
    }

    @PUT
    @Path("replications/{replicationID}/resume")
    @Produces("application/imageReplicationResumedStatus.v1+json")
    public Map resumeImageReplication(@Context ContainerRequestContext containerRequestContext,@PathParam("replicationID") Long replicationID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.resumeImageReplication(replicationID,user);
    }

    /**
     * Forwards only the replication ID, with no caller, and answers with the same media type as
     * initiateImageReplication above.
     */
    @PUT
    @Path("replications/{replicationID}/replicate")
    @Produces("application/imageReplicationInitiatedStatus.v1+json")
    public Map initiateImageReplicationNow(@PathParam("replicationID") Long replicationID){
        return imagingService.initiateImageReplicationNow(replicationID);
    }

    @DELETE
    @Path("replications/{replicationID}")
    @Produces("application/imageReplicationDeletedStatus.v1+json")
    public Map deleteImageReplication(@Context ContainerRequestContext containerRequestContext,@PathParam("replicationID") Long replicationID){
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return imagingService.deleteImageReplication(replicationID,user);
    }

    @GET
    @Path("{imageID}/logs")
    @Produces("application/imagingLogInfo.v1+json")
    public Map getImagingLogDetails(@PathParam("imageID") Long imageID){
        return imagingService.getImagingLogDetails(imageID);
    }

    /**
     * logFile is null when the query omits it; any non-integer value is rejected by JAX-RS before
     * this runs.
     */
    @GET
    @Path("{imageID}/imagingLogs")
    @Produces("application/imagingLogs.v1+json")
    public Map getImagingLogs(@PathParam("imageID") Long imageID,@QueryParam("logFile") Integer logFile){
        return imagingService.getImagingLogs(imageID,logFile);
    }

    @GET
    @Path("defaultName")
    @Produces("application/defaultImageName.v1+json")
    public Map getNextImageName(){
        return imagingService.getNextImageName();
    }

    /**
     * The name occupies the same path slot as imageID but is kept as a String; the checkName
     * suffix is what routes the request here.
     */
    @GET
    @Path("{imageName}/checkName")
    @Produces("application/imageNameAvailability.v1+json")
    public Map checkImageNameAvailability(@PathParam("imageName") String imageName){
        return imagingService.checkImageNameAvailability(imageName);
    }

    /**
     * Forwards the image ID to the service's validateImage.
     */
    @GET
    @Path("{imageID}/validate")
    @Produces("application/imageValidationStatus.v1+json")
    public Map validateRepository(@PathParam("imageID") Long imageID){
        return imagingService.validateImage(imageID);
    }

    /**
     * PUT and the GET below share this template; the HTTP method alone decides whether a move is
     * started or its status is read.
     */
    @PUT
    @Path("{imageID}/move/{repositoryID}")
    @Produces("application/moveImageToRepositoryStatus.v1+json")
    public Map moveImageToRepository(@PathParam("imageID") Long imageID,@PathParam("repositoryID") Long repositoryID){
        return imagingService.moveImageToRepository(imageID,repositoryID);
    }

    @GET
    @Path("{imageID}/move/{repositoryID}")
    @Produces("application/moveImageToRepositoryStatus.v1+json")
    public Map getImagedMovedStatus(@PathParam("imageID") Long imageID,@PathParam("repositoryID") Long repositoryID){
        return imagingService.getImagedMovedStatus(imageID,repositoryID);
    }
}
