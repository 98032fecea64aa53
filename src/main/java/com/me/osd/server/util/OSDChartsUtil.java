/*
 * Builds the three OSD dashboard charts and keeps each user's chart order. getDashboardCharts asks
 * getChartOrder for the signed-in login's order and fills each chart with label-to-count data
 * taken from ImageDetails or DeploymentDetails. updateChartDisplayOrder moves one chart and
 * rewrites the whole order as OSDDashboardChartOrder rows. Both go through getChartOrder, which
 * always yields each known chart exactly once. Database access uses the persistence held by
 * OSDUtil.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDWebConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The charts of the OSD dashboard, counted from the data base, in the order each user arranged
 * them (OSDDashboardChartOrder).
 */
public class OSDChartsUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDChartsUtil osdChartsUtil = null;

    private static final long IMAGE_STATUS_CHART = 1L;
    private static final long DEPLOYMENT_STATUS_CHART = 2L;
    private static final long IMAGED_OS_CHART = 3L;

    /**
     * These IDs are stored in OSDDashboardChartOrder.CHART_ID. The array is both the default order
     * and the set of IDs getChartOrder accepts.
     */
    private static final long[] DASHBOARD_CHARTS = {IMAGE_STATUS_CHART, DEPLOYMENT_STATUS_CHART, IMAGED_OS_CHART};

    public static synchronized OSDChartsUtil getInstance() {
        if (osdChartsUtil == null) {
            osdChartsUtil = new OSDChartsUtil();
        }
        return osdChartsUtil;
    }

    /**
     * Chart key "osdChart:&lt;chartID&gt;" to the chart: chartID, chartName, title and data (label
     * to count), in the signed-in user's order.
     */
    public LinkedHashMap getDashboardCharts() {
        // LinkedHashMap keeps insertion order, so iterating the result gives the charts in the
        // user's order.
        LinkedHashMap<String, JSONObject> dashboardCharts = new LinkedHashMap<String, JSONObject>();
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            for (Long chartID : getChartOrder(loginID, OSDWebConstants.DASHBOARD)) {
                JSONObject chart = new JSONObject();
                chart.put("chartID", chartID);
                // chartID is unboxed for the comparison. Any ID other than 1 or 2 lands in the
                // last branch, which is only ever 3 because getChartOrder returns no IDs outside
                // DASHBOARD_CHARTS.
                if (chartID == IMAGE_STATUS_CHART) {
                    chart.put("chartName", "imageStatus");
                    chart.put("title", I18N.getMsg("osd.imgLib.imaging.IMAGE_STATUS"));
                    chart.put("data", getStatusCounts("ImageDetails", "IMAGE_STATUS"));
                } else if (chartID == DEPLOYMENT_STATUS_CHART) {
                    chart.put("chartName", "deploymentStatus");
                    chart.put("title", I18N.getMsg("osd.common.DEPLOYMENT_STATUS"));
                    chart.put("data", getStatusCounts("DeploymentDetails", "DEPLOYMENT_STATUS"));
                } else {
                    chart.put("chartName", "imagedOperatingSystems");
                    chart.put("title", I18N.getMsg("osd.common.OPERATING_SYSTEM"));
                    chart.put("data", getImagedOSCounts());
                }
                dashboardCharts.put("osdChart:" + chartID, chart);
            }
        } catch (Exception e) {
            // If a step fails part-way, the charts built so far are returned instead of an
            // exception.
            osdLogger.log(Level.WARNING, "Caught exception while getting the dashboard charts : ", e);
        }
        return dashboardCharts;
    }

    /**
     * Moves the dragged chart to the place of the chart it was dropped on, for this user and list.
     */
    public void updateChartDisplayOrder(Long loginID, String summaryList, Long dragID, Long dropID) {
        try {
            // An absent list name falls back to the dashboard list, the one getDashboardCharts
            // reads.
            if (summaryList == null || summaryList.isEmpty()) {
                summaryList = OSDWebConstants.DASHBOARD;
            }
            List<Long> chartOrder = getChartOrder(loginID, summaryList);
            // Both IDs must be among the three dashboard charts; otherwise nothing is written.
            if (!chartOrder.contains(dragID) || !chartOrder.contains(dropID)) {
                osdLogger.log(Level.WARNING, "Unknown chart {0} or {1}, display order not changed", new Object[]{dragID, dropID});
                return;
            }
            // dropIndex is taken before the removal, and remove(Long) removes the value rather
            // than an index. Example: from [1,2,3], dragging 3 onto 1 gives dropIndex 0, then
            // [1,2], then [3,1,2]. Dragging 1 onto 3 gives dropIndex 2, then [2,3], then [2,3,1].
            int dropIndex = chartOrder.indexOf(dropID);
            chartOrder.remove(dragID);
            chartOrder.add(dropIndex, dragID);

            // The stored rows are read again so they can be updated; chartOrder already contains
            // the charts that have no row.
            DataObject orderDO = getPersistence().get("OSDDashboardChartOrder", getOrderCriteria(loginID, summaryList));
            boolean isNew = orderDO.isEmpty();
            for (int index = 0; index < chartOrder.size(); index++) {
                // Each chart's row is looked up by CHART_ID and given DISPLAY_ORDER index + 1, so
                // orders run from 1 to 3. A chart with no stored row gets a new one.
                Row orderRow = isNew ? null : orderDO.getRow("OSDDashboardChartOrder",
                        new Criteria(Column.getColumn("OSDDashboardChartOrder", "CHART_ID"), chartOrder.get(index), 0));
                if (orderRow == null) {
                    orderRow = new Row("OSDDashboardChartOrder");
                    orderRow.set("LOGIN_ID", loginID);
                    orderRow.set("SUMMARY_LIST", summaryList);
                    orderRow.set("CHART_ID", chartOrder.get(index));
                    orderRow.set("DISPLAY_ORDER", Integer.valueOf(index + 1));
                    orderDO.addRow(orderRow);
                } else {
                    orderRow.set("DISPLAY_ORDER", Integer.valueOf(index + 1));
                    orderDO.updateRow(orderRow);
                }
            }
            // With no earlier rows the whole set is added; otherwise the DataObject, with its
            // changed and new rows, is written as an update.
            if (isNew) {
                getPersistence().add(orderDO);
            } else {
                getPersistence().update(orderDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while updating the chart display order : ", e);
        }
    }

    // The user's order; charts without a stored place follow in their default order.
    private List<Long> getChartOrder(Long loginID, String summaryList) throws Exception {
        // Stored rows are sorted by DISPLAY_ORDER, stored IDs outside DASHBOARD_CHARTS are
        // dropped, and missing charts are appended in default order. Example: rows {3, order 1}
        // and {1, order 2} give [3, 1], and then 2 is appended to give [3, 1, 2].
        List<Long> chartOrder = new ArrayList<Long>();
        DataObject orderDO = getPersistence().get("OSDDashboardChartOrder", getOrderCriteria(loginID, summaryList));
        if (!orderDO.isEmpty()) {
            List<Row> orderRows = new ArrayList<Row>();
            Iterator<Row> rows = orderDO.getRows("OSDDashboardChartOrder");
            while (rows.hasNext()) {
                orderRows.add(rows.next());
            }
            orderRows.sort((first, second) -> Integer.compare(Integer.parseInt(first.get("DISPLAY_ORDER").toString()),
                    Integer.parseInt(second.get("DISPLAY_ORDER").toString())));
            for (Row orderRow : orderRows) {
                Long chartID = Long.valueOf(orderRow.get("CHART_ID").toString());
                if (isDashboardChart(chartID)) {
                    chartOrder.add(chartID);
                }
            }
        }
        for (long chartID : DASHBOARD_CHARTS) {
            if (!chartOrder.contains(chartID)) {
                chartOrder.add(chartID);
            }
        }
        return chartOrder;
    }

    private boolean isDashboardChart(Long chartID) {
        for (long dashboardChart : DASHBOARD_CHARTS) {
            if (dashboardChart == chartID) {
                return true;
            }
        }
        return false;
    }

    // Count of rows per status; the statuses -1, 0, 1 and 2 carry their names.
    private JSONObject getStatusCounts(String tableName, String statusColumn) throws Exception {
        // Every row of the table is read. JSONObject.increment stores 1 for a new label and adds 1
        // after that; rows with no status are not counted. Example: statuses 1, 1, 0 give the
        // completed label 2 and the failed label 1.
        JSONObject statusCounts = new JSONObject();
        Iterator<Row> rows = getAllRows(tableName).getRows(tableName);
        while (rows.hasNext()) {
            Object status = rows.next().get(statusColumn);
            if (status != null) {
                statusCounts.increment(getStatusLabel(Integer.parseInt(status.toString())));
            }
        }
        return statusCounts;
    }

    /**
     * Other statuses are counted under their number as text, so 5 becomes the key "5".
     */
    private String getStatusLabel(int status) {
        switch (status) {
            case -1:
                return I18N.getMsg("osd.common.NOT_STARTED");
            case 0:
                return I18N.getMsg("osd.common.FAILED");
            case 1:
                return I18N.getMsg("osd.common.COMPLETED");
            case 2:
                return I18N.getMsg("osd.common.INPROGRESS");
            default:
                return String.valueOf(status);
        }
    }

    // Completed images per captured operating system.
    private JSONObject getImagedOSCounts() throws Exception {
        JSONObject osCounts = new JSONObject();
        // Only images with IMAGE_STATUS 1, the status getStatusLabel names completed, are counted.
        // An image with no captured OS is counted under "--".
        DataObject imageDO = getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), 0));
        Iterator<Row> rows = imageDO.getRows("ImageDetails");
        while (rows.hasNext()) {
            Object capturedOS = rows.next().get("CAPTURED_OS");
            osCounts.increment(capturedOS == null ? "--" : capturedOS.toString());
        }
        return osCounts;
    }

    /**
     * Selects all columns of every row, with no criteria.
     */
    private DataObject getAllRows(String tableName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(new Column(null, "*"));
        return getPersistence().get(query);
    }

    /**
     * Matches the rows of one login and one list name together.
     */
    private Criteria getOrderCriteria(Long loginID, String summaryList) {
        Criteria criteria = new Criteria(Column.getColumn("OSDDashboardChartOrder", "LOGIN_ID"), loginID, 0);
        return criteria.and(new Criteria(Column.getColumn("OSDDashboardChartOrder", "SUMMARY_LIST"), summaryList, 0));
    }

    private Persistence getPersistence() {
        return OSDUtil.getInstance().getPersistence();
    }
}
