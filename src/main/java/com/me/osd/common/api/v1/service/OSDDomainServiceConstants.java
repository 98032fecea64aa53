/*
 * Key names for domain, OU, AD object and credential fields in service maps; all are string
 * literals, and DEFAULT_FILTER_CHAR is a value rather than a key.
 */
package com.me.osd.common.api.v1.service;

public class OSDDomainServiceConstants {

    // constants for the domain information
    public static final String DOMAIN_ID = "domainID";
    public static final String DOMAIN_NAME = "domainName";
    public static final String IS_AD_DOMAIN = "isADDomain";
    public static final String AD_DOMAIN_NAME = "adDomainName";
    public static final String DOMAIN_CONTROLLER_NAME = "domainControllerName";
    public static final String GUID = "guid";
    public static final String OU_ID = "ouID";
    public static final String OU_NAME = "ouName";
    public static final String DISTINGUISHED_NAME = "distinguishedName";
    /**
     * These id, parent and label keys are generic and not tied to a domain or OU like the keys
     * above.
     */
    public static final String ID = "id";
    public static final String PARENT = "parent";
    public static final String LABEL = "label";
    public static final String TARGET_TYPE = "targetType";
    public static final String IS_VALID_DOMAIN_COMPUTER = "isValidDomainComputer";
    public static final String FQDN = "fqdn";
    public static final String DOMAIN_INFO = "domainInfo";
    public static final String OU_INFO = "ouInfo";
    public static final String FILTER_CHAR = "filterChar";
    public static final String AD_OBJECTS = "adObjects";
    /**
     * The constant is named for AD objects, but its value is the generic "sortBy" key.
     */
    public static final String SORT_AD_OBJECTS = "sortBy";
    public static final String SEARCH_LEVEL = "searchLevel";
    public static final String OPERATING_SYSTEM = "operatingSystem";
    /**
     * Unlike the others, this is a value: the default for FILTER_CHAR, and it is a whole word
     * rather than one character.
     */
    public static final String DEFAULT_FILTER_CHAR = "All";
    
    /**
     * Credential keys: IS_ROOT_CREDENTIAL is a flag key, and the rest name fields of one
     * credential.
     */
    public static final String CREDENTIAL_ID = "credentialID";
    public static final String CREDENTIAL_NAME = "credentialName";
    public static final String CREDENTIAL_USER_NAME = "credentialUserName";
    public static final String CREDENTIAL_TYPE = "credentialType";
    public static final String IS_ROOT_CREDENTIAL = "isRootCredential";
}
