/*
 * Serves read-only domain lookups under osdeployer/domains: the domain list, users, computers,
 * GUID, OU tree, credentials and a computer-name availability check. Each GET passes path and
 * query values unchanged to one shared OSDDomainService. Only the credentials endpoint adds
 * anything of its own, the user taken from the request's security context.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDDomainService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/domains")
public class OSDDomainController {

    /**
     * The controller creates a single service instance when it is constructed, and every endpoint
     * uses it.
     */
    OSDDomainService osdDomainService = new OSDDomainService();

    @GET
    @Path("")
    @Produces("application/domains.v1+json")
    public List<Hashtable> getDomains() {
        return osdDomainService.getDomainList();
    }

    /**
     * filterChar, adObjects and sortBy are optional query parameters and arrive as null when
     * absent. The service receives them in the same order they are declared here.
     */
    @GET
    @Path("{domainName}/users")
    @Produces("application/domainUsers.v1+json")
    public List getDomainUsers(@PathParam("domainName") String domainName,
                               @QueryParam("filterChar") String filterChar,
                               @QueryParam("adObjects") String adObjects,
                               @QueryParam("sortBy") String sortBy) {
        return osdDomainService.getDomainUsers(domainName,filterChar,adObjects,sortBy);
    }

    /**
     * isADDomain is a boxed Boolean, so an omitted parameter arrives as null rather than false.
     */
    @GET
    @Path("{domainName}/computers")
    @Produces("application/domainComputers.v1+json")
    public List getDomainComputers(@PathParam("domainName") String domainName,
                                   @QueryParam("isADDomain") Boolean isADDomain,
                                   @QueryParam("filterChar") String filterChar,
                                   @QueryParam("adObjects") String adObjects,
                                   @QueryParam("sortBy") String sortBy) {
        return osdDomainService.getDomainComputers(domainName,isADDomain,filterChar,adObjects,sortBy);
    }

    @GET
    @Path("{domainName}/guid")
    @Produces("application/domainGUID.v1+json")
    public Hashtable getDomainGUID(@PathParam("domainName") String domainName) {
        return osdDomainService.getDomainGUID(domainName);
    }

    /**
     * distinguishedName and searchLevel are optional. searchLevel is an Integer and is null when
     * not supplied.
     */
    @GET
    @Path("{domainName}/ou-tree")
    @Produces("application/domainOU.v1+json")
    public Map getDomainOUTree(@PathParam("domainName") String domainName,
                               @QueryParam("distinguishedName") String distinguishedName,
                               @QueryParam("searchLevel") Integer searchLevel) {
        return osdDomainService.getDomainOUTree(domainName,distinguishedName,searchLevel);
    }

    /**
     * credentials is a single literal path segment. Every domain-name template in this class has a
     * second segment, so a request to credentials never matches one of them.
     */
    @GET
    @Path("credentials")
    @Produces("application/domainCredentials.v1+json")
    public Hashtable<String, List<Hashtable>> getDomainCredentials(@Context ContainerRequestContext containerRequestContext,
                                                                   @QueryParam("domainName") String domainName,
                                                                   @QueryParam("domainID") Long domainID) {
        // The cast expects the security context's principal to be a User. A null principal is
        // passed through as null, but a principal of another type would throw ClassCastException.
        User user = (User)containerRequestContext.getSecurityContext().getUserPrincipal();
        // The service takes domainID before domainName, which is the reverse of the order of the
        // query parameters.
        return osdDomainService.getDomainCredentials(domainID,domainName,user);
    }

    /**
     * Both the domain and the computer name come from the path, for example
     * /TEST/computers/PC01/check.
     */
    @GET
    @Path("{domainName}/computers/{computerName}/check")
    @Produces("application/domainComputerAvailability.v1+json")
    public Map validateDomainComputerName(@PathParam("domainName") String domainName,
                                          @PathParam("computerName") String computerName) {
        return osdDomainService.validateDomainComputerName(domainName,computerName);
    }
}
