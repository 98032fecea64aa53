/*
 * Controls how the cells of a deployment audit table are rendered and which of its columns appear.
 * renderCell first lets the base transformer fill the cell. It then overrides VALUE or adds a JSON
 * PAYLOAD depending on the column name, reading other columns of the same row through
 * getAssociatedPropertyValue. Several branches depend on the isExport request parameter.
 * checkIfColumnRendererable hides the action and checkbox columns in exports and from users
 * without a write role. Exceptions in renderCell and renderHeader are logged and swallowed.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentAuditColumnTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");
	public static final String DEPLOYMENT_START_TIME = "DeploymentDetails.START_TIME";
	public static final String DEPLOYMENT_COMPLETED_TIME = "DeploymentDetails.COMPLETED_TIME";
	public static final String DEPLOYMENT_REMARKS = "DeploymentDetails.REMARKS";
	public static final String ERROR_CODE = "DeploymentErrorCode.SYSTEM_ERROR_CODE";
	public static final String DEPLOYMENT_STATUS = "DeploymentDetails.DEPLOYMENT_STATUS";
	public static final String POST_DEPLOYMENT_STATUS = "PostDeploymentStatus";

	@Override
	public void renderCell(TransformerContext tableContext) {
		try{
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();

			if(columnName.equalsIgnoreCase("checkbox")) {
				// The status must be present in the row; a null value throws on unboxing, the
				// outer catch logs it, and no PAYLOAD is set.
				int deploymentStatus = (Integer) tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);

				JSONObject deploymentJSON = new JSONObject();
				// deployment statuses in which the target can still be terminated
				ArrayList<Integer> terminateTargetStatuses = new ArrayList<Integer>(Arrays.asList(-3, 
						-2, 0, 1, 
						5, 6, 7, 
						8, 9, 10, 
						11, 12, 13, 
						15, 17, 19, 20));
				// The checkbox is disabled for any status outside the list; for example, status 2
				// gives isDisabled true and status 0 gives false.
				deploymentJSON.put("isDisabled",  !terminateTargetStatuses.contains(deploymentStatus));
				columnProperties.put("PAYLOAD", deploymentJSON);
			}
			else if (columnName.equalsIgnoreCase(DeploymentAuditColumnTransformer.DEPLOYMENT_START_TIME)) {
				Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
				columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
			}
			else if (columnName.equalsIgnoreCase("Duration")) {
				
				Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
				Long createdTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_COMPLETED_TIME);
				
				// A negative completed time is treated as still running, so the duration runs up
				// to now. For example, start 1000 and completed 4000 give 3000 ms, while completed
				// -1 at time 9000 gives 8000 ms. A null time throws and is logged.
				Long duration = createdTime >=0 ? createdTime - initiatedTime : System.currentTimeMillis() -initiatedTime;
				String durationStr = OSDUtil.getInstance().getDurationString(duration);
				columnProperties.put("VALUE", durationStr);

			} else if (columnName.equals("OSDDeploymentTaskStatus.TASK_COMPLETED_AT")) {

				String value = "";
				try
				{
					// A null completion time makes toString throw NullPointerException, which the
					// inner catch turns into the manual label. A value of -3 gives the live task
					// label, and any other number gives the scheduled label. A non-numeric value
					// reaches the outer catch instead.
					value = tableContext.getAssociatedPropertyValue(columnName).toString();
					Long completedVal = Long.parseLong(value);
					if (completedVal == -3L) {
						value = I18N.getMsg("osd.task.persistent.LIVE_TASK");
					} else {
						value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT");
					}
				}
				catch (NullPointerException nullEx)
				{
					value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
				}
				columnProperties.put("VALUE", value);
			} else if (columnName.equals(DEPLOYMENT_REMARKS)) {
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				// Any isExport value other than false counts as an export here, whereas the status
				// columns below need exactly true.
				if (isExport != null && !isExport.equalsIgnoreCase("false")) {

					columnProperties.put("VALUE", value);
				} else {

					// Outside exports, VALUE is not overwritten; only a payload with a
					// knowledge-base URL is added, and the URL stays an empty string when the row
					// has no error code.
					Object errorCode = tableContext.getAssociatedPropertyValue(ERROR_CODE);
					String readKBURL = "";
					if(errorCode != null)
					{
						readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()), "DEPLOYMENT");
					}
					JSONObject payload = new JSONObject();
					payload.put("readKBURL", readKBURL);
					columnProperties.put("PAYLOAD", payload);
				}
			} else if (columnName.equalsIgnoreCase(DEPLOYMENT_STATUS)) {
				if (isExport != null && isExport.equalsIgnoreCase("true")) {

					columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getDeploymentStatusExportHTMLString(tableContext));
				}
			} else if (columnName.equalsIgnoreCase(POST_DEPLOYMENT_STATUS)) {
				if (isExport != null && isExport.equalsIgnoreCase("true")) {

					columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getPostDeploymentStatusExportHTMLString(tableContext));
				}
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in DeploymentAuditColumnTransformer : renderCell",e);
		}
	}



@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {

		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String value = tableContext.getDisplayName();
		} catch (Exception e) {
			// Unlike in renderCell, the exception object is not passed to the logger, so only the
			// message is recorded.
			osdLogger.log(Level.WARNING, "Exception in DeploymentAuditColumnTransformer : renderHeader");
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableCellContext) throws Exception {

		String columnAlias = tableCellContext.getPropertyName();
		HttpServletRequest request = tableCellContext.getRequest();
		String isExport = request.getParameter("isExport");
		String showDeployedTemplate = request.getParameter("showDeployedTemplate");

		// The export check comes first, so Action and checkbox are dropped from exports even for
		// users who hold a write role.
		if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || (columnAlias.equalsIgnoreCase("checkbox")))) {
			return false;
		}
		if (columnAlias.equalsIgnoreCase("Action") || (columnAlias.equalsIgnoreCase("checkbox"))) {
			// Either of the two write roles is enough to show these columns.
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		
		// The template name column is hidden only when showDeployedTemplate equals false, ignoring
		// case; if the parameter is absent, the column stays.
		if(showDeployedTemplate!= null && showDeployedTemplate.equalsIgnoreCase("false")
				&& columnAlias.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_NAME"))
		{
			return false;
		}

		return super.checkIfColumnRendererable(tableCellContext);
	}
}
