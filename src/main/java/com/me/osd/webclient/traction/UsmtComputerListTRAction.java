/*
 * Narrows a computer list's table query using request parameters, before the base retriever runs.
 * setCriteria reads a JSON array of resource IDs and a numeric resource type, and ANDs one filter
 * for each onto any criteria the query already has. It writes the combined criteria back and
 * copies the parsed values onto the request as attributes. A parse failure is logged and leaves
 * the query unchanged, but super.setCriteria still runs last.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class UsmtComputerListTRAction extends DCTableRetrieverAction
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewContext) 
	{
		try
		{
			HttpServletRequest request = viewContext.getRequest();

			String resourceType = request.getParameter("resourceType");
			// A non-numeric value throws NumberFormatException here, so both filters and all three
			// request attributes are skipped.
			Integer resourceTypeInt= resourceType == null ? null : Integer.parseInt(resourceType);

			JSONArray osdResourceIDArray = new JSONArray();
			if(request.getParameter("osdResourceIDs") != null){
				osdResourceIDArray = new JSONArray(request.getParameter("osdResourceIDs"));
			}
			// With no osdResourceIDs parameter this array is empty rather than null, so the ID
			// filter below checks its length.
			String[] osdResourceIDs = new String[osdResourceIDArray.length()];
			for(int index = 0; index < osdResourceIDArray.length(); index++){
				// Each element is stored in its string form, so numeric and string IDs both become
				// strings; for example, [12,"34"] gives {"12","34"}.
				osdResourceIDs[index] = osdResourceIDArray.get(index).toString();
			}

			Criteria criteria = selectQuery.getCriteria();

			if(osdResourceIDs != null && osdResourceIDs.length > 0){
				// Comparison type 8 is applied with the whole ID array as its value.
				Criteria criteriaToBeAdded = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceIDs, 8);
				// The existing criteria are extended rather than replaced, so a filter already on
				// the query is kept.
				criteria = criteria == null ? criteriaToBeAdded : criteria.and(criteriaToBeAdded);
			}

			if(resourceType != null && resourceTypeInt != null){
				Criteria criteriaToBeAdded = null;
				if(resourceTypeInt == 1){
					criteriaToBeAdded = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), null, 1);
				}else if(resourceTypeInt == 2){
					criteriaToBeAdded = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), null, 0);
				}
				// Only types 1 and 2 add a filter; any other number leaves criteriaToBeAdded null,
				// and this check then keeps the existing criteria unchanged.
				if(criteria != null){
					criteria = criteriaToBeAdded == null ? criteria : criteria.and(criteriaToBeAdded);
				}else{
					criteria = criteriaToBeAdded;
				}
			}
			selectQuery.setCriteria(criteria);
			// The parsed array is stored, not the raw parameter string, and it is empty when the
			// parameter is absent.
			request.setAttribute("osdResourceIDs", osdResourceIDArray);
			request.setAttribute("resourceType", resourceType);
			request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING, "Caught Exception in UsmtComputerListTRAction...", ex);
		}
		super.setCriteria(selectQuery, viewContext);	
	}
}
