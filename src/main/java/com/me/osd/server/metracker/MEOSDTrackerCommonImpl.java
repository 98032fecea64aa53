/*
 * Collects OSD usage counts from three count tables, filtered by module id, into one Properties
 * object with one JSONObject per area. Each add method fills a fresh JSON object by calling some
 * of the three query helpers for one or more module ids, then stores it under its key. The helpers
 * log and swallow their own query failures, so a failed query only leaves that area partly filled.
 * getTrackerProperties never throws and returns whatever was collected.
 */
package com.me.osd.server.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEOSDTrackerCommonImpl implements MEOSDTracker {

    /**
     * This instance-level result is reused across calls. getTrackerProperties replaces it with a
     * new object when it already holds data, so counts from an earlier run never mix into a new
     * one.
     */
    private Properties osdTrackerProperties= new Properties();

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public Properties getTrackerProperties() {
        try{
            osdLogger.log(Level.INFO,"!!!!!!! ME Tracking for OSD Common data started !!!!!!!");

            if(!osdTrackerProperties.isEmpty()){
                osdTrackerProperties = new Properties();
            }

            // The methods run in this order. An exception escaping any of them skips the ones
            // after it, and the properties filled so far are still returned below.
            addAgentInstallationCount();
            addImageCounts();
            addTemplateCounts();
            addDeploymentCounts();
            addDeploymentTaskCounts();
            addWinPEMediaCount();
            addDriverRepositoryCount();
            addRemoteOfficeDataCount();
            addUsmtDataCount();

            osdLogger.log(Level.INFO, "Data Collected from OSD Common : {0}", new Object[]{osdTrackerProperties});
            osdLogger.log(Level.INFO,"!!!!!!! ME Tracking for OSD Common data ends !!!!!!!");
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception in MEOSDTrackerCommonImpl.getTrackerProperties() : " , e);
        }
        return osdTrackerProperties;
    }

    private void addAgentInstallationCount() throws Exception{
        try{
            JSONObject agentInstallationJSON = new JSONObject();
            getMETrackDataCount(agentInstallationJSON, 1);
            getMETrackErrorDataCount(agentInstallationJSON, 1);
            getMETrackOSDataCount(agentInstallationJSON, 1);
            osdTrackerProperties.put(AGENT_INSTALLATION_COUNT, agentInstallationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addAgentInstallationCount() : " , e);
            throw e;
        }
    }

    private void addImageCounts() throws Exception {
        try{
            JSONObject imageStatusJSON = new JSONObject();
            getMETrackDataCount(imageStatusJSON, 2);
            getMETrackErrorDataCount(imageStatusJSON, 2);
            // Module 2 and module 10 error rows go into the same JSON object. Rows with the same
            // status from both modules share one nested object, and a repeated SEC/IEC pair keeps
            // the later count.
            getMETrackErrorDataCount(imageStatusJSON, 10);
            getMETrackOSDataCount(imageStatusJSON, 2);
            osdTrackerProperties.put(IMAGES_COUNT, imageStatusJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addImageCounts() : " , e);
            throw e;
        }
    }

    private void addDeploymentCounts() throws Exception {
        try{
            JSONObject deploymentStatusJSON = new JSONObject();
            getMETrackDataCount(deploymentStatusJSON, 4);
            getMETrackErrorDataCount(deploymentStatusJSON, 4);
            getMETrackOSDataCount(deploymentStatusJSON, 4);
            osdTrackerProperties.put(DEPLOYMENT_COUNT,deploymentStatusJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeploymentCounts() : ", e);
            throw e;
        }
    }

    private void addTemplateCounts() throws Exception {
        try{
            JSONObject templateCreationJSON = new JSONObject();
            getMETrackDataCount(templateCreationJSON, 3);
            osdTrackerProperties.put(TEMPLATES_COUNT, templateCreationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addTemplateCounts() : " , e);
            throw e;
        }
    }

    private void addDeploymentTaskCounts() throws Exception {
        try{
            JSONObject deploymentTaskCreationJSON = new JSONObject();
            getMETrackDataCount(deploymentTaskCreationJSON, 5);
            osdTrackerProperties.put(WOL_DEPLOYMENT_TASK_COUNT,deploymentTaskCreationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addWOLDeploymentTaskCounts() : " , e);
            throw e;
        }
    }

    private void addWinPEMediaCount() throws Exception {
        try{
            JSONObject mediaJSON = new JSONObject();
            getMETrackDataCount(mediaJSON, 6);
            getMETrackOSDataCount(mediaJSON, 6);
            osdTrackerProperties.put(WINPE_MEDIA_COUNT,mediaJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addWinPEMediaCount() : " , e);
            throw e;
        }
    }

    private void addDriverRepositoryCount() throws Exception {
        try{
            JSONObject driverRepositoryJSON = new JSONObject();
            getMETrackDataCount(driverRepositoryJSON, 7);
            getMETrackOSDataCount(driverRepositoryJSON, 7);
            // Module 9 rows are written into the same object as module 7. A STATUS key present in
            // both takes the module 9 count, and a non-empty module 9 COUNT_BY replaces the one
            // from module 7.
            getMETrackDataCount(driverRepositoryJSON, 9);
            getMETrackErrorDataCount(driverRepositoryJSON, 9);
            getMETrackOSDataCount(driverRepositoryJSON, 9);
            osdTrackerProperties.put(DRIVER_REPOSITORY_COUNT,driverRepositoryJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addDriverRepositoryCount() : " , e);
            throw e;
        }
    }

    private void addRemoteOfficeDataCount() throws Exception {
        try{
            JSONObject remoteOfficeDataJSON = new JSONObject();
            getMETrackDataCount(remoteOfficeDataJSON, 8);
            getMETrackErrorDataCount(remoteOfficeDataJSON, 8);
            getMETrackOSDataCount(remoteOfficeDataJSON, 8);
            osdTrackerProperties.put(REMOTE_OFFICE_DATA_COUNT,remoteOfficeDataJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addRemoteOfficeDataCount() : " , e);
            throw e;
        }
    }

    private void addUsmtDataCount() throws Exception {
        try{
            JSONObject usmtDataJSON = new JSONObject();
            getMETrackDataCount(usmtDataJSON, 11);
            getMETrackErrorDataCount(usmtDataJSON, 11);
            getMETrackOSDataCount(usmtDataJSON, 11);
            osdTrackerProperties.put(USMT_DATA_COUNT,usmtDataJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in addUsmtDataCount() : " , e);
            throw e;
        }
    }

    /**
     * Adds one entry per row for the module, keyed by STATUS text with the COUNT value, so a row
     * with STATUS 1 and COUNT 20 gives "1":20. A later row with the same STATUS overwrites the
     * earlier one.
     */
    private void getMETrackDataCount(JSONObject meTrackJSON,int moduleID) throws Exception {
        try{
            Criteria meTrackDataCriteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"),Integer.valueOf(moduleID),0);
            DataObject meTrackDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackDataCount",meTrackDataCriteria);
            Iterator<Row> meTrackDataIte = meTrackDataDO.getRows("OSDMETrackDataCount");
            while (meTrackDataIte.hasNext()){
                Row meTrackDataRow = meTrackDataIte.next();
                meTrackJSON.put(meTrackDataRow.get("STATUS").toString(), meTrackDataRow.get("COUNT"));
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in getMETrackDataCount() : " , e);
        }
    }

    /**
     * Groups error rows by STATUS into nested objects keyed "SEC:<system code>,IEC:<internal
     * code>". For example, a row with STATUS 3, codes 5 and 12 and COUNT 2 yields
     * "3":{"SEC:5,IEC:12":2}. When the status key does not already hold a JSONObject,
     * optJSONObject returns null and a new nested object is put there, replacing any earlier value
     * under that key.
     */
    private void getMETrackErrorDataCount(JSONObject meTrackErrorJSON, int moduleID) throws Exception {
        try{
            Criteria meTrackErrorDataCriteria = new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "MODULE_ID"),Integer.valueOf(moduleID),0);
            DataObject meTrackErrorDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackErrorDataCount",meTrackErrorDataCriteria);
            Iterator<Row> meTrackErrorDataIte = meTrackErrorDataDO.getRows("OSDMETrackErrorDataCount");
            while(meTrackErrorDataIte.hasNext()){
                Row meTrackErrorDataRow = meTrackErrorDataIte.next();
                String status = meTrackErrorDataRow.get("STATUS").toString();
                // An existing nested object is updated in place, so later rows with the same
                // status add their error keys to it.
                JSONObject statusJSON = meTrackErrorJSON.optJSONObject(status);
                if(statusJSON != null){
                    statusJSON.put(new StringBuilder().append("SEC:").append(meTrackErrorDataRow.get("SYSTEM_ERROR_CODE").toString())
                            .append(",").append("IEC:").append(meTrackErrorDataRow.get("INTERNAL_ERROR_CODE").toString()).toString(), meTrackErrorDataRow.get("COUNT"));
                }else {
                    statusJSON = new JSONObject();
                    statusJSON.put(new StringBuilder().append("SEC:").append(meTrackErrorDataRow.get("SYSTEM_ERROR_CODE").toString())
                            .append(",").append("IEC:").append(meTrackErrorDataRow.get("INTERNAL_ERROR_CODE").toString()).toString(), meTrackErrorDataRow.get("COUNT"));
                    meTrackErrorJSON.put(status,statusJSON);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in getMETrackErrorDataCount() : " , e);
        }
    }

    /**
     * Gathers per-OS counts keyed by OS_DATA into a COUNT_BY object. That object is attached only
     * when at least one row exists, so modules without OS rows get no COUNT_BY key.
     */
    private void getMETrackOSDataCount(JSONObject meTrackOSJSON,int moduleID) throws Exception {
        try{
            Criteria meTrackOSDataCriteria = new Criteria(Column.getColumn("OSDMETrackOSDataCount", "MODULE_ID"),Integer.valueOf(moduleID),0);
            DataObject meTrackOSDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackOSDataCount",meTrackOSDataCriteria);
            Iterator<Row> meTrackOSDataIte = meTrackOSDataDO.getRows("OSDMETrackOSDataCount");
            JSONObject osJSON = new JSONObject();
            while(meTrackOSDataIte.hasNext()){
                Row meTrackOSDataRow = meTrackOSDataIte.next();
                osJSON.put(meTrackOSDataRow.get("OS_DATA").toString(), meTrackOSDataRow.get("COUNT"));
            }
            if(osJSON.length() != 0) {
                meTrackOSJSON.put("COUNT_BY", osJSON);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in getMETrackOSDataCount() : " , e);
        }

    }
}
