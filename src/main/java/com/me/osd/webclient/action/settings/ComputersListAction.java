/*
 * Answers Struts requests that list computers or users for a domain or workgroup, or check a
 * computer name typed by hand, with the work chosen by the actionToCall parameter. Both listings
 * print a text reply to the response: the marker obtainedProperResponse followed by
 * semicolon-separated id,name pairs. The manual check prints a JSON object instead. Each handled
 * action writes its own reply and returns null. An unmatched action goes to
 * WebViewAPI.sendResponse, and any exception is logged and forwarded to osdError.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ComputersListAction extends Action {

    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * actionToCall is matched without regard to case, and a null value skips every branch.
     * Returning null tells Struts the reply is already written and no forward should follow.
     */
    public ActionForward execute(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String actionToCall = request.getParameter("actionToCall");
            logger.log(Level.INFO, "ComputersListAction::execute -> ActionToCall: " + actionToCall);
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            
            if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showADComputers"))) {
            	// A missing isUser parameter throws here, so the request ends at osdError. The
            	// value decides whether entries are keyed by sAMAccountName or by name.
            	boolean isUser = Boolean.parseBoolean(request.getParameter("isUser").toString());  
            	String returnString = getADComputersString(request, response,isUser);
            	response.getWriter().println(returnString);
            	return null;
            } 
            else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showWGComputers"))) {
            	Boolean.parseBoolean(request.getParameter("isUser").toString());
            	String returnString = getWGComputersString(request, response);
            	response.getWriter().println(returnString);
            	return null;
            }else if((actionToCall != null) && (actionToCall.equalsIgnoreCase("validateManualComputer"))){
            	String manualComputerName = request.getParameter("manualComputerName");
            	String domainName = request.getParameter("domainName");
            	// The reply starts as STATUS false with an empty IPAddress. The client receives
            	// exactly that when either parameter is missing or the name does not validate.
            	response.addHeader("Content-Type", "application/json");
            	JSONObject responseJSON = new JSONObject();
            	responseJSON.put("STATUS", false);
            	responseJSON.put("IPAddress", "");
            	
            	if(manualComputerName != null && domainName != null ){            		
            		boolean validateRes = ADAccessProvider.getInstance().isValidADObjectName(domainName, manualComputerName, 1);
            		responseJSON.put("STATUS", validateRes);
            		if(validateRes){
            			/**
            			 * Getting IP Address, dnsName and mapped credentails.
            			 */
            			logger.log(Level.FINEST,"Getting IP Address, dnsName and mapped credentails, if computer is in OSD resource.");
            			DataObject resourceDetailsDo = OSDUtil.getInstance().getOSDResourceDO(manualComputerName, domainName);
            			// Extra fields are added only for a valid name that also has an OSD
            			// resource record. credentialID defaults to -1 and is replaced when a
            			// ResourceCredentialMapping row is present.
            			if(!resourceDetailsDo.isEmpty()){
            				Row resourceRow=resourceDetailsDo.getFirstRow("OSDResource");
            				responseJSON.put("credentialID", "-1");
                			if(resourceDetailsDo.containsTable("ResourceCredentialMapping")){
                				Row credentialRow = resourceDetailsDo.getFirstRow("ResourceCredentialMapping");
                				responseJSON.put("credentialID", credentialRow.get("CREDENTIAL_ID").toString());
                			}
               				responseJSON.put("IPAddress", resourceRow.get("IP_ADDRESS").toString());
    						responseJSON.put("dnsName", resourceRow.get("COMPUTER_DNS_NAME").toString());
            			}
            		}      		
            		response.getOutputStream().print(responseJSON.toString());
            	}else{
            		response.getOutputStream().print(responseJSON.toString());
            	}
            	response.getOutputStream().flush();
            	return null;
            }
            
            return WebViewAPI.sendResponse(request, response, false, "", null);

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", exp);
            return actionmapping.findForward("osdError");
        }
    }
    
    /**
     * Returns the bare marker, with no trailing semicolon, unless callFor is exactly AddComputer
     * and isADDomain is exactly true. A missing callFor throws. Two matches give
     * obtainedProperResponse;g1,alice;g2,bob; and an empty search gives obtainedProperResponse;.
     */
    public String getADComputersString(final HttpServletRequest request, final HttpServletResponse response,boolean isUser) throws Exception {
    	String domainName = request.getParameter("domainName");
    	String isADDomain = request.getParameter("isADDomain");
    	String filterChar = request.getParameter("filterChar");
    	String callFor = request.getParameter("callFor");
    	
    	String responseText = "obtainedProperResponse";
    	String typeofName;
    	if(isUser)
    	{
    		typeofName = "sAMAccountName";
    	}
    	else
    	{
    		typeofName = "name";

    	}
    	
    	if((callFor.equals("AddComputer")) && (isADDomain.equals("true"))){
    		List propList = new ArrayList();
    		propList.add("objectGUID");
    		propList.add("name");
    		propList.add("sAMAccountName");
    		propList.add("dNSHostName");
    		propList.add("mail");
    		propList.add("operatingSystem");
    		propList.add("userPrincipalName");
    		List availableList;
    		// The search passes type code 2 when isUser is true and 1 otherwise, following the
    		// same flag that chose the key attribute.
    		if(isUser)
    		{
                availableList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, 2, propList, filterChar);
    			
    		}
    		else
    {
             availableList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, 1, propList, filterChar);
    }
                    Iterator availIter = availableList.iterator();
            List sortedAvailableList = new ArrayList();
            Properties idAndName;
            String name;
            List sortedNameList = new ArrayList();
            // Sorting takes two passes. First the key values are collected and sorted. Then each
            // sorted value pulls the first remaining object with that value out of availableList.
            // Removing each match lets duplicate names map to distinct objects: keys b, a, b come
            // out as a, the first b, then the second b.
            while (availIter.hasNext()) {
                idAndName = (Properties) availIter.next();
                sortedNameList.add(idAndName.get(typeofName));
            }
            Collections.sort(sortedNameList);
            for (Object aSortedNameList : sortedNameList) {
                name = (String) aSortedNameList;
                availIter = availableList.iterator();
                while (availIter.hasNext()) {
                    idAndName = (Properties) availIter.next();
                    if (name.equals((String) idAndName.get(typeofName))) {
                        sortedAvailableList.add(idAndName);
                        availIter.remove();
                        break;
                    }
                }
            }
            for (Object aSortedAvailableList : sortedAvailableList) {
                idAndName = (Properties) aSortedAvailableList;
                // Each entry is appended as ;objectGUID,key, and a final semicolon closes the
                // list.
                responseText = responseText + ";" + idAndName.get("objectGUID") + "," + (String) idAndName.get(typeofName);               
            }
            responseText = responseText + ";";
    	}
		return responseText;
    }
    
    /**
     * Builds the same reply format as the AD listing, but only when callFor is AddComputer and
     * isADDomain is exactly false. The entries come from addNEChildren on the workgroup rather
     * than from a directory search.
     */
    public String getWGComputersString(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
    	String workgroupName = request.getParameter("wgName");
    	String isADDomain = request.getParameter("isADDomain");
    	String callFor = request.getParameter("callFor");
    	
    	String responseText = "obtainedProperResponse";    	
    	
    	if ((callFor.equals("AddComputer")) && (isADDomain.equals("false"))) {
    		List computerListNE = OSDWinAccessProvider.getInstance().addNEChildren(workgroupName, workgroupName, "", 2);
    		OSDNetworkElementProvider nep;
    		String computerName;
    		for (Object computerList : computerListNE) {
                nep = (OSDNetworkElementProvider) computerList;
                // The first two characters of each element name are dropped, so xyPC1 becomes PC1.
                // A name shorter than two characters throws.
                computerName = (nep.name).substring(2);
    			// The id slot holds the computer name followed by _GUID, so each entry keeps the
    			// same id,name pair shape as the AD list.
    			responseText = responseText + ";" + computerName + "_GUID,"+ computerName;
    		}
    		responseText = responseText + ";";
    	}
		return responseText;
    	
    }

}
