/*
 * Turns the resource-ID cell of a table of machines with the imaging agent into a localized
 * create-image button. Clicking it calls startImage with that row's resource ID and then
 * closeDialog. Other columns keep the base rendering.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ImageAgentInstalledColumnTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");	

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			String startImage = I18N.getMsg("osd.common.CREATE_IMAGE");
			// Read before the column check, so a row with a null resource ID fails for every
			// column. Each of its cells then keeps the base rendering, and a warning is logged.
			String resourceId = tableContext.getAssociatedPropertyValue("ImagingAgentInstalled.OSD_RESOURCE_ID").toString();

			if (columnName.equalsIgnoreCase("OSDResource.OSD_RESOURCE_ID")) {
				// The ID is written unquoted into the onclick call, so the script receives it as a
				// number literal.
				String value = "<input name=\"OK\" class=\"primaryActionBtn\" value=\""+startImage+"\" type=\"button\" id=\"submitButton\" onclick=\"startImage("+resourceId+");closeDialog()\">";
				columnProperties.put("VALUE", value);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Exception in ImageLibraryColumnTransformer : renderCell" + e);
		}
	}
}
