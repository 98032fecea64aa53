/*
 * Exposes module-wide settings under the JAX-RS path osdeployer, including alerts, the PXE server,
 * secure communication, server info, automatic driver collection, the AD computer-name check,
 * license retirement, component download and page clicks. Every method passes its inputs unchanged
 * to one shared OSDCommonService and returns that service's result. Reads use GET. Changes use PUT
 * and return a status map. Each endpoint declares its own versioned v1 vendor media type.
 */
package com.me.osd.common.api.v1.controller;

import com.me.osd.common.api.v1.service.OSDCommonService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("osdeployer")
public class OSDCommonController {

    /**
     * The service is built when the controller is constructed, and every endpoint of that
     * controller instance calls this same service object.
     */
    OSDCommonService osdCommonService = new OSDCommonService();

    /**
     * alertType comes from the query string, and as a String it is null when the client leaves it
     * out. The same rule applies to disableAlert below.
     */
    @GET
    @Path("alertStatus")
    @Produces("application/alertStatus.v1+json")
    public Map getAlertStatus(@QueryParam("alertType") String alertType){
        return osdCommonService.getAlertStatus(alertType);
    }
    /**
     * This is a PUT rather than a GET because it changes state. The map it returns is the
     * service's disabled status, not the alert data.
     */
    @PUT
    @Path("disableAlert")
    @Produces("application/alertDisabledStatus.v1+json")
    public Map disableAlert(@QueryParam("alertType") String alertType){
        return osdCommonService.disableAlert(alertType);
    }
    
    /**
     * The PXE server endpoints form a group of three: a GET for status and PUTs to start and stop.
     * None of them takes parameters.
     */
    @GET
    @Path("pxeServer/status")
    @Produces("application/pxeServerStatus.v1+json")
    public Map getPXEServerStatus() {
        return osdCommonService.getPXEServerRunningStatus();
    }
    
    @PUT
    @Path("pxeServer/start")
    @Produces("application/pxeServerStartedStatus.v1+json")
    public Map startPXEServer() {
        return osdCommonService.startPXEServer();
    }
    
    @PUT
    @Path("pxeServer/stop")
    @Produces("application/pxeServerStoppedStatus.v1+json")
    public Map stopPXEServer() {
        return osdCommonService.stopPXEServer();
    }

    /**
     * Secure communication, automatic driver collection and the AD computer-name check each follow
     * the same pattern: a GET at status, and PUTs at enable and disable.
     */
    @GET
    @Path("secureComm/status")
    @Produces("application/secureCommStatus.v1+json")
    public Map getSecureCommunicationStatus() {
        return osdCommonService.getSecureCommunicationStatus();
    }

    @PUT
    @Path("secureComm/enable")
    @Produces("application/secureCommEnabledStatus.v1+json")
    public Map enableSecureCommunication() {
        return osdCommonService.enableSecureCommunication();
    }

    @PUT
    @Path("secureComm/disable")
    @Produces("application/secureCommDisabledStatus.v1+json")
    public Map disableSecureCommunication() {
        return osdCommonService.disableSecureCommunication();
    }

    @GET
    @Path("serverInfo")
    @Produces("application/serverInfo.v1+json")
    public Map getServerInfo() {
        return osdCommonService.getServerInfo();
    }

    /**
     * This method shares the serverInfo path with getServerInfo, and JAX-RS tells the two apart by
     * HTTP method. Only this PUT reads a request body, which must be sent as the declared
     * serverInfo v1 media type and is bound to serverInfoMap.
     */
    @PUT
    @Path("serverInfo")
    @Produces("application/serverInfoUpdateStatus.v1+json")
    @Consumes("application/serverInfo.v1+json")
    public Map updateServerInfo(Map serverInfoMap) {
        return osdCommonService.updateServerInfo(serverInfoMap);
    }

    @GET
    @Path("autoDriverCollection/status")
    @Produces("application/autoDriverCollStatus.v1+json")
    public Map getAutomaticDriverCollectionStatus() {
        return osdCommonService.getAutomaticDriverCollectionStatus();
    }

    @PUT
    @Path("autoDriverCollection/enable")
    @Produces("application/autoDriverCollEnabledStatus.v1+json")
    public Map enableAutomaticDriverCollection() {
        return osdCommonService.enableAutomaticDriverCollection();
    }

    @PUT
    @Path("autoDriverCollection/disable")
    @Produces("application/autoDriverCollDisabledStatus.v1+json")
    public Map disableAutomaticDriverCollection() {
        return osdCommonService.disableAutomaticDriverCollection();
    }

    @GET
    @Path("computerNameADCheck/status")
    @Produces("application/compNameADCheckStatus.v1+json")
    public Map getComputerNameADCheckStatus() {
        return osdCommonService.getComputerNameADCheckStatus();
    }

    @PUT
    @Path("computerNameADCheck/enable")
    @Produces("application/compNameADCheckEnabledStatus.v1+json")
    public Map enableComputerNameADCheck() {
        return osdCommonService.enableComputerNameADCheck();
    }

    @PUT
    @Path("computerNameADCheck/disable")
    @Produces("application/compNameADCheckDisabledStatus.v1+json")
    public Map disableComputerNameADCheck() {
        return osdCommonService.disableComputerNameADCheck();
    }

    /**
     * The body, sent as the macAddressIDs media type, is handed to the service unchanged as
     * licenseMap.
     */
    @PUT
    @Path("retireLicense")
    @Produces("application/licenseRetiredStatus.v1+json")
    @Consumes("application/macAddressIDs.v1+json")
    public Map retireLicense(Map licenseMap) {
        return osdCommonService.retireLicense(licenseMap);
    }

    @GET
    @Path("downloadComponent")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAgent(@QueryParam("remoteOfficeID") Long remoteOfficeID,
        @QueryParam("downloadToken") String downloadToken, @Context HttpServletRequest servletRequest) {
        return osdCommonService.downloadImageCreatorComponent(remoteOfficeID, downloadToken, servletRequest);
    }

    /**
     * pageClick arrives as a query parameter on a PUT, with no request body.
     */
    @PUT
    @Path("pageClick")
    @Produces("application/pageClickStatus.v1+json")
    public Map addPageClick(@QueryParam("pageClick") String pageClick){
        return osdCommonService.addPageClick(pageClick);
    }

    @GET
    @Path("serverDomainInfo")
    @Produces("application/serverDomainInfo.v1+json")
    public Map fetchServerDomainDetails(){
       return osdCommonService.fetchServerDomainDetails();
    }
}
