/*
 * Filters deployment task audit rows by the latest status record of a selected task and by a group
 * of deployment status codes, then calls the base table retriever. The task id is turned into its
 * latest task-status id through OSDTaskConfigUtil. Each status option maps to a set of codes
 * matched with IN. The raw parameters are echoed as request attributes, and exceptions are logged
 * before the base call still runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDTaskConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskAuditTRAction extends DCTableRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String deploymentTaskId = request.getParameter("deploymentTaskId");
            String deploymentStatus = request.getParameter("deploymentStatus");

            int[] deploymentStatusArray = new int[]{};

            Criteria deploymentTaskIdCriteria = null;
            Criteria deploymentStatusCriteria = null;

            Criteria queryCriteria = query.getCriteria();
            // This and is called directly on the query's existing criteria, so the view's query
            // must already carry criteria. An empty or "-1" task id adds no task filter.
            if ((deploymentTaskId != null) && (!deploymentTaskId.equals("")) && (!deploymentTaskId.equals("-1"))) {
                // A non-numeric id makes parseLong throw. The catch logs it, and no filter from
                // this method is set on the query.
                Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(Long.parseLong(deploymentTaskId));
                if (taskStatusId != null) {
                    deploymentTaskIdCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
                } else {
                    // With no status record for the task, the filter asks for id -1, which matches
                    // rows only if such an id exists.
                    deploymentTaskIdCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), -1 , QueryConstants.EQUAL);
                }
                queryCriteria = queryCriteria.and(deploymentTaskIdCriteria);
            }
            if ((deploymentStatus != null) && (!deploymentStatus.equals("")) && (!deploymentStatus.equals("-1"))) {
                // Map the filter option to the deployment status codes it covers
                switch (deploymentStatus) {
                    case "0":
                        deploymentStatusArray = new int[]{0};
                        break;
                    case "1":
                        // Option "1" covers twelve codes. For example, a row with
                        // DEPLOYMENT_STATUS 19 appears under this option.
                        deploymentStatusArray = new int[]{1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20, 21};
                        break;
                    case "2":
                        deploymentStatusArray = new int[]{2};
                        break;
                    default:
                        // Any option other than "0", "1" or "2" produces an empty IN list.
                        deploymentStatusArray = new int[]{};
                        break;
                }
                deploymentStatusCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusArray, QueryConstants.IN);
                queryCriteria = queryCriteria.and(deploymentStatusCriteria);
            }
            query.setCriteria(queryCriteria);

            // These hold the raw parameters, untrimmed, including the "-1" and empty values.
            request.setAttribute("deploymentTaskId", deploymentTaskId);
            request.setAttribute("deploymentStatus", deploymentStatus);
            request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in TaskAuditTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
