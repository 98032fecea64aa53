/*
 * Renders the cells and headers of a table of computers, keyed by OSD resource ID. The columns are
 * a selection checkbox, a credential label, an editable IP box with an edit icon, and a remove
 * icon. renderCell and renderHeader first let the base transformer fill the rendered attributes,
 * then replace "VALUE" for the columns they know. checkIfColumnRendererable decides which columns
 * appear at all, from the "isExport" request parameter and the user's role. Two static helpers
 * escape text before it goes into HTML attributes and JavaScript string literals.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UsmtComputerListColumnTransformer extends DefaultTransformer{

	static Logger osdLogger=Logger.getLogger("OSDLogger");

	public void renderCell(TransformerContext tableContext) {
		try {
			// Base rendering runs first so the rendered-attributes map exists; each branch below
			// only overwrites its "VALUE" entry.
			super.renderCell(tableContext);

			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
			String columnName = (String) tableContext.getPropertyName();

			// Read for every column, because the ID is used in the checkbox value, in element IDs
			// and in the JavaScript call arguments.
			Long osdResourceID = (Long)tableContext.getAssociatedPropertyValue("OSDResource.OSD_RESOURCE_ID");

			if(columnName.equals("OSDResource.OSD_RESOURCE_ID")){

				// Any value other than the literal "false" counts as an export here, so "true" or
				// an empty string blanks the cell.
				if (isExport != null && !isExport.equals("false")) {
					columnProperties.put("VALUE", "");
				}
				else{
					String checkBox = "<input type=\"checkbox\" value=\""+osdResourceID+"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
					
					columnProperties.put("VALUE", checkBox);
					
				}			
			}

			else if (columnName.equalsIgnoreCase("Credential")) {
				String value="";

				// An empty result leaves the cell as "". When there are several mapping rows, only
				// the first CREDENTIAL_ID is shown.
				DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID, null);
				if(!resourceCredentialDO.isEmpty()){
					Long credentialID = (Long) resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
					value =OSDUtil.getInstance().getCredentialinDisplayFormat(credentialID);
				}
				
				columnProperties.put("VALUE", value);
			}
			
			else if (columnName.equalsIgnoreCase("OSDResource.IP_ADDRESS")) {
				// A null IP or computer name makes toString throw; the catch below logs it and the
				// cell keeps the base rendering.
				String value =(String) tableContext.getAssociatedPropertyValue(columnName).toString();
				String computerName = (String) tableContext.getAssociatedPropertyValue("OSDResource.COMPUTER_NAME").toString();
				// The name sits inside a single-quoted JavaScript argument within a double-quoted
				// attribute, so it is JavaScript-escaped, while the IP is HTML-escaped as an input
				// value.
				String jsComputerName = escapeJsString(computerName);
				// The input starts disabled and gets id USMTTarget_<resource ID>, e.g.
				// USMTTarget_42 for ID 42; the div beside it uses the bare ID as its element id.
				value = "<table width=\"100%\"> <tbody><tr>"
						+ "<td width=\"20%\" style=\"padding-left: 0px !important;\"><input value=\""+escapeHtml(value)+"\" class=\"smallBox bodytext\" id='USMTTarget_"+osdResourceID+"' onblur=\"editIpDetails(this,"+osdResourceID+",'"+jsComputerName+"' );\" disabled></input>"
						+ "</td>"
						+ "<td width=\"80%\">"
						+ "<div id="+osdResourceID+" class='cursorPointer' style=\"background-image: url(/images/modify.png);height: 15px; background-repeat: no-repeat;\""
						+ "onclick=\"toggleTargetIP("+osdResourceID+",'"+jsComputerName+"' ); \" "
						+ "</div>"
						+ "</td>"
						+ "</tr></tbody></table>";

				columnProperties.put("VALUE", value);
				

			}
			else if (columnName.equalsIgnoreCase("Action")) {

				String computerName = (String) tableContext.getAssociatedPropertyValue("OSDResource.COMPUTER_NAME").toString();
				String actionStr = "<div style=\"padding-left:10px\" ><img onclick=\"removeUSMTTarget('"
						+ osdResourceID
						+ "','"
						+ escapeJsString(computerName)
						+ "')\" src=\"/images/remove.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"/></div>";

				columnProperties.put("VALUE", actionStr);
			}
		} catch (Exception e) {
			// Only a warning without the exception is logged, and whatever the base renderer set
			// is left in place.
			osdLogger.log(Level.WARNING, "Exception in UsmtComputerListColumnTransformer : renderCell");
		}
	}
	
	/**
	 * The checkbox column is found by its localized display name, so matching depends on the I18N
	 * message. Select-all is emitted only when "isExport" is absent altogether and the login ID
	 * has the OSD_Imaging_Write role; otherwise the header is empty.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = (String) tableContext.getDisplayName();
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll ="";
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if(isExport == null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
					
					checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">"; 
				}

				headerProperties.put("VALUE", checkAll);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in UsmtComputerListColumnTransformer : renderHeader");
		}
	}
	
	/**
	 * Returns "" for null. Example: a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * On an export with isExport "true" (any case), the Action and checkbox columns are dropped.
	 * Otherwise Action depends on the servlet container's role check, and every other column
	 * defers to the base class.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();

		String isExport = request.getParameter("isExport");
		if(isExport !=null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDResource.OSD_RESOURCE_ID"))){
			return false;
		}
		
		if (columnAlias.equalsIgnoreCase("Action")) {
			return request.isUserInRole("OSD_Imaging_Write");
		
		}else{
			return super.checkIfColumnRendererable(tableContext);
		}	
	}
	

}
