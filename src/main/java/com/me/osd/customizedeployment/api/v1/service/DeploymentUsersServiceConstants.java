/*
 * Defines the string keys, group names and validation limits that DeploymentUsersService reads.
 * ALLOWED_GROUPS, USER_NAME_REGEX and the length and complexity values set the rules for adding a
 * user.
 */
package com.me.osd.customizedeployment.api.v1.service;

public class DeploymentUsersServiceConstants {
	
	public static final String DEPLOYMENT_USER_ADDITION_STATUS = "deploymentUserAdditionStatus";
	public static final String USER_ID = "userID";
	public static final String USER_IDS = "userIDs";
	public static final String USER_NAME = "userName";
	public static final String GROUP_NAME = "groupName";
	public static final String GROUP_NAME_LABEL = "groupNameLabel";
	public static final String IS_PASSWORD_COMPLEXITY_ENABLED = "isPasswordComplexityEnabled";
	public static final String PASSWORD = "password";
	public static final String ENCRYPTED_PASSWORD = "encryptedPassword";
	public static final String ENCRYPTION_TYPE = "encryptionType";
	public static final String DEPLOYMENT_USER_DELETE_STATUS = "deploymentUserDeleteStatus";
	
	public static final String USER_ACCOUNTS = "userAccounts";
	public static final String LOCAL_USERS = "localUsers";
	public static final String DOMAIN_USERS = "domainUsers";
	public static final String DELETE_EXISTING_USERS = "deleteExistingUsers";
	public static final String IS_DOMAIN_USER = "isDomainUser";
	
	public static final int USER_ACCOUNT_HIDDEN_STATUS = 0;
	public static final int USER_ACCOUNT_SHOWN_STATUS = 1;
	
	/**
	 * The service compares these names case-insensitively, both when checking a group and when
	 * rejecting a user name that equals a group.
	 */
	public static final String ADMINISTRATORS_GROUP_NAME = "Administrators";
	public static final String GUESTS_GROUP_NAME = "Guests";
	public static final String USERS_GROUP_NAME = "Users";
	
	/**
	 * Its order sets the order of the groups that getAllowedGroups returns.
	 */
	public static final String[] ALLOWED_GROUPS = { ADMINISTRATORS_GROUP_NAME, GUESTS_GROUP_NAME, USERS_GROUP_NAME };
	
	/**
	 * The {1,20} bound matches USER_NAME_MAX_LENGTH. Changing one without the other changes which
	 * error code an over-long name receives.
	 */
	public static final String USER_NAME_REGEX = "^[A-Za-z0-9_-]{1,20}$";
	public static final int USER_NAME_MAX_LENGTH = 20;
	public static final int PASSWORD_MAX_LENGTH = 127;
	public static final int COMPLEX_PASSWORD_MIN_LENGTH = 6;
	
	/**
	 * When the service reads rows, only 1 gives a TRUE complexity flag; any other stored value
	 * reads as FALSE.
	 */
	public static final int COMPLEX_PASSWORD_ENABLED_STATUS = 1;
	public static final int	COMPLEX_PASSWORD_DISABLED_STATUS = 0;
	
}
