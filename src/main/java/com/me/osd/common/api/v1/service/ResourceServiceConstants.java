/*
 * Constants for resource handling: string keys for resource state and for component install,
 * uninstall, copy, validation, disk info and shrink flags. It also holds three lowercase resource
 * type names and integer resource type codes that cover every combination of image creator, driver
 * collector and USMT backup.
 */
package com.me.osd.common.api.v1.service;

public class ResourceServiceConstants {
	
		public static final String RESOURCE_ID = "resourceID";
		public static final String RESOURCE_TYPE = "resourceType";
		public static final String RESOURCE_STATE = "resourceState";
		public static final String IS_COMPONENT_INSTALLED = "isComponentInstalled";
		public static final String IS_DC_AGENT_INSTALLED = "isDCAgentInstalled";
		public static final String IS_WS_CONNECTION_AVAILABLE = "isWSConnectionAvailable";
		public static final String IS_COPY_REQUEST_SENT_TO_DC_AGENT = "isCopyRequestSentToDCAgent";
		public static final String IS_IMAGE_CREATOR_COMPONENT_COPIED = "isImageCreatorComponentCopied";
		/**
		 * The constant name shortens the key, while the string itself spells out
		 * isCopyRequestSentToRemoteOffice.
		 */
		public static final String IS_COPY_REQUEST_SENT_TO_RO = "isCopyRequestSentToRemoteOffice";
		public static final String IS_COPY_RESPONSE_RECEIVED = "isCopyResponseReceived";
		public static final String IS_PROCESS_ALREADY_USED = "isProcessAlreadyUsed";
		public static final String PROCESS_USED_FOR = "processUsedFor";
		public static final String INITIATED_TIME = "initiatedTime";
		public static final String INITIATED_BY = "initiatedBy";
		/**
		 * Differs from INITIATED_BY by one letter, initiateBy versus initiatedBy, so the two keys
		 * are not interchangeable.
		 */
		public static final String INITIATE_BY = "initiateBy";
		public static final String IS_VALIDATION_INITIATED = "isValidationInitiated";
		public static final String IS_INSTALLATION_INITIATED = "isInstallationInitiated";
		public static final String IS_UNINSTALLATION_INITIATED = "isUninstallationInitiated";
		public static final String IS_INSTALL = "isInstall";
		public static final String IS_VALIDATE_RESPONSE_RECEIVED = "isValidateResponseReceived";
		public static final String IS_UNINSTALL_RESPONSE_RECEIVED = "isUninstallResponseReceived";
		public static final String IS_INSTALL_RESPONSE_RECEIVED = "isInstallResponseReceived";
		public static final String IS_IMAGE_CREATOR_COMPONENT_VALIDATED = "isImageCreatorComponentValidated";
		public static final String IS_IMAGE_CREATOR_COMPONENT_INSTALLED = "isImageCreatorComponentInstalled";
		public static final String IS_IMAGE_CREATOR_COMPONENT_UNINSTALLED = "isImageCreatorComponentUninstalled";
		public static final String INITIATE_INSTALLATION = "initiateInstallation";
		public static final String INITIATE_DISK_INFO_REQUEST = "initiateDiskInfoRequest";
		public static final String IS_DISK_INFO_REQUEST_INITIATED = "isDiskInfoRequestInitiated";
		public static final String IS_DISK_INFO_FETCHED = "isDiskInfoFetched";
		public static final String IS_DISK_INFO_RESPONSE_RECEIVED = "isDiskInfoResponseReceived";
		/**
		 * Shrink keys come in request-initiated and response-received pairs, one pair for the
		 * availability check and one for the shrink itself, followed by result keys.
		 */
		public static final String IS_SHRINK_AVAILABILITY_REQUEST_INITIATED = "isShrinkAvailabilityRequestInitiated";
		public static final String IS_SHRINK_REQUEST_INITIATED = "isShrinkRequestInitiated";
		public static final String IS_SHRINK_RESPONSE_RECEIVED = "isShrinkResponseReceived";
		public static final String IS_SHRINK_AVAILABILITY_RESPONSE_RECEIVED = "isShrinkAvailabilityResponseReceived";
		public static final String IS_SHRINK_AVAILABLE = "isShrinkAvailable";
		public static final String IS_SHRINK_COMPLETED = "isShrinkCompleted";
		public static final String MAXIMUM_SHRINK_SIZE = "maximumShrinkSize";
		public static final String IS_RESOURCE_TIMEOUT_UPDATED = "isResourceTimeoutUpdated";
		
		/**
		 * These type names are strings, unlike the int codes below that share the prefix:
		 * RESOURCE_TYPE_IMAGE is "image" while RESOURCE_TYPE_IMAGE_CREATOR is 1.
		 */
		public static final String RESOURCE_TYPE_IMAGE = "image";
		public static final String RESOURCE_TYPE_DRIVER = "driver";
		public static final String RESOURCE_TYPE_USMT = "usmt";
		
		
		/**
		 * Zero has no component bit set and stands for unknown.
		 */
		public static final int RESOURCE_TYPE_UNKNOWN = 0;
		/**
		 * The codes follow bit flags: image creator 1, driver collector 2 and USMT backup 4. Each
		 * combined code equals the OR of its parts, for example image and driver 1|2 = 3, driver
		 * and USMT 2|4 = 6, and all three 1|2|4 = 7. The test (code & 2) != 0 is true for 2, 3, 6
		 * and 7, the codes that include the driver collector.
		 */
		public static final int RESOURCE_TYPE_IMAGE_CREATOR = 1;
		public static final int RESOURCE_TYPE_DRIVER_COLLECTOR = 2;
		public static final int RESOURCE_TYPE_IMAGE_AND_DRIVER = 3;
		public static final int RESOURCE_TYPE_USMT_BACKUP = 4;
		public static final int RESOURCE_TYPE_IMAGE_AND_USMT = 5;
		public static final int RESOURCE_TYPE_DRIVER_AND_USMT = 6;
		public static final int RESOURCE_TYPE_IMAGE_DRIVER_AND_USMT = 7;
			
}
