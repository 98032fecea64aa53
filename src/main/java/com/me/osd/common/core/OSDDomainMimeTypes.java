/*
 * Versioned JSON media type strings, each application/<name>.v1+json, one for each kind of domain
 * payload: domain lists, users, computers, GUID, OU tree, credentials and computer availability.
 */
package com.me.osd.common.core;

/**
 * Mime types.
 */
public class OSDDomainMimeTypes {

	public static final String DOMAINS_JSON = "application/domains.v1+json";		
	public static final String DOMAIN_USERS_JSON = "application/domainUsers.v1+json";		
	public static final String DOMAIN_COMPUTERS_JSON = "application/domainComputers.v1+json";
	public static final String DOMAIN_GUID_JSON = "application/domainGUID.v1+json";
	public static final String DOMAIN_OU_JSON = "application/domainOU.v1+json";
	public static final String DOMAIN_CREDENTIALS_JSON = "application/domainCredentials.v1+json";
	public static final String DOMAIN_COMPUTER_AVAILABILITY_JSON = "application/domainComputerAvailability.v1+json";

}
