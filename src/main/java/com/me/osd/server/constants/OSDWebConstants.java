/*
 * Holds string and string-array constants that the OSD web layer uses as request parameter names,
 * view and page names, module, tab and action identifiers, message-box and remind-later keys, and
 * two lists of names. The class has no methods or instance state; every field is public static
 * final, so all code that refers to a field reads the same value. Most action and view values are
 * camelCase words, while message and flag keys are upper-case and usually equal to their own field
 * names.
 */
package com.me.osd.server.constants;

public class OSDWebConstants {

	
	
	public static final String SUCCESS_MESSAGE_PROPS	=	"SUCCESS_MESSAGE_PROPS";
	
	/*Special Values for rendering getting started page */
	public static final String GETTING_STARTED = "gettingStarted";
	public static final String OSD_GETTING_STARTED = "OSD_GETTING_STARTED";

	/*Constants to transfer vital information between the views*/
	public static final String MODULE = "module";
	public static final String SELECTED_TAB = "selectedTab";
	public static final String SELECTED_TREE_ELEM = "selectedTreeElem";
	public static final String ACTION_TO_CALL = "actionToCall";
	public static final String OSD_ERROR_PAGE = "osdError";
	public static final String OSD_NOT_AUTHORIZED_PAGE = "osdNotAuthorized";
	public static final String SHARE_REPOSITORY = "shareRepository";
	

	/*Modules*/
	public static final String OSD_HOME = "OSDHome";
	public static final String OSD_SUMMARY = "OSDSummary";
	public static final String IMAGING_MODULE = "OSDImages";
	public static final String DEPLOYMENT_MODULE = "OSDDeployment";
	public static final String DRIVERS_MODULE = "OSDDrivers";
	public static final String REPORTS_MODULE = "OSDReports";
	public static final String ADMIN_MODULE = "OSDAdmin";
	public static final String SUPPORT_MODULE = "OSDSupport";

	/*Actions*/
	public static final String ADD_REPOSITORY = "addShareRepo";
	public static final String SHOW_REPOSITORY = "showShareRepository";
	/**
	 * The value keeps a lowercase "s" in "share", unlike the camel case of the field name, so
	 * exact String.equals matching must use "validateshareName".
	 */
	public static final String VALIDATE_SHARE_NAME = "validateshareName";
	public static final String UPDATE_REPOSITORY = "updateShareRepo";
	public static final String SHOW_IMAGES = "showImages";
	public static final String REPOSITORY = "repository";



	/*Tab Names*/
	public static final String INNER_TAB_COMPONENT = "innerTabComponent";
	public static final String IMAGE_REPOSITORY = "ImageRepository";
	public static final String TAB_COMPONENT = "tab";

	/*Admin Tab names*/
	public static final String ADMIN = "admin";
	public static final String SHOW_IMAGE_REPO_ADMIN = "AdminImageRepo";
	public static final String SHOW_DRIVER_REPO_ADMIN = "AdminDriverRepo";
	public static final String SHOW_ADD_APPS_ADMIN = "AdminOSDPackages";
	public static final String SHOW_OSD_LICENSE_ADMIN = "AdminOSDLicense";
	public static final String CONFIGURE_OSD = "ConfigureOsd";

	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	public static final String WEB_SOCKET_CONNECTION_STATUS = "webSocketConnectionStatus";

	//client
	public static final String COMPUTER_DETAILS = "computerDetails";
	public static final String COMPUTER_SELECTED = "computerSelected";
	public static final String COMPUTER_LIST = "ComputerList";
	public static final String COMPUTER_LIST_1 = "ComputerList1";
	
	/**
	 * Each message box in this group has a plain key and a _MSG key, and every value equals its
	 * field name, e.g. OSD_SERVER_IP_CHANGE_MSG holds "OSD_SERVER_IP_CHANGE_MSG".
	 */
	public static final String OSD_SERVER_IP_CHANGE = "OSD_SERVER_IP_CHANGE";
	public static final String OSD_SERVER_IP_CHANGE_MSG = "OSD_SERVER_IP_CHANGE_MSG";
	
	public static final String OSD_MEDIA_VERSION_CHANGE = "OSD_MEDIA_VERSION_CHANGE";
	public static final String OSD_MEDIA_VERSION_CHANGE_MSG = "OSD_MEDIA_VERSION_CHANGE_MSG";
	
	public static final String OSD_FEATURE_REQUEST_MESSAGE_BOX="OSD_FEATURE_REQUEST_MESSAGE_BOX";
	
	public static final String OSD_SERVER_IP_VERSION_CHANGE = "OSD_SERVER_IP_VERSION_CHANGE";
	public static final String OSD_SERVER_IP_VERSION_CHANGE_MSG = "OSD_SERVER_IP_VERSION_CHANGE_MSG";

	public static final String GET_PE_MEDIA_STATUS = "getMediaStatus";
	public static final String PE_MEDIA_MESSAGE_BOX = "PE_MEDIA_MESSAGE_BOX";
	public static final String UPDATE_PE_MEDIA = "UPDATE_PE_MEDIA";

	/**
	 * Seven entries that match Windows device setup class names; besides the network and disk
	 * classes it also lists the HID, SCSI adapter, mouse and keyboard classes, so the list is
	 * wider than the field name suggests.
	 */
	public static final String[] NETWORK_HARDDISK_DRIVER_CLASS_ARRAY = {"NET","HDC","DiskDrive","HIDClass","SCSIAdapter", "Mouse", "Keyboard" };
	public static final String HOW_IT_WORKS = "howItWorks";
	public static final String SHOW_TOOL_AUTO_DOWNLOAD = "showAutoDownload";
	
	public static final String GETTING_STARTED_DISPLAYED = "GETTING_STARTED_DISPLAYED";
	public static final String GETTING_STARTED_USER_CLOSED = "GETTING_STARTED_USER_CLOSED";
	public static final String SHOW_FEATURE_REQUEST_MSG_BOX = "featureRequest";
	public static final String IS_MESSAGE_PAGE_ALREADY_VISITED = "isMsgPageAlreadyVisited";
	/**
	 * This write key pairs with the unsuffixed OSD_FEATURE_REQUEST_MESSAGE_BOX key rather than
	 * with a _READ key, unlike the remind-later pairs below.
	 */
	public static final String OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE = "OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE";

	/*Reports*/
	public static final String OSD_REPORTS = "OSD_REPORTS";
	
	public static final String LIST_REPORTS = "listReports";
	public static final String REPORTS = "reports";

	public static final String SHOW_CREDENTIAL_DETAILS = "showCredentialDetails";
	/*Remind Later*/
	public static final String WS_PORT_BLOCKED_WRITE= "WS_PORT_BLOCKED_WRITE";
	/**
	 * From here to OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ, each remind-later message has a _WRITE
	 * and a _READ key whose values equal their names, so the two keys of a pair are always
	 * distinct strings.
	 */
	public static final String WS_PORT_BLOCKED_READ= "WS_PORT_BLOCKED_READ";
	public static final String OSD_SERVER_LICENSE_REACHED_WRITE= "OSD_SERVER_LICENSE_REACHED_WRITE";
	public static final String OSD_SERVER_LICENSE_REACHED_READ= "OSD_SERVER_LICENSE_REACHED_READ";
	public static final String OSD_LICENSE_TRIAL_WRITE= "OSD_LICENSE_TRIAL_WRITE";
	public static final String OSD_LICENSE_TRIAL_READ= "OSD_LICENSE_TRIAL_READ";
	public static final String OSD_DOMAIN_PASSWORD_CHANGED_WRITE= "OSD_DOMAIN_PASSWORD_CHANGED_WRITE";
	public static final String OSD_DOMAIN_PASSWORD_CHANGED_READ= "OSD_DOMAIN_PASSWORD_CHANGED_READ";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_WRITE= "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_WRITE";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ= "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ";
	/**
	 * These two values end in an underscore, so text appended to them stays separated from the
	 * prefix, e.g. "osd_pwd_change_" plus "5" gives "osd_pwd_change_5".
	 */
	public static final String OSD_NO_CRED= "osd_no_cred_";	
	public static final String OSD_PWD_CHANGE= "osd_pwd_change_";
	/**
	 * The value drops the _PAGE suffix of the field name, so code matching the raw string must use
	 * "OSD_PASSWORD_CHANGED".
	 */
	public static final String OSD_PASSWORD_CHANGED_PAGE = "OSD_PASSWORD_CHANGED";
	public static final String OSD_DOMAIN_PASSWORD_CHANGED = "OSD_DOMAIN_PASSWORD_CHANGED";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED = "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED";
	public static final String OSD_REQUEST_DEMO = "OSD_REQUEST_DEMO";


	/*DirectoryService Constants*/
	public static final String GET_DOMAIN_DETAILS = "getDomainDetails";
	public static final String ADD_TO_SOM_DOMAIN = "addToSomDomain";
	public static final String SYNC = "Sync";
	

	/**
	 * Same value as TAB_COMPONENT, so the two constants compare equal and either can stand for the
	 * other in string matches.
	 */
	public static final String TAB = "tab";
	public static final String SUMMARY ="summary";
	public static final String MESSAGE ="MESSAGE";
	public static final String ERROR ="ERROR";
	public static final String DASHBOARD = "dashboard";
	
	/**
	 * A pattern with two positional placeholders in java.text.MessageFormat style: formatting it
	 * with "ImageAction" and "showImages" yields "ImageAction::execute -> ActionToCall:
	 * showImages".
	 */
	public static final String ACTION_TO_CALL_LOG = "{0}::execute -> ActionToCall: {1}";
	public static final String CREATE_NEW_SHARE = "createNewShare";
	
	public static final String EMPTY_STATE = "emptyState";
	public static final String SHOW_IMAGE_REPO="showImageRepo";
	
	public static final String SHOW_TEMPLATE="showtemplate";
	public static final String GET_SERVER_SHARE_LOCATION = "serverShareLocation";
	public static final String REPLICATION_STATUS = "replicationStatus";
	public static final String REMOTE_OFFICE_ID = "RO_ID";
	public static final String SHOW_REFRESH_VIEW = "showRefreshView";
	/**
	 * Nine reserved names, all lowercase; the array holds no matching logic, so case handling and
	 * exact versus partial matching are left to the code that reads it.
	 */
	public static final String[] DISALLOWED_SHARE_NAMES={"client-data","server-data","swrepository","store","osdrepository","images","logs","html", "mdm"};
	
	
	public static final String OSD_YET_TO_REPLICATE_APPS = "OSD_YET_TO_REPLICATE_APPS";
	
	/**
	 * The package and share salt key names differ, so values stored under them in one shared map
	 * or session never overwrite each other.
	 */
	public static final String PACKAGE_CSRF_SALT_KEY_NAME = "packageCsrfPreventionSalt";
	public static final String SHARE_CSRF_SALT_KEY_NAME = "shareCsrfPreventionSalt";
}
