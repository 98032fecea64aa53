/*
 * Rewrites cells of a table of deployed MAC addresses and decides which of its columns appear. The
 * live-status and machine-type columns turn numeric codes into localized labels, or "--" when the
 * value is missing. The checkbox column gets a PAYLOAD JSON telling whether that row may be
 * selected and why not. Column visibility depends on whether the request is an export, whether the
 * endpoint service is enabled and the user's write roles.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicenseMachineViewColmnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");

	public void renderCell(TransformerContext context) {
		try {
			super.renderCell(context);
			HttpServletRequest request = context.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap result = context.getRenderedAttributes();
			String colAlias = (String) context.getPropertyName();

			String macAddress = (String) context
					.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS");

			// True when checkIfRetiredEnabled(1) returns zero or more, false only on a negative
			// result; it is evaluated for every cell, including columns that never read it.
			Boolean retireLimitScope = (OSDLicenseUtil.getInstance()
					.checkIfRetiredEnabled(1) < 0) ? Boolean.FALSE : Boolean.TRUE;

			// A null or empty VALUE becomes "--"; a code equal to the deployed or retired constant
			// becomes its label; any other number stays as the raw code; non-numeric text throws
			// NumberFormatException, which the outer catch logs.
			if (colAlias.equals("DeployedMACAddresses.LIVE_STATUS")) {
				if (result.get("VALUE") != null
						&& !result.get("VALUE").toString().equals("")) {
					if (Integer.parseInt(result.get("VALUE").toString()) == OSDConstants.TARGET_DEPLOYED_STATUS) {
						result.put("VALUE", I18N.getMsg("osd.license.DEPLOYED",new Object[0]));
					} else if (Integer.parseInt(result.get("VALUE").toString()) == OSDConstants.TARGET_RETIRED_STATUS) {
						result.put("VALUE",
								I18N.getMsg("osd.license.RETIRED",new Object[0]));
					}
				} else {
					result.put("VALUE", "--");
				}
			} else if (colAlias.equals("DeployedMACAddresses.MACHINE_TYPE")) {
				if (result.get("VALUE") != null
						&& !result.get("VALUE").toString().equals("")) {
					if (Integer.parseInt(result.get("VALUE").toString()) == OSDConstants.SERVER_OS_STATUS) {
						result.put("VALUE",
								I18N.getMsg("osd.license.SERVER",new Object[0]));
					} else if (Integer.parseInt(result.get("VALUE").toString()) == OSDConstants.DESKTOP_OS_STATUS) {
						result.put("VALUE", I18N.getMsg(
								"osd.license.WORKSTATION",new Object[0]));
					} 
				} else {
					result.put("VALUE", "--");
				}
			} else if (colAlias.equals("checkbox")) {
				JSONObject disabledJSON = new JSONObject();
				Boolean hidden = Boolean.FALSE;
				String disableRemarks = "";
				if (OSDDeploymentUtil.getInstance().isMACAddressesRetired(
						macAddress)) {
					hidden = Boolean.TRUE;
					disableRemarks = I18N.getMsg("osd.license.RETIRED",new Object[0]);
				} else if (LicenseProvider.getInstance().getDCLicenseAPI()
						.isManagedMacAddress(macAddress,
								CustomerInfoUtil.getInstance().getCustomerId())) {
					hidden = Boolean.TRUE;
					disableRemarks = I18N.getMsg(
							"osd.license.MANAGED_COMPUTERS",new Object[0]);
				}

				else if (retireLimitScope) {
					hidden = Boolean.TRUE;
					disableRemarks = I18N.getMsg(
							"osd.license.RETIRE_LIMIT_REACHED",new Object[0]);
				}

				// Both keys are written on every checkbox cell, including selectable rows.
				disabledJSON.put("isDisabled", hidden);
				disabledJSON.put("remarks", disableRemarks);
				result.put("PAYLOAD", disabledJSON);

			}
			
			
		} catch (Exception e) {
			osdLogger
			.log(
					Level.WARNING,
					"Exception in LicenseMachineViewColmnTransformer : renderCell",
					e);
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
					"Exception in LicenseMachineViewColmnTransformer : renderHeader");
		}
	
	}

	/**
	 * With isExport=true (any case) the Action column is dropped; checkBox is hidden whenever the
	 * endpoint service is off, export or not; Action is otherwise shown only to users in either
	 * write role; every other column defers to the superclass.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext context)
	throws Exception {
		String colAlias = (String) context.getPropertyName();
		HttpServletRequest request = context.getRequest();
		String isExport = request.getParameter("isExport");
		if (isExport != null && isExport.equalsIgnoreCase("true")) {
			if (colAlias.equalsIgnoreCase("Action")) {
				return false;
			}
		}
		boolean isEndptSecurityScope = LicenseProvider.getInstance().isEndpointServiceEnabled();
		if(colAlias.equalsIgnoreCase("checkBox")) {
			if(!isEndptSecurityScope) {
				return false;
			}
		}
		if (colAlias.equalsIgnoreCase("Action")) {
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
        }
        else {
        	    return super.checkIfColumnRendererable(context);
        }	
	}

}
