/*
 * Narrows a driver-library table query from request parameters, then hands it to the base
 * retriever's setCriteria. It groups and sorts rows by INF file name and driver attributes and
 * limits the repository type to 0 or 1. It optionally filters by manufacturer and model id, and
 * joins the branch-office mapping so only one office's repositories remain. The chosen values are
 * written back as request attributes. Any exception while building is logged, and the base
 * setCriteria still runs with whatever the query holds by then.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            // Kept as the raw parameter object and never parsed; it goes unchanged into the office
            // criterion and the request attribute.
            Object remoteOffice = request.getParameter("RemoteOffice");

            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DATE"));
            groupList.add(new Column("Manufacturer", "MANUFACTURER_NAME"));
            groupList.add(new Column("Model", "MODEL_NAME"));
            // Grouping on all eight displayed columns, together with distinct, collapses repeated
            // combinations, so each driver, manufacturer and model row appears once.
            GroupByClause groupByClause = new GroupByClause(groupList);
            query.setGroupByClause(groupByClause);
            query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), true));
            query.setDistinct(true);

            Long driverLibraryType = null;
            if (request.getParameter("driverLibraryType") != null) {
                // A non-numeric value throws NumberFormatException, which the catch below logs.
                // The grouping and sorting above are already applied, but none of the filters that
                // follow are.
                driverLibraryType = Long.valueOf(request.getParameter("driverLibraryType"));
            }

            Criteria queryCriteria = query.getCriteria();
            Criteria repositoryCriteria = null;
            if (driverLibraryType != null) {
                // The Long is unboxed for these comparisons. For example, driverLibraryType=1
                // gives DRIVER_REPOSITORY_TYPE = 1, while 5 or a missing parameter gives IN {0,
                // 1}.
                if (driverLibraryType == 0 || driverLibraryType == 1) {
                    repositoryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_REPOSITORY_TYPE"), driverLibraryType, QueryConstants.EQUAL);
                } else {
                    repositoryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_REPOSITORY_TYPE"), new Integer[]{0, 1}, QueryConstants.IN);
                }
            } else {
                repositoryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_REPOSITORY_TYPE"), new Integer[]{0, 1}, QueryConstants.IN);
            }
            // After this line queryCriteria is never null, which the later direct and calls rely
            // on.
            queryCriteria = queryCriteria == null ? repositoryCriteria : queryCriteria.and(repositoryCriteria);

            Long driverManufacturer = null;
            if (request.getParameter("driverManufacturer") != null) {
                driverManufacturer = Long.valueOf(request.getParameter("driverManufacturer"));
                // Zero or a negative id adds no manufacturer filter, but the parsed value is still
                // echoed as an attribute.
                if (driverManufacturer > 0) {
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), driverManufacturer, QueryConstants.EQUAL));
                }
            }

            Long driverModel = null;
            if (request.getParameter("driverModel") != null) {
                driverModel = Long.valueOf(request.getParameter("driverModel"));
                if (driverModel > 0) {
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Model", "MODEL_ID"), driverModel, QueryConstants.EQUAL));
                }
            }

            // Links HardwareTargetOSMapping.LIBRARY_ID to
            // ShareRepoToBranchOfficeRel.SHARE_REPOSITORY_ID, so the branch office of each library
            // can be filtered below.
            query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            Criteria remoteOfficeCriteria;
            if (remoteOffice != null) {
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
            } else {
                // Without a RemoteOffice parameter, rows are limited to OSDConstants.LOCAL_OFFICE.
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL);
            }
            queryCriteria = queryCriteria != null ? queryCriteria.and(remoteOfficeCriteria) : remoteOfficeCriteria;
            query.setDistinct(true);
            query.setCriteria(queryCriteria);

            // Absent parameters are stored as null attributes.
            request.setAttribute("driverLibraryType", driverLibraryType);
            request.setAttribute("driverManufacturer", driverManufacturer);
            request.setAttribute("driverModel", driverModel);
            request.setAttribute("RemoteOffice", remoteOffice);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in filtering drivers : ", e);
        }
        // Runs even after an exception, so the base retriever always gets the query.
        super.setCriteria(query, viewCtx);
    }
}
