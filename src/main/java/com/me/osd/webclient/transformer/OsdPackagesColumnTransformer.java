/*
 * Formats cells of an OS deployment package table and decides which columns show. Modified time
 * becomes a date string, and package type and OS platform codes become localized names, with "--"
 * for unknown codes. The Action cell carries a PAYLOAD flag copied from the
 * http_repo_edit_in_progress parameter. Action and checkbox are dropped from exports and otherwise
 * require a write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OsdPackagesColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void renderCell(TransformerContext context) {
		try {
			super.renderCell(context);
			HttpServletRequest request = context.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap result = context.getRenderedAttributes();
			String colAlias = (String) context.getPropertyName();
			// A stored -1 leaves the superclass rendering untouched; a null value throws on
			// unboxing and is caught below.
			if (colAlias.equals("OSDPackage.MODIFIED_TIME")) {
				Long modTime = (Long) context
				.getAssociatedPropertyValue(colAlias);
				if ((modTime).longValue() != -1) {
					result.put("VALUE", OSDUtil.getInstance()
							.getDateString(modTime));
				}
			} else if (colAlias.equals("OSDPackage.PACKAGE_TYPE")) {
				// Parsing through toString accepts any numeric type; a code equal to LONG_TWO
				// gives the application package label, while a code matching neither constant
				// leaves "--".
				Long pkgType = Long.parseLong(context.getAssociatedPropertyValue(
						colAlias).toString());
				String type = "--";
				if (pkgType == OSDConstants.LONG_ONE) {
					type = I18N.getMsg("osd.package.DRIVER_PACKAGE",new Object[0]);
				} else if (pkgType == OSDConstants.LONG_TWO) {
					type = I18N.getMsg("osd.package.APPLICATION_PACKAGE",new Object[0]);
				}
				result.put("VALUE", type);
			} else if (colAlias.equals("OSDPackage.OS_PLATFORM")) {
				// Codes equal to LONG_ONE, LONG_TWO or LONG_THREE map to the Windows, Mac or Linux
				// label; anything else keeps "--".
				Long ostype = Long.parseLong(context.getAssociatedPropertyValue(
						colAlias).toString());
				String osType = "--";
				if (ostype == OSDConstants.LONG_ONE) {
					osType = I18N.getMsg("osd.common.WINDOWS",new Object[0]);
				} else if (ostype == OSDConstants.LONG_TWO) {
					osType = I18N.getMsg("osd.common.MAC",new Object[0]);
				} else if (ostype == OSDConstants.LONG_THREE) {
					osType = I18N.getMsg("osd.common.LINUX",new Object[0]);
				}
				result.put("VALUE", osType);
			} else if(colAlias.equals("Action")) {
				JSONObject disabledJSON = new JSONObject();
					// The parameter is stored exactly as getOSDParameter returns it, without
					// conversion.
					disabledJSON.put("httpRepoEditInProgress",OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress"));
				result.put("PAYLOAD", disabledJSON);
			}
		} catch (Exception e) {
			osdLogger
			.log(
					Level.WARNING,
					"Exception in OsdPackagesColumnTransformer : renderCell");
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
					"Exception in OsdPackagesColumnTransformer : renderHeader");
		}
	}

	/**
	 * Exports drop Action and checkbox; otherwise those two need either write role, and other
	 * columns defer to the superclass.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext context)
	throws Exception {
		String colAlias = (String) context.getPropertyName();
		HttpServletRequest request = context.getRequest();
		String isExport = request.getParameter("isExport");
		if (isExport != null && isExport.equalsIgnoreCase("true")) {
			if (colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox")) {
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
