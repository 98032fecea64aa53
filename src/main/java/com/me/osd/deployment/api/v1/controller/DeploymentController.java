/*
 * Exposes the deployment REST endpoints: JAX-RS matches each request under
 * DeploymentAPIPaths.DEPLOYMENTS_MODULE to one method here, binds the deploymentID or driverID
 * path segment (and an optional logFile query value) and passes them straight to a single
 * DeploymentService call whose Map becomes the response body. Each method declares a versioned
 * JSON media type from DeploymentMimeTypes, so a client's Accept header must allow that type. The
 * two stop endpoints also read the caller from the request's security context and hand it to the
 * service; no method keeps state or adds logic of its own.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.deployment.api.v1.service.DeploymentService;
import com.me.osd.deployment.api.v1.service.DeploymentServiceConstants;
import com.me.osd.deployment.core.DeploymentAPIPaths;
import com.me.osd.deployment.core.DeploymentMimeTypes;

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

/**
 * Resource root; every method path below is relative to it, so STOP_DEPLOYMENT resolves to
 * osdeployer/deployments/{deploymentID}/stop.
 */
@Path(DeploymentAPIPaths.DEPLOYMENTS_MODULE)
public class DeploymentController {

  /**
   * Every endpoint forwards to this one instance, which is made when the controller object is
   * constructed.
   */
  DeploymentService deploymentService = new DeploymentService();
  
  /**
   * The literal "driverID" must equal the brace name in DRIVER_DETAILS, or nothing is bound; a
   * segment that is not a number fails Long conversion in JAX-RS before the service is called.
   */
  @GET
  @Path(DeploymentAPIPaths.DRIVER_DETAILS)
  @Produces({DeploymentMimeTypes.DEPLOYMENT_DRIVER_DETAILS_JSON})
  public Map getDeploymentDriverDetails(@PathParam("driverID") Long driverID) {
    return deploymentService.getDeploymentDriverDetails(driverID);
  }

  @PUT
  @Path(DeploymentAPIPaths.STOP_DEPLOYMENT)
  @Produces({DeploymentMimeTypes.STOP_DEPLOYMENT_JSON})
  public Map stopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam(
      DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    // The cast expects the security layer to install a User as principal; any other principal type
    // throws ClassCastException, and a missing principal passes null to the service.
    User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
    return deploymentService.stopDeployment(deploymentID, user);
  }

  /**
   * Shares the stop path with the PUT above; the HTTP method alone decides whether the deployment
   * is stopped or only queried.
   */
  @GET
  @Path(DeploymentAPIPaths.STOP_DEPLOYMENT)
  @Produces({DeploymentMimeTypes.STOP_DEPLOYMENT_JSON})
  public Map isDeploymentStopped(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    return deploymentService.isDeploymentStopped(deploymentID);
  }

  /**
   * Same flow as stopDeployment, on the forcestop path and service call, and it answers with the
   * stop media type too.
   */
  @PUT
  @Path(DeploymentAPIPaths.FORCE_STOP_DEPLOYMENT)
  @Produces({DeploymentMimeTypes.STOP_DEPLOYMENT_JSON})
  public Map forceStopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam(
      DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
    return deploymentService.forceStopDeployment(deploymentID, user);
  }

  /**
   * Single delete, bound to the bare {deploymentID} path that the details GET also uses.
   */
  @DELETE
  @Path(DeploymentAPIPaths.DEPLOYMENT_ID)
  @Produces({DeploymentMimeTypes.DELETE_DEPLOYMENT_JSON})
  public Map deleteComputerSettings(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    return deploymentService.deleteDeployment(deploymentID);
  }

  /**
   * Bulk delete on the module root; the body must be sent as DEPLOYMENT_MULTIPLE_ID_JSON and is
   * read into a raw Map that goes to the service unchanged.
   */
  @DELETE
  @Path("")
  @Produces({DeploymentMimeTypes.DELETE_DEPLOYMENT_JSON})
  @Consumes({DeploymentMimeTypes.DEPLOYMENT_MULTIPLE_ID_JSON})
  public Map deleteMultipleComputerSettings(Map deploymentsMap) {
    return deploymentService.deleteDeployments(deploymentsMap);
  }

  @GET
  @Path(DeploymentAPIPaths.DEPLOYMENT_ID)
  @Produces({DeploymentMimeTypes.DEPLOYMENT_DETAILS_JSON})
  public Map getDeploymentDetails(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    return deploymentService.getDeploymentDetails(deploymentID);
  }

  @GET
  @Path(DeploymentAPIPaths.DEPLOYMENT_STATUS)
  @Produces({DeploymentMimeTypes.DEPLOYMENT_STATUS_JSON})
  public Map getDeploymentStatusDetails(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    return deploymentService.getDeploymentStatusDetails(deploymentID);
  }

  @GET
  @Path(DeploymentAPIPaths.DEPLOYMENT_LOG_INFO)
  @Produces({DeploymentMimeTypes.DEPLOYMENT_LOG_INFO_JSON})
  public Map getDeploymentLogDetails(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID) {
    return deploymentService.getDeploymentLogDetails(deploymentID);
  }

  /**
   * logFile is an optional query parameter, so it is null when absent, and that null is passed to
   * the service as is.
   */
  @GET
  @Path(DeploymentAPIPaths.DEPLOYMENT_LOGS)
  @Produces({DeploymentMimeTypes.DEPLOYMENT_LOGS_JSON})
  public Map getDeploymentLogs(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID, @QueryParam(
      DeploymentServiceConstants.LOG_FILE) Integer logFile) {
    return deploymentService.getDeploymentLogs(deploymentID, logFile);
  }

  /**
   * Mirrors getDeploymentLogs for the post-deployment log path, with the same optional logFile.
   */
  @GET
  @Path(DeploymentAPIPaths.POST_DEPLOYMENT_LOGS)
  @Produces({DeploymentMimeTypes.POST_DEPLOYMENT_LOGS_JSON})
  public Map getPostDeploymentLogs(@PathParam(DeploymentServiceConstants.DEPLOYMENT_ID) Long deploymentID, @QueryParam(DeploymentServiceConstants.LOG_FILE) Integer logFile) {
    return deploymentService.getPostDeploymentLogs(deploymentID, logFile);
  }
}
