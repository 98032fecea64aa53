/*
 * Serves deployment user accounts backed by the DeploymentUsers table. It lists local users and
 * the three allowed groups, adds a user after a fixed chain of checks, deletes by ID, validates
 * lists of user IDs and domain users, and turns a user-account DataObject into plain maps. Each
 * check either returns TRUE or throws an APIException with its own code, so the first failing
 * check decides the error. addDeploymentUser and deleteDeploymentUser wrap APIException into a
 * WebApplicationException carrying an error response. The two list methods log any failure and
 * throw a bare WebApplicationException.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class DeploymentUsersService {

	/**
	 * java.util.logging returns the same logger instance for the same name, so every instance of
	 * this class writes to the shared "OSDLogger".
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Used only by validateDomainUserName, to check domain user names against the domain.
	 */
	OSDDomainService osdDomainService= new OSDDomainService();
	
	/**
	 * Builds one Hashtable per selected row, holding ID, name, group and a Boolean complexity
	 * flag. Any exception, including a failed parse, is logged, and the method then ends in the
	 * throw below.
	 */
	public List<Hashtable> getDeploymentUsersList() {
		List<Hashtable> usersList = new ArrayList<>();
		try {
			// Only rows whose DEPLOYMENT_USER_STATUS matches 1 under this criteria are listed.
			// getUserAccountDetails applies no such filter to the rows it receives.
			Criteria activeUsersCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"),
					1, 0);
			DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(activeUsersCriteria);
			Iterator<Row> usersItr = usersDO.getRows("DeploymentUsers");
			while (usersItr.hasNext()) {
				Row userRow = usersItr.next();
				Hashtable userHash = new Hashtable();
				userHash.put(DeploymentUsersServiceConstants.USER_ID, userRow.get("DEPLOYMENT_USER_ID"));
				userHash.put(DeploymentUsersServiceConstants.USER_NAME, userRow.get("USER_NAME"));
				userHash.put(DeploymentUsersServiceConstants.GROUP_NAME, userRow.get("GROUP_NAME"));
				// The stored value is parsed from its string form and unboxed for the comparison.
				// 1 becomes TRUE and any other number, such as 0, becomes FALSE. A null column
				// makes toString throw, which lands in the catch.
				Integer passwordComplexity = Integer.parseInt(userRow.get("PASSWORD_COMLPEXITY").toString());
				userHash.put(DeploymentUsersServiceConstants.IS_PASSWORD_COMPLEXITY_ENABLED,
						passwordComplexity == DeploymentUsersServiceConstants.COMPLEX_PASSWORD_ENABLED_STATUS
								? Boolean.TRUE
								: Boolean.FALSE);
				usersList.add(userHash);
			}
			return usersList;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Deployment User list from db", e);
		}
		// Reached only after the catch runs, since the try block returns on success. JAX-RS gives
		// a WebApplicationException with no arguments a 500 status.
		throw new WebApplicationException();
	}

	/**
	 * Returns one Hashtable per entry of ALLOWED_GROUPS, in array order (Administrators, Guests,
	 * Users). Each holds a localized label and the raw group name.
	 */
	public List<Hashtable> getAllowedGroups() {
		try {
			List<Hashtable> allowedGroups = new ArrayList<>();
			for (String groupName : DeploymentUsersServiceConstants.ALLOWED_GROUPS) {
				Hashtable groupHash = new Hashtable();
				// A group name matching none of these cases gets no label but still receives
				// GROUP_NAME below.
				switch (groupName) {
				case DeploymentUsersServiceConstants.ADMINISTRATORS_GROUP_NAME:
					groupHash.put(DeploymentUsersServiceConstants.GROUP_NAME_LABEL, I18N.getMsg("osd.deployment.template.ADMINISTRATOR"));
					break;
				case DeploymentUsersServiceConstants.GUESTS_GROUP_NAME:
					groupHash.put(DeploymentUsersServiceConstants.GROUP_NAME_LABEL, I18N.getMsg("osd.deployment.template.GUESTS"));
					break;
				case DeploymentUsersServiceConstants.USERS_GROUP_NAME:
					groupHash.put(DeploymentUsersServiceConstants.GROUP_NAME_LABEL, I18N.getMsg("osd.deployment.template.USERS"));
					break;
				}
				groupHash.put(DeploymentUsersServiceConstants.GROUP_NAME, groupName);
				allowedGroups.add(groupHash);
			}
			return allowedGroups;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting allowed groups list...", e);
		}
		throw new WebApplicationException();
	}

	/**
	 * Checks run in this order: empty map, required keys, field checks, uniqueness, then insert.
	 * Every APIException along the way is turned into a WebApplicationException carrying an error
	 * response. On success the returned hash holds the addition status and the new USER_ID.
	 */
	public Hashtable addDeploymentUser(Map userMap, User user) {
		try {
			if (userMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			// Only the first absent key is reported, checked in the order userName, password,
			// groupName, isPasswordComplexityEnabled. For example, {userName, password} reports
			// groupName as the parameter of GENERIC0003. containsKey only tests presence, so a key
			// mapped to any value passes this step.
			String missingParam = !userMap.containsKey(DeploymentUsersServiceConstants.USER_NAME) ? DeploymentUsersServiceConstants.USER_NAME :
				  !userMap.containsKey(DeploymentUsersServiceConstants.PASSWORD) ? DeploymentUsersServiceConstants.PASSWORD :
				  !userMap.containsKey(DeploymentUsersServiceConstants.GROUP_NAME) ? DeploymentUsersServiceConstants.GROUP_NAME :
				  !userMap.containsKey(DeploymentUsersServiceConstants.IS_PASSWORD_COMPLEXITY_ENABLED) ? DeploymentUsersServiceConstants.IS_PASSWORD_COMPLEXITY_ENABLED : null;
			if(missingParam!=null){
				throw new APIException("GENERIC0003", null, new String[]{missingParam});
			}
			Hashtable outputHash = new Hashtable();
			// Validation either returns TRUE or throws, so reaching the next line means every
			// check passed.
			Boolean userAdditionStatus = validateDeploymentUserHash(userMap);
			// The insert can still report FALSE without an error, when addNewDeploymentUser gets a
			// null or empty result back.
			userAdditionStatus = userAdditionStatus ? addNewDeploymentUser(userMap, outputHash) : userAdditionStatus;
			outputHash.put(DeploymentUsersServiceConstants.DEPLOYMENT_USER_ADDITION_STATUS, userAdditionStatus);
			return outputHash;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Deletion is left to DeploymentUsersUtil. A false result is logged and reported as
	 * GENERIC0005. On success the response holds only a TRUE delete status.
	 */
	public Hashtable deleteDeploymentUser(Long userID) {
		try {
			Hashtable deleteResponseHash = new Hashtable();
			if (!DeploymentUsersUtil.getInstance().deleteDeploymentUser(userID)) {
				osdLogger.log(Level.WARNING, "Unable to delete Deployment User...");
				throw new APIException("GENERIC0005");
			}
			deleteResponseHash.put(DeploymentUsersServiceConstants.DEPLOYMENT_USER_DELETE_STATUS, Boolean.TRUE);
			return deleteResponseHash;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	/**
	 * Runs the checks in a fixed order: user name, group, password, then name-and-group
	 * uniqueness. The complexity flag goes through Boolean.parseBoolean on its string form, so
	 * anything but "true" in any case, such as "yes" or "1", turns complexity off.
	 */
	private Boolean validateDeploymentUserHash(Map userMap) throws APIException {
		Boolean isValidUser = isUserNameValid(userMap.get(DeploymentUsersServiceConstants.USER_NAME).toString());
		isValidUser = isValidUser ? isGroupNameValid(userMap.get(DeploymentUsersServiceConstants.GROUP_NAME).toString()) : isValidUser;
		isValidUser = isValidUser ? isPasswordValid(userMap.get(DeploymentUsersServiceConstants.PASSWORD).toString(),
				Boolean.valueOf(Boolean.parseBoolean(userMap.get(DeploymentUsersServiceConstants.IS_PASSWORD_COMPLEXITY_ENABLED).toString())),
				userMap.get(DeploymentUsersServiceConstants.USER_NAME).toString()) : isValidUser;
		isValidUser = isValidUser ? userAvailability(userMap.get(DeploymentUsersServiceConstants.USER_NAME).toString(),
				userMap.get(DeploymentUsersServiceConstants.GROUP_NAME).toString()) : isValidUser;
		return isValidUser;
	}

	/**
	 * USER_NAME_REGEX already limits names to 1–20 letters, digits, underscores or hyphens. The
	 * earlier length test only picks a more specific code: a 21-character name gets OSDUSER0002
	 * rather than OSDUSER0003.
	 */
	private Boolean isUserNameValid(String userName) throws APIException {
		if ((userName == null) || (userName.isEmpty())) {
			throw new APIException("OSDUSER0001");
		}
		if (userName.length() > DeploymentUsersServiceConstants.USER_NAME_MAX_LENGTH) {
			throw new APIException("OSDUSER0002");
		}
		if (!userName.matches(DeploymentUsersServiceConstants.USER_NAME_REGEX)) {
			throw new APIException("OSDUSER0003");
		}
		// A name equal to a group name in any case, such as "users", is rejected with OSDUSER0004.
		if ((userName.equalsIgnoreCase(DeploymentUsersServiceConstants.ADMINISTRATORS_GROUP_NAME))
				|| (userName.equalsIgnoreCase(DeploymentUsersServiceConstants.GUESTS_GROUP_NAME)) || (userName.equalsIgnoreCase(DeploymentUsersServiceConstants.USERS_GROUP_NAME))) {
			throw new APIException("OSDUSER0004");
		}
		return Boolean.TRUE;
	}

	/**
	 * Matching is case-insensitive, so "administrators" passes. The caller's map is not changed,
	 * so the group keeps the case it was given.
	 */
	private Boolean isGroupNameValid(String groupName) throws APIException {
		if ((groupName == null) || (groupName.isEmpty())) {
			throw new APIException("OSDUSER0005");
		}
		if ((!groupName.equalsIgnoreCase(DeploymentUsersServiceConstants.ADMINISTRATORS_GROUP_NAME))
				&& (!groupName.equalsIgnoreCase(DeploymentUsersServiceConstants.GUESTS_GROUP_NAME))
				&& (!groupName.equalsIgnoreCase(DeploymentUsersServiceConstants.USERS_GROUP_NAME))) {
			throw new APIException("OSDUSER0006");
		}
		return Boolean.TRUE;
	}

	/**
	 * Every password must have 1 to PASSWORD_MAX_LENGTH (127) characters. With complexity on, it
	 * also needs at least 6 characters, must not contain the user name, and must draw on three
	 * character classes.
	 */
	private Boolean isPasswordValid(String password, Boolean isPasswordComplexityEnabled, String userName)
			throws APIException {
		if ((password == null) || (password.isEmpty())) {
			throw new APIException("OSDUSER0007");
		}
		if (password.length() > DeploymentUsersServiceConstants.PASSWORD_MAX_LENGTH) {
			throw new APIException("OSDUSER0008");
		}
		if (isPasswordComplexityEnabled.booleanValue()) {
			if (password.length() < DeploymentUsersServiceConstants.COMPLEX_PASSWORD_MIN_LENGTH) {
				throw new APIException("OSDUSER0009");
			}
			// The test is case-sensitive and only applies to names longer than two characters.
			// "bob" rejects "xbob12A!", while "BOB" in the password or a two-letter name like "al"
			// is not caught.
			if ((password.contains(userName)) && (userName.length() > 2)) {
				throw new APIException("OSDUSER0010");
			}
			// A complex password needs characters from at least three of the four classes
			int upper = 0;
			int lower = 0;
			int num = 0;
			int symbol = 0;
			// Each class flag becomes 1 the first time a character of that class appears, so the
			// sum below counts distinct classes from 0 to 4. Only ASCII letters and digits are
			// classed; spaces, accented letters and punctuation all count as symbols. "abcDEF"
			// scores 2 and fails, while "abcDE1" scores 3 and passes.
			for (int i = 0; i < password.length(); i++) {
				if ((password.charAt(i) >= 'a') && (password.charAt(i) <= 'z')) {
					lower = 1;
				} else if ((password.charAt(i) >= 'A') && (password.charAt(i) <= 'Z')) {
					upper = 1;
				} else if ((password.charAt(i) >= '0') && (password.charAt(i) <= '9')) {
					num = 1;
				} else {
					symbol = 1;
				}
			}
			if (upper + lower + num + symbol < 3) {
				throw new APIException("OSDUSER0011");
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * The lookup uses both the name and the group. A null or empty result means no match, so the
	 * user is available; any match gives OSDUSER0012.
	 */
	private Boolean userAvailability(String userName, String groupName) throws APIException {
		DataObject deploymentUsersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(userName, groupName);
		if ((deploymentUsersDO == null) || (deploymentUsersDO.isEmpty())) {
			return Boolean.TRUE;
		}
		throw new APIException("OSDUSER0012");
	}
	
	/**
	 * Writes the new user's DEPLOYMENT_USER_ID into the caller's outputHash. That is how
	 * addDeploymentUser returns the ID. Any exception from the insert or the read is logged and
	 * rethrown as GENERIC0005 carrying its message.
	 */
	private Boolean addNewDeploymentUser(Map userMap, Hashtable outputHash) throws APIException {
		try {
			DataObject deploymentUserDO = DeploymentUsersUtil.getInstance().addUser(userMap);
			if ((deploymentUserDO == null) || (deploymentUserDO.isEmpty())) {
				return Boolean.FALSE;
			}
			outputHash.put(DeploymentUsersServiceConstants.USER_ID,
					deploymentUserDO.getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID"));
			return Boolean.TRUE;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while adding new deployment user...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}
	
	/**
	 * Loads the users table once (null criteria) and then looks up each ID in memory, so there is
	 * one query however long the list is. An empty list returns TRUE. The first unknown ID throws
	 * OSDUSER0013, which is not wrapped here; only DataAccessException is converted, to
	 * GENERIC0005.
	 */
	public Boolean validateDeploymentUserIDList(List userIDList) throws APIException{
		try{
			DataObject deploymentUsersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(null);
			Iterator userIDIte = userIDList.iterator();
			while(userIDIte.hasNext()){
				Criteria deploymentUserCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userIDIte.next(),0);
				Row deploymentUsersDORow = deploymentUsersDO.getRow("DeploymentUsers", deploymentUserCriteria);
				if(deploymentUsersDORow==null){
					throw new APIException("OSDUSER0013");
				}
			}
			return Boolean.TRUE;
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while validating domain userID list...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}
	
	/**
	 * isADDomain is parsed with Boolean.parseBoolean, so only "true" in any case selects AD. The
	 * loop stops at the first user the domain service rejects and returns FALSE. An empty list
	 * returns TRUE.
	 */
	public Boolean validateDomainUserName(List domainUsersList,Map domainDetailsMap) throws Exception{
		String domainName = domainDetailsMap.get("domainName").toString();
		Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());
		Iterator domainUsersIte = domainUsersList.iterator();
		Boolean isValidDomainUser = Boolean.TRUE;
		while(domainUsersIte.hasNext()){
			Map domainUserMap = (Map)domainUsersIte.next();
			String domainUserName = domainUserMap.get(DeploymentUsersServiceConstants.USER_NAME).toString();
			String domainGroupName = domainUserMap.get(DeploymentUsersServiceConstants.GROUP_NAME).toString();
			isValidDomainUser = osdDomainService.validateDomainUserName(domainName, domainUserName,isADDomain);
			// A bad group does not return FALSE here: isGroupNameValid throws OSDUSER0005 or
			// OSDUSER0006 out of this method instead.
			isValidDomainUser = isValidDomainUser?isGroupNameValid(domainGroupName):isValidDomainUser;
			if(!isValidDomainUser){
				break;
			}
		}
		return isValidDomainUser;
	}
	
	/**
	 * Each key appears only when its table is in the DataObject, so an object with none of the
	 * three tables yields an empty map. Local users use the same complexity mapping as
	 * getDeploymentUsersList.
	 */
	public Map getUserAccountDetails(DataObject userAccountsDO) throws APIException{
		try{
			Map userAccountsMap = new HashMap<>();
			if(userAccountsDO.containsTable("DeploymentTemplate")){
				// Takes the value from the first DeploymentTemplate row only.
				userAccountsMap.put(DeploymentUsersServiceConstants.DELETE_EXISTING_USERS, userAccountsDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS"));
			}

			if(userAccountsDO.containsTable("DeploymentUsers")){
				List localUsersList = new ArrayList<>();
				Iterator localUsersIte = userAccountsDO.getRows("DeploymentUsers");
				while(localUsersIte.hasNext()){
					Row localUsersRow = (Row)localUsersIte.next();
					Map localUserMap = new HashMap<>();
					localUserMap.put(DeploymentUsersServiceConstants.USER_ID, localUsersRow.get("DEPLOYMENT_USER_ID"));
					localUserMap.put(DeploymentUsersServiceConstants.USER_NAME, localUsersRow.get("USER_NAME"));
					localUserMap.put(DeploymentUsersServiceConstants.GROUP_NAME, localUsersRow.get("GROUP_NAME"));
					Integer passwordComplexity = Integer.parseInt(localUsersRow.get("PASSWORD_COMLPEXITY").toString());
					localUserMap.put(DeploymentUsersServiceConstants.IS_PASSWORD_COMPLEXITY_ENABLED,
							passwordComplexity == DeploymentUsersServiceConstants.COMPLEX_PASSWORD_ENABLED_STATUS
									? Boolean.TRUE
									: Boolean.FALSE);
					localUsersList.add(localUserMap);
				}
				userAccountsMap.put(DeploymentUsersServiceConstants.LOCAL_USERS, localUsersList);
			}

			if(userAccountsDO.containsTable("DomainUserAccounts")){
				List domainUsersList = new ArrayList<>();
				Iterator domainUsersIte = userAccountsDO.getRows("DomainUserAccounts");
				while(domainUsersIte.hasNext()){
					Row domainUsersRow = (Row)domainUsersIte.next();
					Map domainUserMap = new HashMap<>();
					domainUserMap.put(DeploymentUsersServiceConstants.USER_ID, domainUsersRow.get("DOMAIN_USER_ACCOUNT_ID"));
					domainUserMap.put(DeploymentUsersServiceConstants.USER_NAME, domainUsersRow.get("USER_ACCOUNT_NAME"));
					domainUserMap.put(DeploymentUsersServiceConstants.GROUP_NAME, domainUsersRow.get("USER_ACCOUNT_GROUP_NAME"));
					// This key is the literal "guid", not a constant. Domain users carry it and
					// local users do not.
					domainUserMap.put("guid", domainUsersRow.get("USER_ACCOUNT_GUID"));
					domainUsersList.add(domainUserMap);
				}
				userAccountsMap.put(DeploymentUsersServiceConstants.DOMAIN_USERS, domainUsersList);
			}
		
			return userAccountsMap;
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting user accounts..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}
}
