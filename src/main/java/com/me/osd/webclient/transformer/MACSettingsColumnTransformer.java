/*
 * Builds the "User Accounts" cell of a MAC settings table and controls which columns show. For
 * each row it loads the settings record together with its related user, domain-user, backup and
 * profile rows, counts them, and publishes whether any users are configured as isUsersConfigured
 * in PAYLOAD. Action, checkbox and User Accounts are left out of exports; outside exports, Action
 * and checkbox need a write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MACSettingsColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void renderCell(TransformerContext context) {
		try {
			super.renderCell(context);
			HttpServletRequest request = context.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap result = context.getRenderedAttributes();
			String colAlias = (String) context.getPropertyName();
			// Cast straight to Long; a value of another type throws ClassCastException, which the
			// catch below logs.
			Long macId = (Long) context
			.getAssociatedPropertyValue("MAC_SETTINGS_ID");
			if(colAlias.equalsIgnoreCase("User Accounts")) {
					SelectQuery userQuery = new SelectQueryImpl(
							new Table("MACToComputerSettings"));
					// All four joins hang off MACToComputerSettings on MAC_SETTINGS_ID, so one
					// fetch returns the settings row and its related rows from each table.
					userQuery.addJoin(new Join("MACToComputerSettings",
							"MacToUserMapping", new String[] { "MAC_SETTINGS_ID" },
							new String[] { "MAC_SETTINGS_ID" }, 1));
					userQuery.addJoin(new Join("MACToComputerSettings",
							"MacToDomainUserMapping", new String[] { "MAC_SETTINGS_ID" },
							new String[] { "MAC_SETTINGS_ID" }, 1));
					userQuery
							.addJoin(new Join("MACToComputerSettings", "USMTBackupToMacRel",
									new String[] { "MAC_SETTINGS_ID" },
									new String[] { "MAC_SETTINGS_ID" }, 1));
					userQuery
					.addJoin(new Join("MACToComputerSettings", "UserProfileToMacRel",
							new String[] { "MAC_SETTINGS_ID" },
							new String[] { "MAC_SETTINGS_ID" }, 1));
							
						// Selecting every column keeps rows of all joined tables in the
						// DataObject, which size() then counts per table.
						userQuery.addSelectColumn(Column.getColumn(null, "*"));
						userQuery.setCriteria(new Criteria(Column.getColumn(
								"MACToComputerSettings", "MAC_SETTINGS_ID"), macId, 0));
						DataObject userObject = OSDUtil.getInstance().getPersistence()
								.get(userQuery);
						// Example: 0 local users, 2 domain users and no backup rows give
						// disableCount true; only when all three counts are 0 is it false.
						int migratedUserCount = userObject.size("MacToUserMapping");
						int migratedDomainUserCount = userObject
								.size("MacToDomainUserMapping");
						int backupUserCount = 0;
						// The backup count is read from UserProfileToMacRel only when
						// USMTBackupToMacRel is present in the result; otherwise it stays 0.
						if(userObject.containsTable("USMTBackupToMacRel")){
							backupUserCount = userObject.size("UserProfileToMacRel");
						}
						Boolean disableCount = migratedUserCount > 0
								|| migratedDomainUserCount > 0 || backupUserCount > 0;
					JSONObject disabledJSON = new JSONObject().put("isUsersConfigured",
					disableCount);
					result.put("PAYLOAD", disabledJSON);
				}

			
		} catch (Exception e) {
			osdLogger
			.log(
					Level.WARNING,
					"Exception in MACSettingsColumnTransformer : renderCell");
		}

	}

	@Override
	public void renderHeader(TransformerContext context) throws Exception {
		try {
			super.renderHeader(context);
			HttpServletRequest request = context.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap result = context.getRenderedAttributes();
			String displayName = context.getDisplayName();
		} catch (Exception e) {
			osdLogger
			.log(
					Level.WARNING,
					"Exception in MACSettingsColumnTransformer : renderHeader");
		}
	}

	/**
	 * Exports drop Action, checkbox and User Accounts; outside exports Action and checkbox require
	 * either write role, while User Accounts and all other columns go to the superclass check.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext context)
	throws Exception {
		String colAlias = (String) context.getPropertyName();
		HttpServletRequest request = context.getRequest();
		String isExport = request.getParameter("isExport");
		if (isExport != null && isExport.equalsIgnoreCase("true")) {
			if (colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox") || colAlias.equalsIgnoreCase("User Accounts")) {
				return false;
			}
		}
		if (colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox")) {
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
        }
        else {
        	    return super.checkIfColumnRendererable(context);
        }	
	}

}
