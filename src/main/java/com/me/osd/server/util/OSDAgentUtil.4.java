package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public void processImageCreationInProgressJSON(Hashtable<String,Object> imageHash) throws Exception{
        try{                                                                                  
            Long imageSize=Long.valueOf(imageHash.get("IMAGE_SIZE").toString());//No I18N
            Long completedSize=Long.valueOf(imageHash.get("COMPLETED_SIZE").toString());//No I18N
            Float completedPercentage=Float.valueOf(imageHash.get("COMPLETED_PERCENT").toString());//No I18N
            String estimatedTime=imageHash.get("ESTIMATED_TIME").toString();//No I18N
            String speed=imageHash.get("SPEED").toString();//No I18N
            Long imageID=Long.valueOf(imageHash.get("IMAGE_ID").toString());//No I18N
            // An image ID of -1 is replaced by getOfflineImageID before any query, so every row
            // written below uses the resolved ID.
            if(imageID==-1){
                imageID=getOfflineImageID(imageHash);
            }
            Criteria imageIDCriteria=new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL); //No I18N
            // Progress rows are keyed by image and in-progress type (CODE), so different progress
            // types for the same image are stored as separate row sets.
            Criteria finalCriteria=imageIDCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageHash.get("CODE"), QueryConstants.EQUAL));//No I18N
            DataObject imageInProgressDO=OSDUtil.getInstance().getPersistence().get("ImageInProgress", finalCriteria);    //No I18N
            // The first report for an image and type creates the whole set: one image-level row
            // with PARTITION_ID -1, then one row per reported partition. Later reports take the
            // update branch and only overwrite values.
            if(imageInProgressDO.isEmpty()){
                Row imageRow=new Row("ImageInProgress");                                       //No I18N
                imageRow.set("IMAGE_ID", imageID);                                        //No I18N
                imageRow.set("INPROGRESS_TYPE", imageHash.get("CODE"));                         //No I18N
                imageRow.set("PARTITION_ID", -1);                                      //No I18N
                imageRow.set("IMAGE_SIZE", imageSize);                             //No I18N
                imageRow.set("COMPLETED_SIZE", completedSize);                     //No I18N
                imageRow.set("COMPLETED_PERCENT", completedPercentage);            //No I18N
                imageRow.set("ESTIMATED_TIME", estimatedTime);                     //No I18N
                imageRow.set("SPEED", speed);                                      //No I18N
                imageInProgressDO.addRow(imageRow);
                // PARTITION_COMPLETION must be present; a missing list makes the for-each throw.
                // That exception is caught below, so nothing is added for this report.
                ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) imageHash.get("PARTITION_COMPLETION");//No I18N
                for(Hashtable<String,Object> partitionHash:partitionCompletion){
                    Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                    Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                    Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                    Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                    String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                    String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N
                    
                    Row partitionRow=new Row("ImageInProgress");                                       //No I18N
                    partitionRow.set("IMAGE_ID", imageID);                                        //No I18N
                    partitionRow.set("PARTITION_ID", partitionID);                                      //No I18N
                    partitionRow.set("INPROGRESS_TYPE", imageHash.get("CODE"));                         //No I18N
                    partitionRow.set("IMAGE_SIZE", partitionImageSize);                             //No I18N
                    partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                    partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                    partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                    partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                    imageInProgressDO.addRow(partitionRow);
                }
                OSDUtil.getInstance().getPersistence().add(imageInProgressDO);
                
            }
            else{
                // In the existing set the image-level row is the one with PARTITION_ID -1;
                // partition rows carry real partition IDs, so this filter separates the overall
                // progress from the per-partition progress.
                Row imageRow=imageInProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL));  //No I18N
                imageRow.set("IMAGE_SIZE", imageSize);                             //No I18N
                imageRow.set("COMPLETED_SIZE", completedSize);                     //No I18N
                imageRow.set("COMPLETED_PERCENT", completedPercentage);            //No I18N
                imageRow.set("ESTIMATED_TIME", estimatedTime);                     //No I18N
                imageRow.set("SPEED", speed);                                      //No I18N
                imageInProgressDO.updateRow(imageRow);
                ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) imageHash.get("PARTITION_COMPLETION");//No I18N
                for(Hashtable<String,Object> partitionHash:partitionCompletion){
                    Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                    Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                    Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                    Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                    String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                    String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N
                    // A partition ID of -1 is resolved through ImagePartitions by image, drive
                    // name and drive letter. The insert branch does no such lookup, so rows
                    // created there keep whatever ID the agent sent, including -1.
                    if(partitionID==-1){
                        Criteria partitionIDCriteria=new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);//No I18N
                        partitionIDCriteria=partitionIDCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), partitionHash.get("DRIVE_NAME"), QueryConstants.EQUAL));//No I18N
                        partitionIDCriteria=partitionIDCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), partitionHash.get("DRIVE_LETTER"), QueryConstants.EQUAL));//No I18N
                        partitionID=(Long)OSDImagingUtil.getInstance().getImagePartitionDO(partitionIDCriteria).getFirstValue("ImagePartitions","PARTITION_ID");//No I18N
                    }
                    // This assumes a matching ImageInProgress row already exists for this
                    // partition. A partition not present when the set was first created gives no
                    // row to update.
                    Row partitionRow=imageInProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));  //No I18N
                    partitionRow.set("IMAGE_SIZE", partitionImageSize);                             //No I18N
                    partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                    partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                    partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                    partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                    imageInProgressDO.updateRow(partitionRow);
                }
                OSDUtil.getInstance().getPersistence().update(imageInProgressDO);
            }
            DataObject imageDO=OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageID, QueryConstants.EQUAL)); //No I18N
            // This assumes an ImageDetails row exists for the resolved image ID.
            Row imageDetailsrow=imageDO.getFirstRow("ImageDetails");                    //No I18N
            int imgStatus=(Integer)imageDetailsrow.get("IMAGE_STATUS");                 //No I18N
            imageDetailsrow.set("LAST_UPDATED_TIME", System.currentTimeMillis());       //No I18N
            // Only statuses -1, 0, 1, 3, 8 and 9 are moved to 2; any other status is left as it
            // is. LAST_UPDATED_TIME is refreshed in every case.
            if(imgStatus == -1 || imgStatus == 0 || imgStatus ==1 || imgStatus == 3|| imgStatus == 8|| imgStatus == 9){
                imageDetailsrow.set("IMAGE_STATUS", 2);                                               //No I18N    
                // IMAGE_CREATED_TIME is reset to -1 whenever the status switches to 2.
                imageDetailsrow.set("IMAGE_CREATED_TIME",-1);                                         //No I18N            
                imageDetailsrow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));//No I18N
                imageDetailsrow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]),null));//No I18N
            }
            imageDO.updateRow(imageDetailsrow);
            OSDUtil.getInstance().getPersistence().update(imageDO); 
        }
        catch (Exception e){
            osdLogger.log(Level.WARNING, "Caught exception in processImageCreationInProgressJSON",e); //No I18N
        }
    }
    /**
     * Applies a progress report for a running deployment: the overall row (PARTITION_ID -1) and
     * each partition row in DeploymentInProgress are updated, then the deployment status and
     * remarks are adjusted. It only updates rows and never creates them.
     */
    public void processDeploymentInProgressJSON (Hashtable<String,Object> deploymentHash) throws Exception{
        try{
            Long totalSize=Long.valueOf(deploymentHash.get("IMAGE_SIZE").toString());       //No I18N
            Long completedSize=Long.valueOf(deploymentHash.get("COMPLETED_SIZE").toString());   //No I18N
            Float completedPercentage=Float.valueOf(deploymentHash.get("COMPLETED_PERCENT").toString()); //No I18N
            String estimatedTime=deploymentHash.get("ESTIMATED_TIME").toString(); //No I18N
            String speed=deploymentHash.get("SPEED").toString();                  //No I18N
            String macAddress=deploymentHash.get("MAC_ADDRESS").toString();       //No I18N
            Long macAddressID= OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timeStamp=Long.valueOf(deploymentHash.get("TIMESTAMP").toString());    //No I18N
            Long deploymentID=-1L;
            // DEPLOYMENT_ID is optional in the report; without it, -1 is passed and the deployment
            // is found by MAC address ID and timestamp alone.
            if(deploymentHash.containsKey("DEPLOYMENT_ID")) {
                deploymentID=Long.valueOf(deploymentHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDetailsDO=OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressID, timeStamp,deploymentID);
            // Only the first DeploymentDetails row is used; its DEPLOYMENT_ID replaces the
            // incoming one, so every later lookup, cache check and stop request keys on the stored
            // deployment rather than on the value sent by the agent, which may be absent (-1).
            Row deploymentRow=deploymentDetailsDO.getFirstRow("DeploymentDetails");                                         //No I18N
            deploymentID=(Long)deploymentRow.get("DEPLOYMENT_ID");                                                   //No I18N        
            DataObject deploymentInProgressDO=OSDUtil.getInstance().getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress","DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));  //No I18N
            Row inProgres=deploymentInProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL));//No I18N
            inProgres.set("TOTAL_SIZE", totalSize);                                   //No I18N
            inProgres.set("COMPLETED_SIZE", completedSize);                           //No I18N
            inProgres.set("COMPLETED_PERCENT", completedPercentage);                  //No I18N
            inProgres.set("ESTIMATED_TIME", estimatedTime);                           //No I18N
            inProgres.set("SPEED", speed);                                            //No I18N
            deploymentInProgressDO.updateRow(inProgres);
            ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) deploymentHash.get("PARTITION_COMPLETION");//No I18N
            for(Hashtable<String,Object> partitionHash:partitionCompletion){
                Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N

                // Partition IDs here are used as given, with no -1 resolution, so each must match
                // an existing DeploymentInProgress row.
                Row partitionRow=deploymentInProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));  //No I18N
                partitionRow.set("TOTAL_SIZE", partitionImageSize);                             //No I18N
                partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                deploymentInProgressDO.updateRow(partitionRow);
            }
            OSDUtil.getInstance().getPersistence().update(deploymentInProgressDO);
            // Current deployment targets are refreshed from the row as it was read, before any
            // status or remark change below.
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            int imgStatus=(Integer)deploymentRow.get("DEPLOYMENT_STATUS");
            int isManualComputerNameAssigned=Integer.parseInt(deploymentHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());//No I18N
            // The cache holds the deployment IDs still waiting for the manual computer-name
            // remark. Removing the ID makes the remark reset happen only once per deployment.
            HashSet key =(HashSet)ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED");//No I18N
            // For statuses 2, 5 or 0 this block persists the remark itself. For any other status
            // the else branch repeats the check, but the ID is already removed by then, so the
            // remark is set only here.
            if(isManualComputerNameAssigned==1 && key!=null && key.contains(deploymentID)){
                key.remove(deploymentID);
                deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));  //No I18N
                deploymentDetailsDO.updateRow(deploymentRow);
                OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED",key);      //  No I18N
            }
            // Statuses 2, 5 and 0 leave DEPLOYMENT_STATUS unchanged. Any other status is forced to
            // 2 in the else branch.
            if(imgStatus == 2 || imgStatus == 5 || imgStatus == 0){
                if(deploymentID!=-1){
                    // A deployment that has already ended but still sends progress gets a stop
                    // request. The request uses ACTIVE_APPLICATION 5 and REQUEST_TYPE LONG_TWO,
                    // and it is sent to the client that getClientData returns for this deployment.
                    if(OSDDeploymentUtil.getInstance().isDeploymentEnded(deploymentID)){
                        osdLogger.log(Level.INFO," deployment ended - send stop signal");//no i18n
                        JSONObject jsonObj = new JSONObject();
                        JSONObject jsonVal = new JSONObject();
                        jsonVal.put("ACTIVE_APPLICATION", 5);// No I18N
                        jsonVal.put("REQUEST_TYPE",OSDConstants.LONG_TWO);// No I18N
                        jsonVal.put("DEPLOYMENT_ID",deploymentID);// No I18N
                        jsonObj.put("OSDRequest", jsonVal);
                        Long tsamp = OSDDeploymentUtil.getInstance().getClientData(deploymentID);
                        OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_RECONNECT_STOP");//no i18n
                        OSDAgentUtil.getInstance().sendDataToAgent(tsamp, jsonObj.toString());
                    }
                }
            }
            else{
                deploymentRow.set("DEPLOYMENT_STATUS",2);    //No I18N
                if(isManualComputerNameAssigned==1 && key!=null && key.contains(deploymentID)){
                    key.remove(deploymentID);
                    deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));  //No I18N
                }
                // The cache is written back even when key is null or unchanged.
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED",key);      //  No I18N
                deploymentDetailsDO.updateRow(deploymentRow);
                OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
            }
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentInProgressJSON",e); //No I18N
        }   
    }
    /**
     * Sends the report to a handler based on CODE: 4 means image creation status and 5 means
     * deployment status. Any other code is ignored without logging.
     */
    public void processImageStatusJSON(Hashtable<String,Object> imageHash) throws Exception{
        try{
            // A missing or non-numeric CODE throws here, and the catch below logs it instead of
            // passing it on.
            int incomingCode = Integer.parseInt(imageHash.get("CODE").toString()); //No I18N
            if(incomingCode == 4){
                processImageCreationStatusJSON(imageHash);
            } else if(incomingCode == 5){
                processDeploymentStatusJSON(imageHash);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Caught exception in processImageStatusJSON",ex); //No I18N
        }
    }
}
