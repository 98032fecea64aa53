/*
 * Relative path templates under osdeployer/domains, with braces marking placeholders.
 * CHECK_DOMAIN_COMPUTER combines both placeholders into
 * "{domainName}/computers/{computerName}/check", while credentials stays a plain segment.
 */
package com.me.osd.common.core;

public class OSDDomainAPIPaths {
	
	public static final String DOMAIN_MODULE = "osdeployer/domains";
	public static final String DOMAIN_NAME = "{domainName}";
	public static final String COMPUTER_NAME = "{computerName}";
	public static final String DOMAIN_USERS = DOMAIN_NAME + "/users";
	public static final String DOMAIN_COMPUTERS = DOMAIN_NAME+"/computers";
	public static final String DOMAIN_GUID = DOMAIN_NAME+"/guid";
	public static final String DOMAIN_OU = DOMAIN_NAME+"/ou-tree";
	public static final String DOMAIN_CREDENTIALS = "credentials";
	public static final String CHECK_DOMAIN_COMPUTER = DOMAIN_COMPUTERS + "/" + COMPUTER_NAME + "/check"; 
	
}
