/*
 * Struts action serving requests from the image library page: it reads actionToCall, writes a
 * plain text result token to the response and returns null, forwarding to "osdError" only when an
 * exception reaches the outer catch. The delete-alert query and multi-image delete are answered
 * before any single image is loaded. Every other request parses one imageID, loads its details,
 * works out the agent client ID from the image type, then deletes, retries, stops, pauses or
 * resumes that image. Deletion is refused for an image used by a deployment and otherwise removes
 * the share copy, replicated copies, database rows and imaging logs, in that order.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImageProcessAction extends Action{

	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		
		try {
			String actionToCall = request.getParameter("actionToCall");
			// Set on every request, before the action is even checked.
			request.getSession().setAttribute("selectedTab", "OSDeployer");
			osdLogger.log( Level.INFO, "ImageProcessAction::execute -> ActionToCall: " + actionToCall);

			
			PrintWriter out = response.getWriter();
			// Action names are compared case-insensitively.
			if((actionToCall != null) && (actionToCall.equalsIgnoreCase("isDeleteAlertEnabled"))) {
                   Boolean isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("IMAGE_DELETE_ALERT_CACHE");
			// Only an explicit false in the cache turns the alert off; a missing entry (null)
			// still prints true.
			if(  isDeleteAlertEnabled != null && !isDeleteAlertEnabled) {
				out.print(false);
			}
			else {
				out.print(true);
			}
                   response.getWriter().close();
               return null;
            	}
			else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("deleteMultipleImages"))) {
				// parseBoolean gives false for a missing parameter or any text other than "true"
				// in any case, so the alert is turned off only on an explicit "true".
				Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
                if(alertCheckBox) {
			    	ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE" , false);
			     }
			    	
			    // A comma-separated list, for example "5,7" gives ["5","7"]. A missing imageID
			    // throws here, outside the inner try, and ends in the "osdError" forward.
			    String[] imageIDs = request.getParameter("imageID").split(",");
			     
			     // Names are read before any row is deleted so the event log entry can still list
			     // them.
			     Iterator<String> imageNamesIterator = OSDUtil.getInstance().getPersistence().
										             	get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs, 8)).
										             	get("ImageDetails", "IMAGE_NAME");
			     
			     try {
			    	// Every image is checked before any is deleted, so a single image in use
			    	// aborts the whole batch with nothing removed. Each ID is also parsed here, so
			    	// a non-numeric entry fails before any share deletion.
			    	for(String imageIDStr : imageIDs) {
			    		if(OSDImagingUtil.getInstance().isImageUsedForDeployment(Long.valueOf(imageIDStr))) {
			    			out.print("multipleImageDeletionFailed");
			    			return null;
			    		}
			    	}
			    	
			    	StringJoiner imageNames =  new StringJoiner(",");
			    	while(imageNamesIterator.hasNext()) {
			    		imageNames.add(imageNamesIterator.next());
			    	}
			    	
				     for(String imageIDStr : imageIDs) {
				    	 Long imageID = Long.valueOf(imageIDStr);
				    	 OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
				     }
				     
				     // If replicated copies cannot be removed, a distinct token is returned and
				     // the database rows and logs stay, although share files were already deleted
				     // above.
				     try {
				    	 OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(imageIDs);
				     }
				     catch(Exception e) {
				    	 out.print("multipleReplicatedImageDeletionFailed");
				    	 return null;
				     }
				     
				     OSDImagingUtil.getInstance().deleteImageFromDB(imageIDs);
				     
				     OSDImagingUtil.getInstance().deleteImagingLogs(imageIDs);
				     
				     out.print("multipleImageDeletionSuccess");
				     String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
				     Object i18nArgs = imageNames.toString();
				     // The event is recorded only after the success token has been written.
				     DCEventLogUtil.getInstance().addEvent(10005, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
				     
			    	 return null;
			     }
                catch (Exception ex) {
			           out.print("multipleImageDeletionFailed");
			           return null;
		     }
           }
			
			// Single-image path: a missing or non-numeric imageID throws and leads to the
			// "osdError" forward.
			Long imageID =Long.parseLong(request.getParameter("imageID")); // Image ID
			
		    DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageID); //Image Details
		    
		    // Read for every image type; the retry action also passes it to processImageDetails.
		    Long osdResourceID = (Long)imageDO.getFirstValue("ImageDetails", "OSD_RESOURCE_ID");
		    
		    Long clientID = null;
		    
		    // Going through toString before parseInt accepts the column value whether it is stored
		    // as a number or as text.
		    int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString()); // Image Type
		    
		    // Type 1 images are addressed through their OSD resource ID; all others use the
		    // agent's TIMESTAMP as the agent client ID.
		    if( imageType == 1 ) { // If it is server Image
			     // Use the OSD resource ID as clientID
			    clientID = osdResourceID;
		    }
		    else {
			     // Else get clientID which is the time stamp of the image creation
			    clientID = (Long)imageDO.getFirstValue("ImageDetails", "TIMESTAMP"); 
		    }
		    
		   // Deleting the image
		   if((actionToCall != null) && (actionToCall.equalsIgnoreCase("deleteImage"))) {
			  try {
		        Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
		        if(alertCheckBox) {
			    	ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE" , false);
		        }
			    // An image still used for deployment is left untouched and "imageDeletionFailed"
			    // is printed.
			    if( !OSDImagingUtil.getInstance().isImageUsedForDeployment(imageID) ) {
			    	// The name is read before the row is deleted, for the event log entry.
			    	String imageName = OSDUtil.getInstance().getPersistence().
					     			get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,0)).
					     			getFirstValue("ImageDetails", "IMAGE_NAME").toString();
			    	
			    	OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
			   	
			   	    try {
			   	    	// The single ID is wrapped in an array so the same batch methods used for
			   	    	// multi-delete can be reused.
			   	    	OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(new String[] {imageID.toString()});
			   	    }
			   	    catch(Exception e) {
			   	    	out.print("replicatedImageDeletionFailed");
			   	    	return null;
			   	    }
			   	
			   	    OSDImagingUtil.getInstance().deleteImageFromDB(new String[] {imageID.toString()});
			   	    OSDImagingUtil.getInstance().deleteImagingLogs(new String[] {imageID.toString()});
			   	    
			   	    
			   	    
			   	    String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
				     Object i18nArgs = imageName;
				     DCEventLogUtil.getInstance().addEvent(10005, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
			   	     
			   	    out.print("imageDeletionSuccess");
			   	    return null;
			    }
			    out.print("imageDeletionFailed");
			    return null;
			   }
			  catch (Exception ex) {
				out.print("imageDeletionFailed");
			    return null;
			  }
		   }
           else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("retryImage"))) { // Retry creation of existing image
				try {
					// Each action passes the same code to getRequestJSON and
					// updateImageStatusForRequestSent, so the recorded status matches the request
					// that was built.
					String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 17); // Get retry JSON
					// Unlike stop, pause and resume, retry goes through processImageDetails with
					// both the resource ID and the client ID rather than calling sendDataToAgent
					// directly.
					OSDImagingUtil.getInstance().processImageDetails(requestJSON, osdResourceID, clientID);
					OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 17);	
					String imageName = OSDUtil.getInstance().getPersistence().
											get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,0)).
											getFirstValue("ImageDetails", "IMAGE_NAME").toString();
					String i18nKey = "osd.imgLib.imaging.IMAGE_RETRY_EVENT";
				    Object i18nArgs = imageName.toString();
					DCEventLogUtil.getInstance().addEvent(10004, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                    out.print("imageRetrySuccess");
					return null;
				}
				catch (Exception e) {
				    // Any failure in the retry block marks the image as re-creation failed,
				    // including a failed name lookup or event log after the request was already
				    // sent.
				    OSDImagingUtil.getInstance().updateImageReCreationFailed(imageID);
					out.print("imageRetryFailed");
					return null;
				}
		    }
            else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("stopImage")))  { // Stopping Server Image Creation
            	
            		
		            	// Stop has no local catch: a failure reaches the outer catch and forwards
		            	// to "osdError", and on success no token is printed.
		            	String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 2); // Get Stop Image JSON
		        		OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
		                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 2);
		                String imageName = OSDUtil.getInstance().getPersistence().
					     			get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,0)).
					     			getFirstValue("ImageDetails", "IMAGE_NAME").toString();
		                String i18nKey = "osd.imgLib.imaging.IMAGE_STOP_EVENT";
					     Object i18nArgs = imageName.toString();
					     DCEventLogUtil.getInstance().addEvent(10003, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
					     // The share copy is removed only after the stop request has been sent and
					     // the event recorded.
					     OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
		                return null;
            }
          
            else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("pauseImage"))) {	// OSD Image Pause
            	
            	// Pause and resume record no event and print nothing; only the status update
            	// follows the send.
            	String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 3); // Get Pause Image JSON
        		OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 3);
                return null;
            }
            
            else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("resumeImage"))) {	// OSD Image Resume
            	
            	String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 4);	// Get Resume Image JSON
        		OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                // Resume has no return of its own and reaches the final return null.
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 4);
            }
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception in ImageLibraryAction execute method...",e);
			return mapping.findForward("osdError");
		}
		
		// Also reached when actionToCall matches none of the single-image actions, so the response
		// is left empty.
		return null;
	}
}
