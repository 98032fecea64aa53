package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computer names for deployed computers. A name comes from the computer (MAC) settings when the
 * template lets them override it, otherwise from the template's name pattern
 * (DynamicMachinePattern). In a pattern, &lt;SERIALNO&gt; is the computer's serial number and a
 * number in braces is a counter: "LAB-{001}" names LAB-001, LAB-002, ...; the last name given is
 * kept in LAST_MACHINE_NAME. The name given to a deployment is kept in DeploymentComputerName.
 */
public class DynamicMachineNameUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static DynamicMachineNameUtil dynamicMachineNameUtil = null;

    private static final String SERIAL_NUMBER_PLACEHOLDER = "<SERIALNO>";

    /**
     * Only the first number in braces is the counter. Any other braces are stripped from the name.
     */
    private static final Pattern COUNTER_PATTERN = Pattern.compile("\\{(\\d+)\\}");

    // Windows computer names are at most 15 characters long.
    private static final int MAX_COMPUTER_NAME_LENGTH = 15;

    public static synchronized DynamicMachineNameUtil getInstance() {
        if (dynamicMachineNameUtil == null) {
            dynamicMachineNameUtil = new DynamicMachineNameUtil();
        }
        return dynamicMachineNameUtil;
    }

    /** The name saved for the deployment, or null when none was saved. */
    public String getComputerName(Long deploymentID) {
        try {
            DataObject computerNameDO = getPersistence().get("DeploymentComputerName", getDeploymentCriteria(deploymentID));
            if (!computerNameDO.isEmpty()) {
                // Only the first saved row for the deployment is read.
                return (String) computerNameDO.getFirstValue("DeploymentComputerName", "COMPUTER_NAME");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting the computer name of deployment " + deploymentID + " : ", e);
        }
        return null;
    }

    /**
     * Keeps one row per deployment: inserts it the first time and overwrites the name afterwards.
     */
    public void saveComputerName(Long deploymentID, String computerName) {
        try {
            DataObject computerNameDO = getPersistence().get("DeploymentComputerName", getDeploymentCriteria(deploymentID));
            if (computerNameDO.isEmpty()) {
                Row computerNameRow = new Row("DeploymentComputerName");
                computerNameRow.set("DEPLOYMENT_ID", deploymentID);
                computerNameRow.set("COMPUTER_NAME", computerName);
                computerNameDO.addRow(computerNameRow);
                getPersistence().add(computerNameDO);
            } else {
                Row computerNameRow = computerNameDO.getFirstRow("DeploymentComputerName");
                computerNameRow.set("COMPUTER_NAME", computerName);
                computerNameDO.updateRow(computerNameRow);
                getPersistence().update(computerNameDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while saving the computer name of deployment " + deploymentID + " : ", e);
        }
    }

    /**
     * The name for the computer being deployed, "--" when neither the computer settings nor the
     * template give one. A deployment keeps the name it was given first. A request only to show the
     * name in the agent (isAgentUIRequest 1) neither moves the counter nor saves the name.
     */
    public synchronized String getMachineName(String macAddress, Long templateID, Long deploymentID, String serialNumber, int templateOverride,
            String domainName, int isAgentUIRequest) {
        // The method lock covers reading LAST_MACHINE_NAME and writing it back, so two calls on
        // this instance never take the same counter value.
        try {
            // A null serial number makes <SERIALNO> turn into nothing.
            serialNumber = (serialNumber == null) ? "" : serialNumber;
            // The saved name is checked first, so asking again for the same deployment returns the
            // same name and does not advance the counter. This also applies to agent UI requests.
            if (deploymentID != null && deploymentID > 0L) {
                String savedName = getComputerName(deploymentID);
                if (savedName != null && !savedName.isEmpty()) {
                    return savedName;
                }
            }
            String computerName = null;
            // Only the value 1 lets the computer settings name the computer.
            if (templateOverride == 1) {
                computerName = getComputerSettingsName(macAddress, serialNumber);
            }
            if (computerName == null) {
                computerName = getTemplatePatternName(templateID, serialNumber, isAgentUIRequest != 1);
            }
            if (computerName == null) {
                return "--";
            }
            // The name is saved only for a positive deployment ID and only when the counter was
            // actually advanced.
            if (isAgentUIRequest != 1 && deploymentID != null && deploymentID > 0L) {
                saveComputerName(deploymentID, computerName);
            }
            osdLogger.log(Level.INFO, "Computer name {0} assigned to {1} (template {2}, domain {3})", new Object[]{computerName, macAddress, templateID, domainName});
            return computerName;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting the computer name for " + macAddress + " : ", e);
            // Any failure answers "--" instead of throwing to the caller.
            return "--";
        }
    }

    private String getComputerSettingsName(String macAddress, String serialNumber) throws Exception {
        Long macAddressID = OSDUtil.getInstance().getMACAddressID(macAddress);
        if (macAddressID == null) {
            return null;
        }
        DataObject settingsDO = getPersistence().get("MACToComputerSettings",
                new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressID, 0));
        if (settingsDO.isEmpty()) {
            return null;
        }
        Object computerName = settingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME");
        // A blank settings name, or "--", falls through to the template pattern.
        if (computerName == null || computerName.toString().trim().isEmpty() || computerName.toString().equals("--")) {
            return null;
        }
        // The length is limited after substitution. "PC-<SERIALNO>" with serial ABCDEFGHIJKLMNOP
        // gives PC-ABCDEFGHIJKL, which is 15 characters.
        return limitLength(computerName.toString().trim().replace(SERIAL_NUMBER_PLACEHOLDER, serialNumber));
    }

    private String getTemplatePatternName(Long templateID, String serialNumber, boolean isAssignment) throws Exception {
        DataObject patternDO = getPersistence().get("DynamicMachinePattern",
                new Criteria(Column.getColumn("DynamicMachinePattern", "TEMPLATE_ID"), templateID, 0));
        if (patternDO.isEmpty()) {
            return null;
        }
        Row patternRow = patternDO.getFirstRow("DynamicMachinePattern");
        String pattern = String.valueOf(patternRow.get("MACHINE_PATTERN_NAME")).trim();
        // "null" shows up when MACHINE_PATTERN_NAME is null, because of String.valueOf.
        if (pattern.isEmpty() || pattern.equals("--") || pattern.equals("null")) {
            return null;
        }
        Object lastName = patternRow.get("LAST_MACHINE_NAME");
        Matcher counterMatcher = COUNTER_PATTERN.matcher(pattern);
        if (!counterMatcher.find()) {
            // A pattern without a counter gives the same name every time and stores nothing.
            return limitLength(pattern.replace(SERIAL_NUMBER_PLACEHOLDER, serialNumber).replace("{", "").replace("}", ""));
        }
        String digits = counterMatcher.group(1);
        // The pattern's digits are the first value. "LAB-{001}" starts at LAB-001.
        long counter = Long.parseLong(digits);
        Long lastCounter = getLastCounter(pattern, counterMatcher, lastName == null ? "" : lastName.toString());
        if (lastCounter != null) {
            // When LAST_MACHINE_NAME is LAB-007, the next name is LAB-008.
            counter = lastCounter + 1L;
        }
        // Padded with zeros to the pattern's digit count. A wider value keeps all its digits:
        // "{01}" after 99 gives 100.
        String number = String.format("%0" + digits.length() + "d", counter);
        String computerName = pattern.substring(0, counterMatcher.start()) + number + pattern.substring(counterMatcher.end());
        computerName = computerName.replace(SERIAL_NUMBER_PLACEHOLDER, serialNumber).replace("{", "").replace("}", "");
        if (isAssignment) {
            // Kept before shortening, so the next call still finds the counter in it.
            patternRow.set("LAST_MACHINE_NAME", computerName);
            patternDO.updateRow(patternRow);
            getPersistence().update(patternDO);
        }
        return limitLength(computerName);
    }

    // The counter value in the last name given, read with the pattern turned into a regular
    // expression; null when no name was given yet or the name does not fit the pattern.
    private Long getLastCounter(String pattern, Matcher counterMatcher, String lastName) {
        if (lastName.isEmpty()) {
            return null;
        }
        // The counter group needs at least as many digits as the pattern. For "LAB-{001}" it
        // matches LAB-007 and LAB-1000, but not LAB-07.
        String regex = toRegex(pattern.substring(0, counterMatcher.start())) + "(\\d{" + counterMatcher.group(1).length() + ",}?)"
                + toRegex(pattern.substring(counterMatcher.end()));
        Matcher lastNameMatcher = Pattern.compile(regex).matcher(lastName);
        // When the pattern was changed and the last name no longer fits it, counting restarts from
        // the pattern's own digits.
        return lastNameMatcher.matches() ? Long.valueOf(lastNameMatcher.group(1)) : null;
    }

    private String toRegex(String patternPart) {
        StringBuilder regex = new StringBuilder();
        // Braces are removed because stored names contain none. The -1 keeps a trailing empty
        // piece, so a <SERIALNO> at the end still adds its wildcard.
        String[] literals = patternPart.replace("{", "").replace("}", "").split(Pattern.quote(SERIAL_NUMBER_PLACEHOLDER), -1);
        for (int index = 0; index < literals.length; index++) {
            if (index > 0) {
                // Each serial number differs, so a <SERIALNO> position matches any text.
                regex.append(".*");
            }
            regex.append(Pattern.quote(literals[index]));
        }
        return regex.toString();
    }

    private String limitLength(String computerName) {
        // Names are cut to the first 15 characters.
        return computerName.length() > MAX_COMPUTER_NAME_LENGTH ? computerName.substring(0, MAX_COMPUTER_NAME_LENGTH) : computerName;
    }

    private Criteria getDeploymentCriteria(Long deploymentID) {
        return new Criteria(Column.getColumn("DeploymentComputerName", "DEPLOYMENT_ID"), deploymentID, 0);
    }

    private Persistence getPersistence() {
        return OSDUtil.getInstance().getPersistence();
    }
}
