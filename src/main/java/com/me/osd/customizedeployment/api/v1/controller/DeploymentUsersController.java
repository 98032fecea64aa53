/*
 * Exposes the osdeployer/deploymentusers REST resource. It lists deployment users and the groups
 * allowed for deployment, adds a user from a JSON body and deletes one by path ID, each through a
 * single call on a DeploymentUsersService field. Only the add handler reads the caller from the
 * security context and passes it to the service.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.api.v1.service.DeploymentUsersService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/deploymentusers")
public class DeploymentUsersController {

    DeploymentUsersService deploymentUsersService = new DeploymentUsersService();

    @GET
    @Path("")
    @Produces("application/deploymentUsers.v1+json")
    public List<Hashtable> getDeploymentUsers(){
        return deploymentUsersService.getDeploymentUsersList();
    }

    @GET
    @Path("allowedGroups")
    @Produces("application/allowedGroups.v1+json")
    public List<Hashtable> getAllowedGroupsForDeployment(){
        return deploymentUsersService.getAllowedGroups();
    }


    @POST
    @Path("")
    @Produces("application/addDeploymentUserStatus.v1+json")
    @Consumes("application/deploymentUserDetails.v1+json")
    public Hashtable addDeploymentUser(@Context ContainerRequestContext containerRequestContext,Map userMap){
        // The principal is cast to User, so any other Principal type raises ClassCastException
        // here.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentUsersService.addDeploymentUser(userMap,user);
    }

    @DELETE
    @Path("{userID}")
    @Produces("application/deploymentUserDeletedStatus.v1+json")
    public Map deleteDeploymentUser(@PathParam("userID") Long userID){
        // Unlike the add handler, delete passes no acting User, only the ID taken from the path.
        return deploymentUsersService.deleteDeploymentUser(userID);
    }

    
}
