/*
 * Builds the installation-tracking properties by taking the superclass result and adding
 * OSD-specific details to it. getInstallationDetails stores that result in a static field. It then
 * folds selected keys, values read from the install system log and the admin user's language into
 * one JSON string, and merges startup and login data read from a conf file. The helpers all work
 * on the shared static field, so they only make sense after getInstallationDetails has assigned
 * it.
 */
package com.me.osd.server.metracker;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.metrack.MEInstallationDetails;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class MEOSDInstallationDetails extends MEInstallationDetails {

    private Logger logger = Logger.getLogger("METrackLog");
    /**
     * This field is static, so every instance shares it, including the new ones getInstance
     * returns. Each getInstallationDetails call replaces it, and the private helpers change it in
     * place.
     */
    private static Properties dcInstallationDetails = null;

    private String sourceClass = "MEOSDInstallationDetails";

    public static final String INSTALLATION_DETAILS = "Installation_Details";
    public static final String ERR_README_EXIT_VAL = "ErrReadmeExitVal";
    public static final String INSTALLER_SELECTED_LANG = "InstallerSelectedLang";
    public static final String ADMIN_USER_LANG = "AdminUserLang";
    
    @Override
    public Properties getInstallationDetails() {
        SyMLogger.info(logger, sourceClass, "getInstallationDetails", "DCInstallationDetail implementation starts...");
        // This assignment must come first, because both helpers below read and write
        // dcInstallationDetails, and on a first call it is still null.
        dcInstallationDetails = super.getInstallationDetails();
        this.setInsFailureDetails();
        this.setStartupFailureDetails();
        SyMLogger.info(logger, sourceClass, "getInstallationDetails", "Details Summary : " + getDcInstallationDetails());
        SyMLogger.info(logger, sourceClass, "getInstallationDetails", "DCInstallationDetail implementation ends...");
        return getDcInstallationDetails();
    }

    /**
     * Moves up to four customer-validity and country keys out of the flat properties into one JSON
     * object. It adds the two systemlog.txt values when they are non-empty, plus the admin user's
     * language, then stores the JSON text under Installation_Details. An exception before that
     * final put is only logged. In that case Installation_Details stays absent while any keys
     * already moved stay removed.
     */
    private void setInsFailureDetails() {
        try {
        	JSONObject jsonObject = new JSONObject();
        	if(dcInstallationDetails.containsKey("IS_Valid_Customer"))
        	{
        		jsonObject.put("IS_Valid_Customer",dcInstallationDetails.get("IS_Valid_Customer"));
        		dcInstallationDetails.remove("IS_Valid_Customer");
        	}
        	if(dcInstallationDetails.containsKey("IS_Valid_Remarks"))
        	{
        		jsonObject.put("IS_Valid_Remarks",dcInstallationDetails.get("IS_Valid_Remarks"));
        		dcInstallationDetails.remove("IS_Valid_Remarks");
        	}
        	if(dcInstallationDetails.containsKey("OS_Country"))
        	{
        		jsonObject.put("OS_Country",dcInstallationDetails.get("OS_Country"));
        		dcInstallationDetails.remove("OS_Country");
        	}
        	if(dcInstallationDetails.containsKey("Usr_Personalize_Country"))
        	{
        		jsonObject.put("Usr_Personalize_Country",dcInstallationDetails.get("Usr_Personalize_Country"));
        		dcInstallationDetails.remove("Usr_Personalize_Country");
            }
        	
            String errReadmeExitVal = getValueFromSystemLogFile(ERR_README_EXIT_VAL);
            SyMLogger.info(logger, sourceClass, "setInsFailureDetails", "errReadmeExitVal : "+errReadmeExitVal);
            if(errReadmeExitVal != null && !errReadmeExitVal.equalsIgnoreCase("")){
            	jsonObject.put(ERR_README_EXIT_VAL,errReadmeExitVal);
            }
            
            String installerSelectedLang = getValueFromSystemLogFile(INSTALLER_SELECTED_LANG);
            SyMLogger.info(logger, sourceClass, "setInsFailureDetails", "InstallerSelectedLang : "+installerSelectedLang);
            if(installerSelectedLang != null && !installerSelectedLang.equalsIgnoreCase("")){
            	jsonObject.put(INSTALLER_SELECTED_LANG,installerSelectedLang);
            }
            
            // Uses the locale stored for the user id held under the AaaUser:user_id:0 key. If
            // userLocale is null, getLanguage() throws and the catch below ends the method.
            Locale userLocale = DMUserHandler.getUserLocaleFromDB(DBUtil.getUVHValue("AaaUser:user_id:0"));
            jsonObject.put(ADMIN_USER_LANG, userLocale.getLanguage());
            dcInstallationDetails.put(INSTALLATION_DETAILS, jsonObject.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "setInsFailureDetails", "Exception occurred : ", e);
        }
    }

    /**
     * Scans <server.home>/logs/systemlog.txt line by line and returns the text after the separator
     * on the first non-blank line whose trimmed text starts with key. It returns null when the
     * file is missing, no line matches or reading fails. Because the match is on a prefix, a
     * longer name beginning with key also matches.
     */
    public String getValueFromSystemLogFile(String key) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            File insSystemLogFile = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "systemlog.txt");
            if (insSystemLogFile.exists()) {
                fileReader = new FileReader(insSystemLogFile);
                bufferedReader = new BufferedReader(fileReader);
                String insLogLine = "";
                while ((insLogLine = bufferedReader.readLine()) != null) {
                    if (insLogLine.trim().length() > 0) {
                        if (insLogLine.trim().startsWith(key)) {
                            int indexVal = 0;
                            // A ': ' separator takes priority over '='. The substring starts one
                            // past the colon, so the space is kept: 'ErrReadmeExitVal: 3' yields '
                            // 3', while 'ErrReadmeExitVal=3' yields '3'. With neither separator,
                            // indexOf gives -1, the index becomes 0 and the whole line is
                            // returned.
                            if(insLogLine.indexOf(": ") != -1) {
                                indexVal = insLogLine.indexOf(": ") + 1;
                            } else{
                                indexVal = insLogLine.indexOf("=") + 1;
                            }
                            return insLogLine.substring(indexVal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getValueFromSystemLogFile", "Exception occurred : ", e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getValueFromSystemLogFile", "Exception occurred while closing reader: ", e);
            }
        }
        return null;
    }

    
    private Properties getDcInstallationDetails() {
		return dcInstallationDetails;
	}

	/**
	 * Merges the Startup_Details and Login_Details entries into the shared properties. putAll
	 * overwrites any key of the same name that came from the superclass.
	 */
	private void setStartupFailureDetails() {
        Properties startUpDetails = this.getStartupDetails();
        if (startUpDetails != null && !startUpDetails.isEmpty()) {
            dcInstallationDetails.putAll(startUpDetails);
        }
    }

	/**
	 * Reads startupinfo.conf under <server.home>/conf/METracking and splits its properties by key
	 * prefix. A key such as LA_Count goes into the Login_Details JSON, and every other key goes
	 * into Startup_Details. The result always carries both keys, holding '{}' when no property
	 * fell into that group.
	 */
	public Properties getStartupDetails() {
		//         <SERVER_HOME>/conf/METracking/startupinfo.conf
		String confFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "METracking" + File.separator + "startupinfo.conf";
        JSONObject startupObj = new JSONObject();
        JSONObject loginObj = new JSONObject();

        Properties startupProps = StartupUtil.getProperties(confFilePath);
        Enumeration e = startupProps.propertyNames();
        while (e.hasMoreElements()) {
            String keyName = (String) e.nextElement();
            if (keyName.startsWith("LA_")) {
                loginObj.put(keyName, startupProps.getProperty(keyName));
            } else {
                startupObj.put(keyName, startupProps.getProperty(keyName));
            }
        }

        Properties failureProps = new Properties();
        failureProps.put("Startup_Details", startupObj.toString());
        failureProps.put("Login_Details", loginObj.toString());
        return failureProps; 
	}

	/**
	 * Returns a new instance on each call. State set by getInstallationDetails is still shared
	 * through the static field.
	 */
	public static MEOSDInstallationDetails getInstance() {
		return new MEOSDInstallationDetails();
	}
}
