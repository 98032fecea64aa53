/*
 * Serves the imaging-library pages and AJAX calls for a single captured image, as a Struts action.
 * execute picks a handler from the actionToCall parameter. Page handlers check the read or write
 * role, load the image's DataObject through OSDImagingUtil, copy values into request attributes
 * and return a named forward. JSON handlers write straight to the response and return null. The
 * summary page and the refresh call build the same initiated-time label, duration text and
 * in-progress figures, once as request attributes and once as JSON keys. A failure in most
 * handlers is logged and rethrown, and execute then turns it into the osdError forward.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Holds no per-request data in fields: everything a call needs travels through the request, and
 * results go to request attributes or straight to the response body.
 */
public class ImageDetailsAction extends Action {
    /**
     * Each handler's catch block writes its warning here before rethrowing, except
     * showImageDetails, which only logs.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * Dispatches on actionToCall after setting the attributes every page needs. Handlers that
     * return null have already written the response themselves. Any exception, or an actionToCall
     * value that matches no case, ends in the osdError forward.
     */
    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Set before dispatch so every forwarded page sees it; the tab name depends on which
            // product flavour CustomerInfoUtil reports.
            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
            request.setAttribute("module", "OSDImages");

            // Switching on a null string throws NullPointerException, so a request without
            // actionToCall lands in the catch below and then in the osdError forward.
            switch(actionToCall) {
                case "showImageDetails":
                    return showImagingDetails(request,response,loginId,isOSDProduct,mapping);

                case "refreshImageDetails":
                    return refreshImageDetails(request,response);

                case "modifyImageRepository":
                    return updateRepositoryForImage(request,response,loginId,mapping);

                case "validateImageRepo":
                    return validateImageRepository(request,response);

                // getReplicationStatus prints JSON to the writer itself; returning null tells
                // Struts the response is complete and no forward follows.
                case "replicateStatus":
                    getReplicationStatus(request,response);
                    return null;

            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in ImageDetailsAction...",e);
        }
        // Reached both after a logged exception and when actionToCall matched none of the cases.
        return mapping.findForward("osdError");
    }
    
    /**
     * Requires the OSD_Imaging_Read role. It then handles only the summary and Sync tabs; any
     * other tab value gets the same not-authorized forward as a missing role. Failures are logged
     * and rethrown so execute can send the error forward.
     */
    private ActionForward showImagingDetails(HttpServletRequest request, HttpServletResponse response, long loginId, boolean isOSDProduct, ActionMapping mapping) throws Exception{
        try {
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                String innerTab = (String) request.getParameter("tab");
                // Long.valueOf throws NumberFormatException for a missing or non-numeric imageID;
                // that is logged below and rethrown up to execute.
                Long imageId = Long.valueOf((String) request.getParameter("imageID"));

                request.setAttribute("tab", innerTab);
                request.setAttribute("IMAGE_ID", imageId);
                request.setAttribute("selectedTreeElem", "ImagingLibrary");

                // A request without a tab parameter throws here, because equalsIgnoreCase is
                // called on null.
                if(innerTab.equalsIgnoreCase("summary")){
                    // showImageDetails logs and swallows its own failures, so this forward still
                    // happens when only some attributes were filled.
                    showImageDetails(request);
                    return mapping.findForward( isOSDProduct  ? "imageDetails" : "dcOSDimageDetails");
                }
                else if(innerTab.equalsIgnoreCase("Sync")){
                    request.setAttribute("TYPE", "IMAGE");
                    // The replication rows are scoped to this image with no status criteria. The
                    // true flag is the same mode getReplicationStatus passes when its imageType
                    // parameter is true.
                    request.setAttribute("OSD_RO",OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(imageId,null,null,true));
                    return mapping.findForward( isOSDProduct ? "imageDetails": "dcOSDimageDetails");
                }
                else{
                    // Hides the page footer on the not-authorized view; the same pair of lines is
                    // used for the wrong-role case below.
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
            } else {
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing imaging details...",e);
            throw e;
        }
    }

    /**
     * Answers a polling call with the image's current timing and progress as JSON and returns null
     * so no forward follows. It reads the same columns as showImageDetails, but the in-progress
     * branch depends on IMAGE_STATUS.
     */
    private ActionForward refreshImageDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,QueryConstants.EQUAL));
            JSONObject jsonObj = new JSONObject();

            // When no image row matches, the client gets only {"ErrorPageRedirect":"true"} and
            // none of the fields below.
            if(imageDO == null || imageDO.isEmpty()){
                jsonObj.put("ErrorPageRedirect","true");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            }
            
            // The start-of-day bounds choose the label. An initiated time after today's start
            // reads as the TODAY text plus a time such as "03:15 PM". One after yesterday's start
            // uses the YESTERDAY text. Anything older gets the full event time from
            // Utils.getEventTime.
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");

            Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            String timeStr = "";               
            if(initTime > todayStart){
                timeStr = I18N.getMsg("osd.common.TODAY")+", "+Utils.getTime(initTime,"hh:mm a");
            }
            else if(initTime > yesterdayStart){                        
                timeStr = I18N.getMsg("osd.common.YESTERDAY")+", "+Utils.getTime(initTime,"hh:mm a");
            }
            else{                        
                timeStr = Utils.getEventTime(initTime);       
            }

            jsonObj.put("imageID",imageID);
            jsonObj.put("initiatedTime",timeStr);
            jsonObj.put("imageFileSize",imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
            jsonObj.put("averageSpeed",imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
            jsonObj.put("isImageAvailable",imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));

            Long createdTime = (Long) imageDO.getFirstValue("ImageDetails","IMAGE_CREATED_TIME");
            long duration;
            // An IMAGE_CREATED_TIME of -1 means no finish time is stored, so the duration runs to
            // the current clock. For example, initiated 10:00:00 and created 11:02:05 gives
            // 3,725,000 ms.
            if(createdTime==-1)
                duration = System.currentTimeMillis() - initTime;
            else
                duration = createdTime - initTime;

            // Worked example: 3,725,000 ms gives days 0, hours 1, mins 2 and secs 5, which
            // produces the HOUR, MINUTES and SECONDS words as "1 … 2 … 5 …". Minutes and seconds
            // are remainders mod 60, while hours is the whole-hour count of the duration.
            long days = (duration / (1000 * 60 * 60 * 24));
            long hours = (duration / (1000 * 60 * 60));
            long mins = (duration / (1000 * 60))%60;
            long secs = (duration/1000)%60;

            String durationStr = "";
            if(days>1)
                durationStr += days+" "+I18N.getMsg("osd.common.DAYS")+" ";
            else if(days==1)
                durationStr += days+" "+I18N.getMsg("osd.common.DAY")+" ";

            if(hours>0){
                if(hours ==1)
                    durationStr = hours+" "+I18N.getMsg("osd.common.HOUR")+" ";
                else
                    durationStr = hours+" "+I18N.getMsg("osd.common.HOURS")+" ";
            }

            if(mins > 1)
                durationStr +=mins+" "+I18N.getMsg("osd.common.MINUTES")+" ";
            else if(mins==1)
                durationStr +=mins+" "+I18N.getMsg("osd.common.MINUTE")+" ";

            if(secs > 1)
                durationStr += secs+" "+I18N.getMsg("osd.common.SECONDS")+" ";

            // When every branch above added nothing, for example a duration under two seconds
            // here, the text falls back to "0" plus the SECOND word, so the field is never blank.
            if(durationStr.isEmpty()){
                durationStr = "0 "+I18N.getMsg("osd.common.SECOND");
            }

            jsonObj.put("duration",durationStr);
            // dur carries the raw millisecond count next to the formatted text.
            jsonObj.put("dur",duration);

            // The status is unboxed from the DataObject value, so a null IMAGE_STATUS throws and
            // the call ends in the error forward.
            int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
            jsonObj.put("imageStatus",imageStatus);
            jsonObj.put("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
            // Status -1 returns the stored ImagePartitions rows for the image. Every other status
            // reports progress from ImageInProgress instead.
            if(imageStatus==-1){

                DataObject partitionsDO = OSDUtil.getInstance().getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"),imageID,QueryConstants.EQUAL));
                jsonObj.put("imagePartitions", Do2JsonConverter.getJsonString(partitionsDO));              
            }
            else{
                Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                // The row whose PARTITION_ID is -1 supplies the whole-image figures sent under the
                // overall* keys.
                DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress",imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL)));
                jsonObj.put("overallImageSize", inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
                jsonObj.put("overallCompletedSize", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
                jsonObj.put("overallCompletedPercent", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
                jsonObj.put("overallEstimatedTime", inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
                jsonObj.put("overallSpeed", inProgressDO.getFirstValue("ImageInProgress", "SPEED"));

                // The second query pairs in-progress rows with their partitions. Because the join
                // is inner, only rows with a matching ImagePartitions entry appear. Rows are
                // limited to INPROGRESS_TYPE 4, and the result goes out as a JSON string under
                // inProgressPartition.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
                query.addJoin(new Join("ImageInProgress", "ImagePartitions", new String[] {"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(new Column(null, "*"));
                query.setCriteria(imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), 4, QueryConstants.EQUAL)));
                inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
                jsonObj.put("inProgressPartition", Do2JsonConverter.getJsonString(inProgressDO));

                String kbUrl = "";
                // Only status 0 with the ImageErrorCode table present triggers the error-code
                // lookup. The returned text is appended to REMARKS; in every other case kbUrl
                // stays empty.
                if(imageStatus==0 && imageDO.containsTable("ImageErrorCode")){
                    int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString());
                    kbUrl =OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "IMAGE CREATION");
                }
                jsonObj.put("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS") + kbUrl);
            }
            // The JSON is written as UTF-8 bytes, and returning null keeps Struts from forwarding
            // after the body is flushed.
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Excpetion in refreshing image details...", e);
            throw e;
        }
    }

    /**
     * Checks whether an image can use a given share repository. Both imageID and shareID must be
     * numeric, otherwise Long.valueOf throws. The JSON built by OSDImagingUtil is returned
     * unchanged.
     */
    private ActionForward validateImageRepository(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long imageID = Long.valueOf(((String)request.getParameter("imageID")));
            Long shareRepoID = Long.valueOf(((String)request.getParameter("shareID")));

            JSONObject jsonObj = OSDImagingUtil.getInstance().validateImageRepository(imageID, shareRepoID);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in validating image repository...", e);
            throw e;
        }
    }

    /**
     * Requires the OSD_Imaging_Write role. It prepares the modifyImageRepository form: image name,
     * optional preselected share path, and the list of share repositories. remoteOfficeID starts
     * at LONG_ONE and is replaced by the branch office of the image's current share when imageID
     * is given, so the list covers that office.
     */
    private ActionForward updateRepositoryForImage(HttpServletRequest request, HttpServletResponse response, long loginId, ActionMapping mapping) throws Exception{
        try {
            if(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")){
                Long remoteOfficeID = OSDConstants.LONG_ONE;

                if(OSDUtil.getInstance().requestContains(request.getParameterNames(),"imageID")){
                    String imageID = request.getParameter("imageID");

                    Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), Long.valueOf(imageID), QueryConstants.EQUAL);
                    // The complete image DataObject must include a ShareRepoToBranchOfficeRel row;
                    // its BRANCH_OFFICE_ID is read as text and parsed back to a Long.
                    remoteOfficeID = Long.valueOf(OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    request.setAttribute("imageName", OSDImagingUtil.getInstance().getImageName(Long.valueOf(imageID))+".osdi");
                    request.setAttribute("imageID", imageID);
                }

                // Runs after the imageID block, so an explicit imageName parameter replaces the
                // name read from the database. Both paths append ".osdi", turning "win10" into
                // "win10.osdi".
                if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "imageName")) {
                    String imageName = request.getParameter("imageName")+".osdi";
                    request.setAttribute("imageName", imageName);
                }                

                if(OSDUtil.getInstance().requestContains(request.getParameterNames(),"sharePathID")){
                    String sharePathID = request.getParameter("sharePathID");
                    request.setAttribute("sharePathID", sharePathID);
                }
                // Share repositories are listed for whichever remote office was settled above.
                request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(remoteOfficeID));
                return mapping.findForward("modifyImageRepository");

            }else{
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception updating repository path for existing image...", e);
            throw e;
        }
    }
    
    /**
     * Fills the request attributes the summary tab renders, all from one complete image DataObject
     * plus a few helper lookups. An exception at any step is logged and swallowed, leaving later
     * attributes unset, and the caller still forwards to the page.
     */
    private void showImageDetails(HttpServletRequest request) throws Exception{

        try {
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,QueryConstants.EQUAL));

            request.setAttribute("imageID", imageID);
            request.setAttribute("computerName", imageDO.getFirstValue("OSDResource", "COMPUTER_NAME"));
            request.setAttribute("domainName", imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME"));
            request.setAttribute("macAddress", imageDO.getFirstValue("OSDResource", "MAC_ADDRESS"));
            request.setAttribute("ipAddress", imageDO.getFirstValue("OSDResource", "IP_ADDRESS"));
            request.setAttribute("MANUFACTURER_NAME", imageDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
            request.setAttribute("MODEL_NAME", imageDO.getFirstValue("Model", "MODEL_NAME"));
            String imgName = imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            request.setAttribute("imageName", imgName);
            request.setAttribute("osName", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
            // IMAGE_TYPE 1 and 2 map to the ONLINE and OFFLINE texts; any other value shows "--".
            int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
            if (imageType == 1) {
                request.setAttribute("imageType", I18N.getMsg("osd.common.ONLINE"));
            } else if (imageType == 2) {
                request.setAttribute("imageType", I18N.getMsg("osd.common.OFFLINE"));
            } else {
                request.setAttribute("imageType", "--");
            }            

            // Architecture values other than the two OSDConstants codes show "--".
            int architecture = Integer.parseInt(imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
            if (architecture == OSDConstants.OS_ARCHITECTURE_64) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.AMD_64"));
            } else if (architecture == OSDConstants.OS_ARCHITECTURE_32) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.X_86"));
            } else {
                request.setAttribute("architecture", "--");
            }
            request.setAttribute("serviceTag", imageDO.getFirstValue("OSDResource", "SERIAL_NUMBER"));
            request.setAttribute("ramSize", imageDO.getFirstValue("OSDResource", "RAM_SIZE"));	    
            Long shareRepositoryID = (Long) imageDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID");
            String imgLocation = imageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            // Joins the storage location and file name with exactly one backslash. Both
            // "D:\Images" and "D:\Images\" with image name win10 give "D:\Images\win10.osdi".
            if (imgLocation.lastIndexOf('\\') == imgLocation.length() - 1) {
                imgLocation += imgName + ".osdi";
            } else {
                imgLocation += '\\' + imgName + ".osdi";
            }
            String remoteOfficeName = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeForShare(shareRepositoryID);
            // isLocalImage is true when the share's remote office name resolves to id 1, the same
            // id updateRepositoryForImage uses as its default office.
            request.setAttribute("isLocalImage",DCOSDUtil.getInstance().getRemoteOfficeId(remoteOfficeName)==1);
            request.setAttribute("ro", remoteOfficeName);
            request.setAttribute("imageLocation", imgLocation);
            request.setAttribute("imageLocationID", imageDO.getFirstValue("ImageDetails", "IMAGE_LOCATION_ID"));
            request.setAttribute("imageFileSize", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
            request.setAttribute("averageSpeed", imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
            request.setAttribute("createdBy", imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY"));
            request.setAttribute("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
            request.setAttribute("compression", imageDO.getFirstValue("OSImagingAttributes", "COMPRESSION_TYPE"));
            request.setAttribute("memory", imageDO.getFirstValue("OSImagingAttributes", "MEMORY_USAGE_LEVEL"));
            request.setAttribute("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
            request.setAttribute("BIOS_MODE", imageDO.getFirstValue("ImageDetails","BIOS_MODE"));
            request.setAttribute("HARD_DISK_SIZE", imageDO.getFirstValue("ImageDetails","HARD_DISK_SIZE"));
            // The stored disk drive type id is looked up to its DISK_DRIVE_NAME text. A failure
            // here stops the method, and the attributes after it stay unset.
            request.setAttribute("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long)imageDO.getFirstValue("ImageDetails","DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString());
            request.setAttribute("SECURED_BOOT_MODE", imageDO.getFirstValue("ImageDetails","SECURE_BOOT"));
            request.setAttribute("DISK_STYLE",imageDO.getFirstValue("ImageDetails","DISK_STYLE"));
            request.setAttribute("PROCESSOR_NAME",imageDO.getFirstValue("OSDResource","PROCESSOR_NAME"));
            // Same today, yesterday or full-date labelling as in refreshImageDetails.
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");

            Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            String timeStr = "";               
            if(initTime > todayStart){
                timeStr = I18N.getMsg("osd.common.TODAY")+", "+Utils.getTime(initTime,"hh:mm a");
            }
            else if(initTime > yesterdayStart){                        
                timeStr = I18N.getMsg("osd.common.YESTERDAY")+", "+Utils.getTime(initTime,"hh:mm a");
            }
            else{                        
                timeStr = Utils.getEventTime(initTime);       
            }
            request.setAttribute("initiatedTime", timeStr);

            Long createdTime = (Long) imageDO.getFirstValue("ImageDetails","IMAGE_CREATED_TIME");
            long duration;
            if(createdTime==-1)
                duration = System.currentTimeMillis() - initTime;
            else
                duration = createdTime - initTime;

            // Same breakdown as in refreshImageDetails, but seconds are appended whenever at least
            // one remains. So 3,601,000 ms yields the hour part followed by "1" and the SECONDS
            // word.
            long days = (duration / (1000 * 60 * 60 * 24));
            long hours = (duration / (1000 * 60 * 60));
            long mins = (duration / (1000 * 60))%60;
            long secs = (duration/1000)%60;

            String durationStr = "";
            if(days>1)
                durationStr += days+" "+I18N.getMsg("osd.common.DAYS")+" ";
            else if(days==1)
                durationStr += days+" "+I18N.getMsg("osd.common.DAY")+" ";

            if(hours>0){
                if(hours ==1)
                    durationStr = hours+" "+I18N.getMsg("osd.common.HOUR")+" ";
                else
                    durationStr = hours+" "+I18N.getMsg("osd.common.HOURS")+" ";
            }

            if(mins > 1)
                durationStr +=mins+" "+I18N.getMsg("osd.common.MINUTES")+" ";
            else if(mins==1)
                durationStr +=mins+" "+I18N.getMsg("osd.common.MINUTE")+" ";

            if(secs > 0)
                durationStr += secs+" "+I18N.getMsg("osd.common.SECONDS")+" ";

            if(durationStr.isEmpty()){
                durationStr = "0 "+I18N.getMsg("osd.common.SECOND");
            }

            request.setAttribute("duration", durationStr);
            request.setAttribute("dur",duration);

            int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
            request.setAttribute("imageStatus", imageStatus);
            
            // For status 1, OSDUtil decides, for the current customer, whether the page shows its
            // no-template message.
            if(imageStatus==1){
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, CustomerInfoUtil.getInstance().getCustomerId());
            }

            // Unlike the refresh call, the in-progress figures are loaded for every status.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress",imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL)));
            request.setAttribute("overallImageSize", inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
            request.setAttribute("overallCompletedSize", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
            request.setAttribute("overallCompletedPercent", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
            request.setAttribute("overallEstimatedTime", inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
            request.setAttribute("overallSpeed", inProgressDO.getFirstValue("ImageInProgress", "SPEED"));

            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
            query.addJoin(new Join("ImageInProgress", "ImagePartitions", new String[] {"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.INNER_JOIN));
            // The left join adds ShrinkPartitionDetails columns where they exist, without dropping
            // partitions that have none.
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] {"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), 4, QueryConstants.EQUAL)));
            inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
            // The DataObject is serialized to JSON and then parsed, with an empty Hashtable as the
            // second argument. The parsed result, not the raw string, is what the page receives.
            request.setAttribute("inProgressPartition", JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(Do2JsonConverter.getSerializedJsonString(inProgressDO)), new Hashtable()));

            String kbUrl = "";
            if(imageStatus==0 && imageDO.containsTable("ImageErrorCode")){
                int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString());
                kbUrl =OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "IMAGE CREATION");
            }
            request.setAttribute("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS") + kbUrl);


        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showImageDetails : ", ex);
        }
    }
    
    /**
     * Prints replication status as JSON. It is scoped by imageID first, then by RO, and otherwise
     * unscoped, with an optional STATUS filter. imageType switches between replicated-image mode
     * and plain image status.
     */
    private void getReplicationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Object image = request.getParameter("imageID");
            Object remoteOffice = request.getParameter("RO");
            // A missing imageType parses as false through Boolean.valueOf, which selects the
            // IMAGE_STATUS column below.
            boolean isReplicatedImages = Boolean.valueOf(request.getParameter("imageType"));
            Criteria replicationStatus;
            // A STATUS that is absent or equal to "--" means no filter, so the criteria stay null.
            // Otherwise the value must be numeric. For example, STATUS=2 filters
            // REPLICATION_STATUS=2 in replicated mode and IMAGE_STATUS=2 otherwise.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(),"STATUS")) {
                String status = request.getParameter("STATUS");
                if (!status.equalsIgnoreCase("--")) {
                    if(isReplicatedImages){
                        replicationStatus = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Long.valueOf(status), QueryConstants.EQUAL);
                    }else{
                        replicationStatus = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Long.valueOf(status), QueryConstants.EQUAL);
                    }
                } else {
                    replicationStatus = null;
                }
            } else {
                replicationStatus = null;
            }            
            response.setContentType("application/json");
            // imageID wins when both imageID and RO are sent. When neither is sent, the status is
            // requested without scoping.
            if(image != null){
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(Long.valueOf(image.toString()),null,replicationStatus,isReplicatedImages));
            }else if(remoteOffice != null){
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null,Long.valueOf(remoteOffice.toString()),replicationStatus,isReplicatedImages));
            }else {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null,null, replicationStatus,isReplicatedImages));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getReplicationDetails : ", ex);
            throw ex;
        }
    }    
}
