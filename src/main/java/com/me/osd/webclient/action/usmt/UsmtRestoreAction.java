/*
 * Handles the stop, pause, resume and details requests for a USMT restore, chosen by the
 * "actionToCall" request parameter in execute. Stop, pause and resume each follow the same steps.
 * They resolve the restore ID to its deployment and then its client, send a JSON "UserProfileReq"
 * to that client's agent, and store a new restore status. They then log an event naming the
 * machine's MAC address and return null, so Struts forwards nowhere. The details path fills
 * request attributes for timing, duration, overall and per-user progress and remarks, then
 * forwards to "restoreDetails". A missing or unknown action, or any exception a handler rethrows,
 * ends in the "osdError" forward.
 */
package com.me.osd.webclient.action.usmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUsmtRestoreUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsmtRestoreAction extends Action {

	/**
	 * Accepted values of the "actionToCall" parameter; execute compares against them with a string
	 * switch, so they must match the client's values exactly, case included.
	 */
	public static final String STOP_USMT_RESTORE_PROCESS = "stopRestore";
	public static final String PAUSE_USMT_RESTORE_PROCESS = "pauseRestore";
	public static final String RESUME_USMT_RESTORE_PROCESS = "resumeRestore";
	public static final String SHOW_USMT_RESTORE_DETAILS = "restoreDetails";

	/**
	 * Shared by every handler to log failures before they are rethrown or swallowed.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public ActionForward execute(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) {
		try {

			final String actionToCall = request.getParameter("actionToCall");

			if (actionToCall == null) {
				this.osdLogger.log(Level.INFO,
						"UsmtRestoreAction::execute returned due to action call is null ");
				return (mapping.findForward("osdError"));
			} else {
				// A switch on a String calls equals on it, which is why the null check above must
				// come first; an unmatched value breaks out and reaches the error forward below.
				switch (actionToCall) {

				case STOP_USMT_RESTORE_PROCESS:
					return stopUsmtRestore(request, response);
				case PAUSE_USMT_RESTORE_PROCESS:
					return pauseUsmtRestore(request, response);
				case RESUME_USMT_RESTORE_PROCESS:
					return resumeUsmtRestore(request, response);
				case SHOW_USMT_RESTORE_DETAILS:
					return showUsmtRestoreDetails(request, response, mapping);
				default:
					break;
				}
			}
		} catch (final Exception exp) {
			this.osdLogger.log(Level.WARNING,
					"Exception in UsmtRestoreAction execute method...", exp);
		}
		return (mapping.findForward("osdError"));
	}

	private ActionForward stopUsmtRestore(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		try {
			// A missing or non-numeric "usmtRestoreID" throws NumberFormatException here, before
			// any agent request is sent or any status is changed.
			final Long usmtRestoreID = Long.parseLong(request
					.getParameter("usmtRestoreID"));
			// The deployment ID comes from the first PDUsmtRestore row of the restore's data
			// object, and that deployment ID then selects which client receives the request.
			final Long deploymentID = (Long) OSDUsmtRestoreUtil.getInstance()
					.getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID");
			final Long clientID = OSDDeploymentUtil.getInstance().getClientData(
					deploymentID);

			// Agent request type 9 is paired with stored status 2 for stop; pause uses 7 with 3
			// and resume uses 8 with 4.
			sendUSMTUserProfileReqtoAgent(clientID, usmtRestoreID, 9);

			// The status is written only after the send returns, so a failed send leaves the
			// stored status unchanged.
			OSDUsmtRestoreUtil.getInstance()
					.updateUsmtRestoreStatusForRequestSent(usmtRestoreID, 2);

			// The details object is fetched again rather than reused. The ID is read through
			// toString and parsed, so the column value can be any numeric type whose text is a
			// plain long.
			final Long macAddressID = Long.parseLong(OSDUsmtRestoreUtil
					.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("USMTRestoreDetails",
							"MAC_ADDRESS_ID").toString());

			final String macAddress = OSDUtil.getInstance()
					.getMACAddressFromId(macAddressID);
			final String i18nKey = "osd.usmtLib.USMT_RESTORE_STOP_EVENT";
			final String i18nArgs = macAddress;

			// Event 10061 carries the stop key with the MAC address as its only argument; pause
			// and resume use 10062 and 10063.
			DCEventLogUtil.getInstance().addEvent(
					10061,
					SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey,
					i18nArgs, false);
			// A null forward means Struts renders nothing further, so the caller gets an empty
			// response body on success.
			return null;
		} catch (final Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in stopUsmtRestore : ",
					ex);
			throw ex;
		}
	}

	private ActionForward pauseUsmtRestore(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		try {
			final Long usmtRestoreID = Long.parseLong(request
					.getParameter("usmtRestoreID"));
			final Long deploymentID = (Long) OSDUsmtRestoreUtil.getInstance()
					.getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID");
			final Long clientID = OSDDeploymentUtil.getInstance().getClientData(
					deploymentID);

			// Pause request: type 7 to the agent, then status 3, in the same order as stop.
			sendUSMTUserProfileReqtoAgent(clientID, usmtRestoreID, 7);

			OSDUsmtRestoreUtil.getInstance()
					.updateUsmtRestoreStatusForRequestSent(usmtRestoreID, 3);

			final Long macAddressID = Long.parseLong(OSDUsmtRestoreUtil
					.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("USMTRestoreDetails",
							"MAC_ADDRESS_ID").toString());

			final String macAddress = OSDUtil.getInstance()
					.getMACAddressFromId(macAddressID);
			final String i18nKey = "osd.usmtLib.USMT_RESTORE_PAUSE_EVENT";
			final String i18nArgs = macAddress;

			DCEventLogUtil.getInstance().addEvent(
					10062,
					SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey,
					i18nArgs, false);
			return null;
		} catch (final Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in pauseUsmtRestore : ",
					ex);
			throw ex;
		}
	}

	private ActionForward resumeUsmtRestore(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		try {
			final Long usmtRestoreID = Long.parseLong(request
					.getParameter("usmtRestoreID"));
			final Long deploymentID = (Long) OSDUsmtRestoreUtil.getInstance()
					.getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID");
			final Long clientID = OSDDeploymentUtil.getInstance().getClientData(
					deploymentID);

			// Resume request: type 8 to the agent, then status 4, in the same order as stop.
			sendUSMTUserProfileReqtoAgent(clientID, usmtRestoreID, 8);

			OSDUsmtRestoreUtil.getInstance()
					.updateUsmtRestoreStatusForRequestSent(usmtRestoreID, 4);

			final Long macAddressID = Long.parseLong(OSDUsmtRestoreUtil
					.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID)
					.getFirstValue("USMTRestoreDetails",
							"MAC_ADDRESS_ID").toString());

			final String macAddress = OSDUtil.getInstance()
					.getMACAddressFromId(macAddressID);
			final String i18nKey = "osd.usmtLib.USMT_RESTORE_RESUME_EVENT";
			final String i18nArgs = macAddress;

			DCEventLogUtil.getInstance().addEvent(
					10063,
					SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey,
					i18nArgs, false);
			return null;
		} catch (final Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in resumeUsmtRestore : ",
					ex);
			throw ex;
		}
	}

	private ActionForward showUsmtRestoreDetails(
			final HttpServletRequest request,
			final HttpServletResponse response, final ActionMapping mapping)
					throws Exception {
		try {

			// The ID is parsed here only to put it in a request attribute; the overload below
			// reads and parses the parameter again itself.
			final Long usmtRestoreID = Long.valueOf(request
					.getParameter("usmtRestoreID"));
			request.setAttribute("module", "OSDImages");
			request.setAttribute("selectedTab",
					CustomerInfoUtil.isOSDProduct() ? "OSDImages"
							: "OSDeployer");

			request.setAttribute("USMT_RESTORE_ID", usmtRestoreID);

			// The overload catches and logs its own exceptions, so the "restoreDetails" forward is
			// returned even if only some attributes were set.
			showUsmtRestoreDetails(request);

			return mapping.findForward("restoreDetails");
		} catch (final Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in showUsmtBackupDetails : ",
					ex);
			throw ex;
		}
	}

	/**
	 * Builds {"UserProfileReq":{"PROFILE_REQ_TYPE":t,"USMT_RESTORE_ID":id,"TIMESTAMP":x}} and
	 * sends it to the agent. The first argument serves both as the TIMESTAMP value and as the
	 * target passed to sendDataToAgent, and every caller passes the client ID as that argument.
	 */
	private void sendUSMTUserProfileReqtoAgent(final Long timeStamp,
			final Long usmtRestoreID, final int profileReqType) throws Exception {
		try {
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();
			innerObj.put("PROFILE_REQ_TYPE", profileReqType);
			innerObj.put("USMT_RESTORE_ID", usmtRestoreID);
			innerObj.put("TIMESTAMP", timeStamp);

			requestObj.put("UserProfileReq", innerObj);
			OSDAgentUtil.getInstance().sendDataToAgent(timeStamp,
					requestObj.toString());
		} catch (final Exception e) {
			this.osdLogger.log(Level.WARNING,
					"Exception in USMT User Profile Request JSON Formation...", e);
			throw e;
		}
	}

	private void showUsmtRestoreDetails(final HttpServletRequest request)
			throws Exception {
		try {

			final Long usmtRestoreID = Long.parseLong(request
					.getParameter("usmtRestoreID"));

			// Loads the full restore data object for the single restore ID; REMARKS, timing,
			// status and the optional USMTRestoreErrorCode table below all come from it.
			final DataObject usmtRestoreDetailsDO = OSDUsmtRestoreUtil
					.getInstance()
					.getCompleteUSMTRestoreDetailsDO(
							new Criteria(
									Column.getColumn(
											"USMTRestoreDetails",
											"USMT_RESTORE_ID"),
											usmtRestoreID, 0));

			request.setAttribute(
					"averageSpeed",
					usmtRestoreDetailsDO
							.getFirstValue(
									"USMTRestoreDetails",
									"AVERAGE_SPEED"));

			// The initiated time is compared strictly against the start of today and then
			// yesterday. After today's start it prints "Today, hh:mm a". After yesterday's start
			// only, it prints "Yesterday, hh:mm a". A time exactly at a day start, or anything
			// older, falls through to the full event-time format.
			final Long todayStart = (Long) Utils.getStartAndEndDates("today")
					.get("startDate");
			final Long yesterdayStart = (Long) Utils.getStartAndEndDates(
					"yesterday").get("startDate");
			final Long initTime = (Long) usmtRestoreDetailsDO
					.getFirstValue(
							"USMTRestoreDetails",
							"RESTORE_INITIATED_TIME");
			String timeStr = "";
			if (initTime > todayStart) {
				timeStr = I18N.getMsg("osd.common.TODAY") + ", "
						+ Utils.getTime(initTime, "hh:mm a");
			} else if (initTime > yesterdayStart) {
				timeStr = I18N.getMsg("osd.common.YESTERDAY") + ", "
						+ Utils.getTime(initTime, "hh:mm a");
			} else {
				timeStr = Utils.getEventTime(initTime);
			}
			request.setAttribute("initiatedTime", timeStr);

			long duration;
			final Long createdTime = (Long) usmtRestoreDetailsDO
					.getFirstValue(
							"USMTRestoreDetails",
							"RESTORE_COMPLETED_TIME");
			// A completed time of -1 marks a restore still running, so its duration is measured up
			// to the current clock instead.
			if (createdTime == -1L) {
				duration = System.currentTimeMillis() - initTime;
			} else {
				duration = createdTime - initTime;
			}
			// Hours are total hours and are not reduced by 24, while minutes and seconds are taken
			// modulo 60. For example, 3725000 ms gives days 0, hours 1, mins 2 and secs 5, which
			// builds "1 Hour 2 Minutes 5 Seconds ".
			final long days = duration / (24 * 60 * 60 * 1000);
			final long hours = (duration / (60 * 60 * 1000));
			final long mins = (duration / (60 * 1000)) % 60;
			final long secs = (duration / 1000) % 60;
			String durationStr = "";
			if (days > 1L) {
				durationStr += days + " " + I18N.getMsg("osd.common.DAYS") + " ";
			} else if (days == 1L) {
				durationStr += days + " " + I18N.getMsg("osd.common.DAY") + " ";
			}
			// Hours are the total hours, so they replace the day text
			if (hours > 0L) {
				if (hours == 1L) {
					durationStr = hours + " " + I18N.getMsg("osd.common.HOUR")
							+ " ";
				} else {
					durationStr = hours + " " + I18N.getMsg("osd.common.HOURS")
							+ " ";
				}
			}
			if (mins > 1L) {
				durationStr += mins + " " + I18N.getMsg("osd.common.MINUTES")
						+ " ";
			} else if (mins == 1L) {
				durationStr += mins + " " + I18N.getMsg("osd.common.MINUTE") + " ";
			}
			// Seconds always use the plural key, so a single second reads as "1 Seconds".
			if (secs > 0L) {
				durationStr += secs + " " + I18N.getMsg("osd.common.SECONDS")
						+ " ";
			}
			// Reached when every unit is zero, for example a duration under 1000 ms, so the page
			// never shows an empty duration.
			if (durationStr.isEmpty()) {
				durationStr = "0 " + I18N.getMsg("osd.common.SECOND");
			}
			request.setAttribute("duration", durationStr);
			// The raw millisecond duration is also exposed, alongside the localized text.
			request.setAttribute("dur", duration);

			// Casting the Object value to int goes through Integer unboxing, so the column must
			// hold an Integer.
			final int usmtRestoreStatus = (int) usmtRestoreDetailsDO
					.getFirstValue(
							"USMTRestoreDetails",
							"USMT_RESTORE_STATUS");
			request.setAttribute("usmtRestoreStatus", usmtRestoreStatus);

			final Criteria usmtRestoreCriteria = new Criteria(
					Column.getColumn(
							"USMTRestoreInProgress",
							"USMT_RESTORE_ID"),
							usmtRestoreID, 0);

			// In-progress rows live in a separate table, queried by the same restore ID through
			// the persistence layer.
			final DataObject inProgressDO = OSDUtil.getInstance().getPersistence()
					.get("USMTRestoreInProgress",
							usmtRestoreCriteria);

			final JSONArray userProfilesArray = new JSONArray();

			final Iterator<Row> restoreInprogressRowItr = inProgressDO
					.getRows("USMTRestoreInProgress");

			while (restoreInprogressRowItr.hasNext()) {
				final Row restoreInprogressRow = restoreInprogressRowItr.next();

				// A user ID of -1 marks the overall progress row
				if (Long.parseLong(restoreInprogressRow
						.get("USMT_RESTORE_USER_ID")
						.toString()) == -1L) {
					request.setAttribute("overallBackupSize",
							restoreInprogressRow
							.get("TOTAL_SIZE"));
					request.setAttribute("overallCompletedPercent",
							restoreInprogressRow
							.get("COMPLETED_PERCENT"));
					request.setAttribute("overallCompletedSize",
							restoreInprogressRow
							.get("COMPLETED_SIZE"));
					request.setAttribute(
							"overallEstimatedTime",
							restoreInprogressRow
							.get("ESTIMATED_TIME"));
					request.setAttribute("overallSpeed",
							restoreInprogressRow.get("SPEED"));
					// Phase numbers are turned into display values by the backup utility, so
					// restore and backup share one phase mapping.
					request.setAttribute("overallPhase",
							OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(
									Integer.parseInt(restoreInprogressRow
											.get("CURRENT_PHASE").toString())));
				} else {
					// Each per-user row becomes one JSON object; the TOTAL_SIZE column is exposed
					// under the key "BACKUP_SIZE".
					final JSONObject userObj = new JSONObject();
					userObj.put(
							"USMT_RESTORE_USER_ID",
							restoreInprogressRow
							.get("USMT_RESTORE_USER_ID"));
					userObj.put("BACKUP_SIZE",
							restoreInprogressRow
							.get("TOTAL_SIZE"));
					userObj.put("COMPLETED_PERCENT",
							restoreInprogressRow
							.get("COMPLETED_PERCENT"));
					userObj.put("COMPLETED_SIZE",
							restoreInprogressRow
							.get("COMPLETED_SIZE"));
					userObj.put("ESTIMATED_TIME",
							restoreInprogressRow
							.get("ESTIMATED_TIME"));
					userObj.put("SPEED",
							restoreInprogressRow.get("SPEED"));
					userObj.put(
							"CURRENT_PHASE",
							OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(
									Integer.parseInt(restoreInprogressRow.get(
											"CURRENT_PHASE").toString())));
					userProfilesArray.put(userObj);
				}
			}
			// An empty array is set when the restore has only an overall row or no rows at all.
			request.setAttribute("UserProfileProgress", userProfilesArray);
			String ReadkbUrl = "";
			// A knowledge-base link is added only for status 0, and only when the details object
			// actually holds a USMTRestoreErrorCode row. Otherwise the suffix stays empty.
			if (usmtRestoreStatus == 0) {
				if (usmtRestoreDetailsDO
						.containsTable("USMTRestoreErrorCode")) {
					final int errorCode = Integer.parseInt(usmtRestoreDetailsDO
							.getFirstValue(
									"USMTRestoreErrorCode",
									"SYSTEM_ERROR_CODE").toString());
					ReadkbUrl = OSDUtil.getInstance().getReadKBForErrorCode(
							errorCode, "DEPLOYMENT");
				}
			}
			request.setAttribute("usmtRestoreRemarks", usmtRestoreDetailsDO
					.getFirstValue("USMTRestoreDetails",
							"REMARKS") + ReadkbUrl);
		} catch (final Exception ex) {
			this.osdLogger.log(Level.WARNING,
					"Exception in showUsmtRestoreDetails : ", ex);
		}

	}
}
