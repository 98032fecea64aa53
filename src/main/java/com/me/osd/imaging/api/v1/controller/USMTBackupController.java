/*
 * Exposes USMT backup listings, per-backup user profiles and computer details, and the default
 * password and password-expiry settings over JAX-RS under osdeployer/usmtbackups. Every method
 * hands its input to one call on a USMTBackupService field and returns the result unchanged; only
 * the backup listing reshapes its input first, turning a comma-separated query value into a list.
 * No caller identity is read from the request here.
 */
package com.me.osd.imaging.api.v1.controller;

import com.me.osd.imaging.api.v1.service.USMTBackupService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("osdeployer/usmtbackups")
public class USMTBackupController {

    USMTBackupService usmtBackupService = new USMTBackupService();


    @GET
    @Path("")
    @Produces("application/usmtBackups.v1+json")
    public List getUSMTBackups(@QueryParam("remoteOfficeIDs") String remoteOfficeIDs){
        // A value such as "3,7" becomes the strings ["3","7"], not numbers; a missing or empty
        // parameter gives an empty ArrayList. split drops trailing empty pieces, so "3,7," also
        // yields two entries, while "3,,7" keeps an empty string between them.
        List remoteOfficeList = remoteOfficeIDs != null && !remoteOfficeIDs.isEmpty() ? Arrays.asList(remoteOfficeIDs.split(",")) : new ArrayList();
        return usmtBackupService.getAllSuccessFullBackups(remoteOfficeList);
    }

    @GET
    @Path("{backupID}/userProfiles")
    @Produces("application/usmtUserProfiles.v1+json")
    public List getUserProfilesForBackup(@PathParam("backupID") Long backupID){
        return usmtBackupService.getUserProfilesForBackup(backupID);
    }

    @GET
    @Path("{backupID}/resource")
    @Produces("application/usmtResourceDetails.v1+json")
    public Map getUSMTComputerDetails(@PathParam("backupID") Long backupID){
        return usmtBackupService.getBackupComputerDetails(backupID);
    }

    @GET
    @Path("defaultPassword")
    @Produces("application/defaultPassword.v1+json")
    public Map getDefaultPassword(){
        return usmtBackupService.getDefaultPassword();
    }

    /**
     * Shares the defaultPassword path with the GET above; the body, in that same media type, is
     * read into a Map and passed on as is.
     */
    @PUT
    @Path("defaultPassword")
    @Produces("application/defaultPasswordUpdateStatus.v1+json")
    @Consumes("application/defaultPassword.v1+json")
    public Map updateDefaultPassword(Map defaultPasswordMap){
        return usmtBackupService.updateDefaultPassword(defaultPasswordMap);
    }

    @GET
    @Path("passwordExpiry/status")
    @Produces("application/passwordExpiryStatus.v1+json")
    public Map getPasswordExpiryStatus(){
        return usmtBackupService.getPasswordExpiryStatus();
    }

    /**
     * Enabling and disabling take no body; the PUT to the fixed path is the whole request.
     */
    @PUT
    @Path("passwordExpiry/enable")
    @Produces("application/passwordExpiryEnabledStatus.v1+json")
    public Map enablePasswordExpiry(){
        return usmtBackupService.enablePasswordExpiry();
    }

    @PUT
    @Path("passwordExpiry/disable")
    @Produces("application/passwordExpiryDisabledStatus.v1+json")
    public Map disablePasswordExpiry(){
        return usmtBackupService.disablePasswordExpiry();
    }
}
