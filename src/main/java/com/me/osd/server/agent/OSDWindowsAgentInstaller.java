/*
 * Sets up the OSD agent on a remote Windows computer. It generates installer transforms, copies
 * setup files, validates the agent, and installs or uninstalls it by calling native access
 * providers, turning their results or exceptions into Hashtables of status, code and remarks. The
 * action methods first copy credentials and target addresses from the service provider into
 * fields, and most of them reject null required values with a localized message. They then load
 * per-domain settings into a static cache that the private initiate methods read, so that cache
 * entry must exist before any initiate method runs. Validation, copy and install-or-uninstall
 * retry one action against a sequence of address forms (name, primary IP and secondary IP, each
 * with and without the FQDN suffix) and stop at the first success; copy also stops at a failure
 * outside the network error codes. Only installAgent probes reachability first and writes the
 * working resolution method back to the managed domain.
 */
package com.me.osd.server.agent;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWMIAccessProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The numeric type codes used by the retry paths map as follows: 1 is the name, or the DNS name
 * when FQDN resolution was detected; 2 is name plus the FQDN suffix; 3 is the primary IP; 4 is
 * primary IP plus suffix; 5 is the secondary IP; 6 is secondary IP plus suffix. Any other value
 * leaves the target string null. Fields are overwritten on every action call, so an instance holds
 * one computer's state at a time.
 */
public class OSDWindowsAgentInstaller implements AgentInstaller {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Source of every per-call attribute. Its fields and serverDetailsHash are read directly, and
	 * serverDetailsHash entries such as SERVER_PORT and SERVER_MAC_IPADDR must be present, or the
	 * reading step throws NullPointerException from toString.
	 */
	private AgentInstallServiceProvider serviceProvider;

	/**
	 * Refreshed from serviceProvider at the start of each action method, so between calls they
	 * still hold the previous computer's values. credentialID is written into the
	 * resource-to-credential mapping after a successful copy.
	 */
	private Long credentialID;
	private String domainCredentialUserName;
	private String domainCredentialPassword;
	private String credentialDomainName;
	private String resourceName;
	private String domainName;
	private String agentVersion;
	private String agentInstallType;
	private String primaryIPAddress;
	private String secondaryIPAddress;
	private String fullyQualifiedDomainName;
	/**
	 * Set only by checkAndUpdateResolvedByStatus, which only installAgent calls. validateAgent,
	 * copyAgentFiles and installOrUninstallAgent read whatever an earlier installAgent on this
	 * instance left, which is false on a new instance. Type 1 targets use resourceDns when
	 * resolvedByFQDN is true.
	 */
	private boolean resolvedByFQDN = false;
	private boolean resolvedByName = false;
	/**
	 * resourceName plus "." plus the domain's DNS suffix, or null when the suffix is empty or
	 * "--"; rebuilt on every reachability probe.
	 */
	private String resourceDns;
	/**
	 * Cache keyed by domainName that holds resolvedBy, dnsName and isADDomain, shared by every
	 * instance in the process. Each domain's entry is filled once, and nothing in this class
	 * removes or refreshes it, so the first load stays in use. Hashtable locks each get and put,
	 * but the check-then-load in getDomainProperties is not atomic, so two first calls for one
	 * domain may both load, and the later put wins.
	 */
	private static Hashtable<String, Properties> domainDetails = new Hashtable<String, Properties>();

	/**
	 * Stores the provider only; nothing is read from it until an action method runs.
	 */
	public OSDWindowsAgentInstaller(AgentInstallServiceProvider serviceProvider) {

		this.serviceProvider = serviceProvider;
	}

	/**
	 * Installs the agent after probing whether the computer answers by DNS name or plain name. The
	 * steps run in this order: attributes, the domain cache, then the probe, which sets
	 * resolvedByFQDN and resourceDns for the private installAgent, then updateAgentData, the
	 * install chain and updateAgentMetaData with the result. Unlike the other retry methods it
	 * does not walk the six address types, and its null-field failure hash has no code key.
	 */
	@Override
	public Hashtable<String, Object> installAgent() {
		osdLogger.log(Level.INFO,
				"Inside Install Agent in OSDWindowsAgentInstaller!!! ");
		Hashtable<String, Object> agentInstallHash = new Hashtable<String, Object>();
		try {

			// A missing AGENT_VERSION entry throws NullPointerException here, and the catch below
			// then returns the empty hash.
			setAttributesFromServiceProvider();
			// Only null values fail this test; blank strings pass and reach the remote calls.
			// credentialDomainName is not checked.
			if (domainName == null || domainCredentialUserName == null
					|| domainCredentialPassword == null || resourceName == null
					|| agentVersion == null) {
				// Gives the message for the first invalid field, in the order kept by
				// logAgentInstallErrorCase.
				String statusRemarks = logAgentInstallErrorCase();
				agentInstallHash.put(
						"OSD_AGENT_INSTALL_STATUS", Boolean.FALSE);
				agentInstallHash.put(
						"OSD_AGENT_INSTALL_REMARKS",
						statusRemarks);
			} else {
				Properties domainProperties = getDomainProperties();
				// May write COMPUTER_RESOLVED_BY back to the managed domain. An exception here
				// skips the install and returns the empty hash.
				checkAndUpdateResolvedByStatus(domainProperties);
				OSDAgentUtil.getInstance().updateAgentData(domainName,
						resourceName);
				// Replaces the local hash, so an exception thrown later by updateAgentMetaData
				// still returns the install result.
				agentInstallHash = initiateAgentInstallation();
				OSDAgentUtil.getInstance().updateAgentMetaData(domainName,
						resourceName, agentInstallHash);
			}

		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception while installing agent for computer : "
									+ resourceName, e);
		}
		return agentInstallHash;
	}

	/**
	 * Validates first with the caller's installType, then falls back through types 1 and 2, 3 and
	 * 4, then 5 and 6. Each pair runs only when its base value is present, the suffixed type also
	 * needs fullyQualifiedDomainName, and each step runs only while the current result is empty or
	 * failed. A type can run twice: validateAgent(3) with every attempt failing runs 3, 1, 2, 3,
	 * 4, then 5 and 6 when a secondary IP exists. The reachability probe is not run here.
	 */
	@Override
	public Hashtable<String, Object> validateAgent(int installType) {
		osdLogger.log(Level.INFO,
				"Inside Validate Agent in OSDWindowsAgentInstaller!!! ");
		Hashtable<String, Object> validateAgentHash = new Hashtable<String, Object>();
		try {

			setAttributesFromServiceProvider();
			if (domainName == null || domainCredentialUserName == null
					|| domainCredentialPassword == null || resourceName == null
					|| agentVersion == null) {
				String statusRemarks = logAgentInstallErrorCase();
				validateAgentHash.put(
						"OSD_AGENT_VALIDATE_STATUS", Boolean.FALSE);
				validateAgentHash.put(
						"OSD_AGENT_VALIDATE_REMARKS", statusRemarks);
				validateAgentHash.put(
						"OSD_AGENT_VALIDATE_CODE", -1);
			} else {
				// Called only to fill domainDetails, which initiateAgentValidation reads for
				// isADDomain; the returned Properties are not needed.
				getDomainProperties();
				validateAgentHash = initiateAgentValidation(installType);

				if (resourceName != null && resourceName != "") {
					// The status is a Boolean stored by initiateAgentValidation and read back
					// through toString and parseBoolean. The empty-or-failed test keeps a
					// successful result from being overwritten by later attempts.
					if (validateAgentHash.isEmpty() || !(Boolean
							.parseBoolean(validateAgentHash.get(
									"OSD_AGENT_VALIDATE_STATUS")
									.toString()))) {
						validateAgentHash = initiateAgentValidation(1);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (validateAgentHash.isEmpty() || !(Boolean
								.parseBoolean(validateAgentHash.get(
										"OSD_AGENT_VALIDATE_STATUS")
										.toString()))) {
							validateAgentHash = initiateAgentValidation(2);
						}
					}
				}

				if (primaryIPAddress != null && primaryIPAddress != "") {
					if (validateAgentHash.isEmpty() || !(Boolean
							.parseBoolean(validateAgentHash.get(
									"OSD_AGENT_VALIDATE_STATUS")
									.toString()))) {
						validateAgentHash = initiateAgentValidation(3);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (validateAgentHash.isEmpty() || !(Boolean
								.parseBoolean(validateAgentHash.get(
										"OSD_AGENT_VALIDATE_STATUS")
										.toString()))) {
							validateAgentHash = initiateAgentValidation(4);
						}
					}
				}

				if (secondaryIPAddress != null && secondaryIPAddress != "") {
					if (validateAgentHash.isEmpty() || !(Boolean
							.parseBoolean(validateAgentHash.get(
									"OSD_AGENT_VALIDATE_STATUS")
									.toString()))) {
						validateAgentHash = initiateAgentValidation(5);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (validateAgentHash.isEmpty() || !(Boolean
								.parseBoolean(validateAgentHash.get(
										"OSD_AGENT_VALIDATE_STATUS")
										.toString()))) {
							validateAgentHash = initiateAgentValidation(6);
						}
					}
				}
			}

		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception while validating agent for computer : "
									+ resourceName, e);
		}
		return validateAgentHash;
	}

	/**
	 * Copies the agent setup files. It tries the primary IP forms first (types 3 and 4), then the
	 * secondary IP forms (5 and 6), then the name forms (1 and 2). Unlike validation and install,
	 * each later group runs only while the result is empty, or is a failure whose code is in
	 * OSDAgentConstants.NETWORK_ERROR_CODES. Any other failure code is returned as it stands.
	 */
	@Override
	public Hashtable<String, Object> copyAgentFiles() {
		osdLogger.log(Level.INFO,
				"Inside Copy Agent Files in OSDWindowsAgentInstaller!!! ");
		Hashtable<String, Object> copyAgentHash = new Hashtable<String, Object>();
		try {

			setAttributesFromServiceProvider();
			if (domainName == null || domainCredentialUserName == null
					|| domainCredentialPassword == null || resourceName == null
					|| agentVersion == null) {
				String statusRemarks = logAgentInstallErrorCase();
				copyAgentHash
						.put("OSD_AGENT_COPY_STATUS", Boolean.FALSE);
				copyAgentHash
						.put("OSD_AGENT_COPY_CODE", -1);
				copyAgentHash.put("OSD_AGENT_COPY_REMARKS",
						statusRemarks);
			} else {
				getDomainProperties();
				if (primaryIPAddress != null && primaryIPAddress != "") {
					if (copyAgentHash.isEmpty() || !(Boolean
							.parseBoolean(copyAgentHash.get(
									"OSD_AGENT_COPY_STATUS")
									.toString()))) {
						// agentInstallType from the provider decides which transform file
						// initiateAgentCopy generates and copies.
						copyAgentHash = initiateAgentCopy(3, agentInstallType);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (copyAgentHash.isEmpty() || !(Boolean
								.parseBoolean(copyAgentHash.get(
										"OSD_AGENT_COPY_STATUS")
										.toString()))) {
							copyAgentHash = initiateAgentCopy(4, agentInstallType);
						}
					}
				}

				// Java binds && before ||, so this test reads as "empty, or failed with a network
				// error code". Example: if the primary IP copy fails with a code outside
				// NETWORK_ERROR_CODES, the test is false, and the secondary IP and name attempts
				// are skipped. With no primary IP the hash is still empty, so the test passes
				// without reading the code.
				if (copyAgentHash.isEmpty() || !(Boolean
						.parseBoolean(copyAgentHash.get(
								"OSD_AGENT_COPY_STATUS")
								.toString()))
						&& Arrays.asList(
								OSDAgentConstants.NETWORK_ERROR_CODES).contains(
								Integer.parseInt(copyAgentHash.get(
										"OSD_AGENT_COPY_CODE")
										.toString()))) {
					if (secondaryIPAddress != null && secondaryIPAddress != "") {
						if (copyAgentHash.isEmpty() || !(Boolean
								.parseBoolean(copyAgentHash.get(
										"OSD_AGENT_COPY_STATUS")
										.toString()))) {
							copyAgentHash = initiateAgentCopy(5,
									agentInstallType);
						}
						if (fullyQualifiedDomainName != null
								&& fullyQualifiedDomainName != "") {
							if (copyAgentHash.isEmpty() || !(Boolean
									.parseBoolean(copyAgentHash.get(
											"OSD_AGENT_COPY_STATUS")
											.toString()))) {
								copyAgentHash = initiateAgentCopy(6,
										agentInstallType);
							}
						}
					}
				}

				// Same test again, now on the secondary IP result or, when that group did not run,
				// on the primary IP result.
				if (copyAgentHash.isEmpty() || !(Boolean
						.parseBoolean(copyAgentHash.get(
								"OSD_AGENT_COPY_STATUS")
								.toString()))
						&& Arrays.asList(
								OSDAgentConstants.NETWORK_ERROR_CODES).contains(
								Integer.parseInt(copyAgentHash.get(
										"OSD_AGENT_COPY_CODE")
										.toString()))) {
					if (resourceName != null && resourceName != "") {
						if (copyAgentHash.isEmpty() || !(Boolean
								.parseBoolean(copyAgentHash.get(
										"OSD_AGENT_COPY_STATUS")
										.toString()))) {
							copyAgentHash = initiateAgentCopy(1,
									agentInstallType);
						}
						if (fullyQualifiedDomainName != null
								&& fullyQualifiedDomainName != "") {
							if (copyAgentHash.isEmpty() || !(Boolean
									.parseBoolean(copyAgentHash.get(
											"OSD_AGENT_COPY_STATUS")
											.toString()))) {
								copyAgentHash = initiateAgentCopy(2,
										agentInstallType);
							}
						}
					}
				}

			}

		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception while copying agent files for computer : "
									+ resourceName, e);
		}
		return copyAgentHash;
	}
	/**
	 * Installs or uninstalls, depending on agentInstall, in the same order as validateAgent. The
	 * caller's installType runs first, then types 1 to 6 where their address values exist, each
	 * only while the current result is empty or failed. Agent data is updated before the attempts,
	 * and metadata after them with the final hash. resolvedByFQDN is not refreshed here.
	 */
	@Override
	public Hashtable<String, Object> installOrUninstallAgent(int installType,
			boolean agentInstall) {
		osdLogger
				.log(Level.INFO,
						"Inside Install or UnInstall Agent in OSDWindowsAgentInstaller!!! ");
		Hashtable<String, Object> agentInstallHash = new Hashtable<String, Object>();
		try {

			setAttributesFromServiceProvider();
			if (domainName == null || domainCredentialUserName == null
					|| domainCredentialPassword == null || resourceName == null
					|| agentVersion == null) {
				String statusRemarks = logAgentInstallErrorCase();
				agentInstallHash.put(
						"OSD_AGENT_INSTALL_STATUS", Boolean.FALSE);
				agentInstallHash.put(
						"OSD_AGENT_INSTALL_CODE", -1);
				agentInstallHash.put(
						"OSD_AGENT_INSTALL_REMARKS",
						statusRemarks);
			} else {
				// Fills domainDetails for the isADDomain lookup in
				// initiateAgentInstallationOrUnInstallation.
				getDomainProperties();
				OSDAgentUtil.getInstance().updateAgentData(domainName,
						resourceName);
				agentInstallHash = initiateAgentInstallationOrUnInstallation(
						agentInstall, installType);
				if (resourceName != null && resourceName != "") {
					if (agentInstallHash.isEmpty() || !(Boolean
							.parseBoolean(agentInstallHash.get(
									"OSD_AGENT_INSTALL_STATUS")
									.toString()))) {
						agentInstallHash = initiateAgentInstallationOrUnInstallation(
								agentInstall, 1);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (agentInstallHash.isEmpty() || !(Boolean
								.parseBoolean(agentInstallHash.get(
										"OSD_AGENT_INSTALL_STATUS")
										.toString()))) {
							agentInstallHash = initiateAgentInstallationOrUnInstallation(
									agentInstall, 2);
						}
					}
				}

				if (primaryIPAddress != null && primaryIPAddress != "") {
					if (agentInstallHash.isEmpty() || !(Boolean
							.parseBoolean(agentInstallHash.get(
									"OSD_AGENT_INSTALL_STATUS")
									.toString()))) {
						agentInstallHash = initiateAgentInstallationOrUnInstallation(
								agentInstall, 3);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (agentInstallHash.isEmpty() || !(Boolean
								.parseBoolean(agentInstallHash.get(
										"OSD_AGENT_INSTALL_STATUS")
										.toString()))) {
							agentInstallHash = initiateAgentInstallationOrUnInstallation(
									agentInstall, 4);
						}
					}
				}

				if (secondaryIPAddress != null && secondaryIPAddress != "") {
					if (agentInstallHash.isEmpty() || !(Boolean
							.parseBoolean(agentInstallHash.get(
									"OSD_AGENT_INSTALL_STATUS")
									.toString()))) {
						agentInstallHash = initiateAgentInstallationOrUnInstallation(
								agentInstall, 5);
					}
					if (fullyQualifiedDomainName != null
							&& fullyQualifiedDomainName != "") {
						if (agentInstallHash.isEmpty() || !(Boolean
								.parseBoolean(agentInstallHash.get(
										"OSD_AGENT_INSTALL_STATUS")
										.toString()))) {
							agentInstallHash = initiateAgentInstallationOrUnInstallation(
									agentInstall, 6);
						}
					}
				}
				// Receives the last attempted result, whether it succeeded or not.
				OSDAgentUtil.getInstance().updateAgentMetaData(domainName,
						resourceName, agentInstallHash);
			}

		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception while installing/uninstalling agent for computer : "
									+ resourceName, e);
		}
		return agentInstallHash;

	}

	@Override
	public Hashtable unInstallAgent() {
		return null;
	}

	/**
	 * Returns the version read by the last setAttributesFromServiceProvider call; null before any
	 * action method has run on this instance.
	 */
	@Override
	public String getServerAgentVersion() {
		return agentVersion;
	}

	@Override
	public String checkAgentInstallCode(int i) {
		return null;
	}

	/**
	 * Copies the fields with no checks; callers test for nulls afterward. It must run before
	 * getDomainProperties, which keys the cache by domainName.
	 */
	private void setAttributesFromServiceProvider() throws Exception {
		credentialID = serviceProvider.credentialID;
		domainCredentialUserName = serviceProvider.domainCredentialUserName;
		domainCredentialPassword = serviceProvider.domainCredentialPassword;
		credentialDomainName = serviceProvider.credentialDomainName;
		resourceName = serviceProvider.resourceName;
		domainName = serviceProvider.domainName;
		// toString throws NullPointerException when AGENT_VERSION is absent, so agentVersion is
		// non-null whenever this method returns.
		agentVersion = serviceProvider.serverDetailsHash
				.get("AGENT_VERSION").toString();
		agentInstallType = serviceProvider.agentInstallType;
		primaryIPAddress = serviceProvider.primaryIPAddress;
		secondaryIPAddress = serviceProvider.secondaryIPAddress;
		fullyQualifiedDomainName = serviceProvider.fullyQualifiedDomainName;
		osdLogger.log(Level.INFO, "Attributes from ServiceProvider updated...");

	}

	/**
	 * Returns the cached settings for domainName, or loads them through DomainHandler and caches
	 * them. Values are stored with put, not setProperty: resolvedBy is an Integer and isADDomain a
	 * Boolean, so readers use get and toString, and getProperty would return null for them. The
	 * cast throws ClassCastException when COMPUTER_RESOLVED_BY is not an Integer, and a missing
	 * DNS_SUFFIX throws NullPointerException.
	 */
	private Properties getDomainProperties() throws Exception {
		try {
			Properties domainProperties = domainDetails.get(domainName);
			if (domainProperties == null) {
				Properties domainInfo = DomainHandler.getInstance()
						.getDomainInfo(domainName);
				int resolvedBy = (Integer) domainInfo
						.get("COMPUTER_RESOLVED_BY");
				String dnsName = domainInfo
						.get("DNS_SUFFIX").toString();
				boolean isADDomain = Boolean.valueOf((domainInfo
						.get("IS_AD_DOMAIN")).toString());
				// AD domains without a usable DNS suffix fall back to the AD domain name
				if (isADDomain && ((dnsName == null) || dnsName.equals("")
						|| dnsName.equals("--"))) {
					dnsName = domainInfo
							.get("AD_DOMAIN_NAME").toString();
				}
				osdLogger
						.log(Level.INFO,
								"resolvedBy, dnsName, isADDomain of domain {0} is : {1}, {2}, {3}",
								new Object[] { domainName, resolvedBy, dnsName,
										isADDomain });
				domainProperties = new Properties();
				domainProperties.put("resolvedBy",
						new Integer(resolvedBy));
				domainProperties.put("dnsName", dnsName);
				domainProperties
						.put("isADDomain", isADDomain);
				domainDetails.put(domainName, domainProperties);
			}
			return domainProperties;
		} catch (SyMException e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in getDomainProperties() : ", e);
			throw e;
		}
	}

	/**
	 * Probes which address form reaches the computer, in the order given by the domain's stored
	 * preference, and saves any change. With resolvedBy -1 it tries the DNS name and then the
	 * name, and records whichever works. With 1 it tries the name and falls back to the DNS name;
	 * with 2 the order is reversed. The row is written only when the preference was -1 or a
	 * fallback succeeded. Example: resolvedBy 1, name unreachable, DNS name reachable gives
	 * updateConstant 2, and the row changes to 2. The cached resolvedBy stays unchanged.
	 */
	private void checkAndUpdateResolvedByStatus(Properties domainProperties)
			throws Exception {
		boolean updateDomainStatus = false;
		int updateConstant = -1;
		try {
			String dnsName = domainProperties
					.get("dnsName").toString();
			int resolvedBy = Integer.parseInt((domainProperties
					.get("resolvedBy")).toString());
			// Resets on every call so that a probe result for a previous computer on this instance
			// cannot carry over. With an unlisted resolvedBy no case runs, and both flags stay
			// false.
			resourceDns = null;
			resolvedByFQDN = false;
			resolvedByName = false;
			if ((dnsName != null) && (!dnsName.equals(""))
					&& (!dnsName.equals("--"))) {
				// Example: resourceName "PC01" with suffix "lab" gives "PC01.lab". With no usable
				// suffix the DNS probes are skipped.
				resourceDns = resourceName + "." + dnsName;
			}
			switch (resolvedBy) {
			case -1: {
				if (resourceDns != null) {
					resolvedByFQDN = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceDns, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
					if (resolvedByFQDN) {
						updateDomainStatus = true;
						updateConstant = 2;
					}
				}
				// Reached when no DNS name exists or the DNS probe failed. updateConstant ends as
				// 2 or 1, or stays -1 when neither form answers.
				if (!(resolvedByFQDN)) {
					resolvedByName = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceName, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
					if (resolvedByName) {
						updateDomainStatus = true;
						updateConstant = 1;
					}
				}
				break;
			}
			case 1: {
				if (resourceName != null) {
					resolvedByName = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceName, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
				}
				// A name that answers leaves updateDomainStatus false, since 1 is already the
				// stored value.
				if (!(resolvedByName) && (resourceDns != null)) {
					resolvedByFQDN = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceDns, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
					if (resolvedByFQDN) {
						updateDomainStatus = true;
						updateConstant = 2;
					}
				}
				break;
			}
			case 2: {
				if (resourceDns != null) {
					resolvedByFQDN = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceDns, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
				}
				// A reachable DNS name needs no update here, since 2 is already stored.
				if (!(resolvedByFQDN)) {
					resolvedByName = OSDWinAccessProvider.getInstance()
							.isComputerReachable(resourceName, domainName,
									domainCredentialUserName,
									domainCredentialPassword);
					if (resolvedByName) {
						updateDomainStatus = true;
						updateConstant = 1;
					}
				}
				break;
			}
			}
			osdLogger
					.log(Level.INFO,
							"!!!!!!!! The Computer {0} is Resolved by {1} !!!!!!!!",
							new Object[] { resourceName,
									resolvedByAsString(updateConstant) });
			if (updateDomainStatus) {
				Properties props = new Properties();
				props.setProperty("DOMAIN_NETBIOS_NAME",
						domainName);
				props.setProperty("COMPUTER_RESOLVED_BY",
						String.valueOf(updateConstant));
				// The update is written for the default customer.
				props.put("CUSTOMER_ID",
						CustomerInfoUtil.getInstance()
								.getDefaultCustomer());
				// Locks on the shared Boolean.TRUE instance. This serializes these managed-domain
				// writes across all instances and threads in the JVM, together with any other code
				// that locks the same object.
				synchronized (Boolean.TRUE) {

					DomainHandler.getInstance().addOrUpdateManagedDomain(
							props);
					osdLogger
							.log(Level.INFO,
									"In the ManagedDomain row, COMPUTER_RESOLVED_BY column is updated with the value :"
											+ updateConstant);
				}
			}
		} catch (Exception e) {
			// Logs and rethrows, so installAgent skips the install and returns its empty hash.
			osdLogger.log(Level.WARNING,
					"Caught exception in getDomainProperties() : ", e);
			throw e;
		}
	}

	/**
	 * Turns the resolution constant into log text; values other than -1, 1 and 2 give null.
	 */
	private Object resolvedByAsString(int resolvedBy) throws Exception {
		switch (resolvedBy) {
		case -1:
			return "Not reachable by Name and DNS";
		case 1:
			return "Resolved by Name";
		case 2:
			return "Resolved by FQDN";
		}
		return null;
	}

	/**
	 * Builds the 32- and 64-bit transforms, fetches the remote Windows directory through WMI, then
	 * installs. The result hash always has status, code and remarks. The code is the native
	 * install code, or -1 when the install is not reached, unless a SyMException supplies one.
	 */
	private Hashtable<String, Object> initiateAgentInstallation()
			throws Exception {
		boolean installSuccess = true;
		String statusRemarks = null;
		Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
		int agentInstalled = -1;

		// Needs the domainDetails entry loaded by getDomainProperties. This line and the
		// serverDetailsHash reads below sit before the try, so a missing entry throws out to
		// installAgent, which then returns its empty hash.
		boolean isADDomain = Boolean.parseBoolean((domainDetails.get(
				domainName).get("isADDomain")).toString());

		// Layout: the agent folder under the client data directory holds 32bit and 64bit folders,
		// each with OSDAgentSetup.msi and a transform generated beside it.
		String osdAgentPath = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent";

		String osdAgentMSIPath32 = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent"
				+ File.separator
				+ "32bit"
				+ File.separator
				+ "OSDAgentSetup.msi";

		String osdAgentMSTPath32 = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent"
				+ File.separator
				+ "32bit"
				+ File.separator
				+ "OSDAgentSetup.mst";

		String osdAgentMSIPath64 = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent"
				+ File.separator
				+ "64bit"
				+ File.separator
				+ "OSDAgentSetup.msi";

		String osdAgentMSTPath64 = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent"
				+ File.separator
				+ "64bit"
				+ File.separator
				+ "OSDAgentSetup.mst";

		String serverName = serviceProvider.serverDetailsHash
				.get("SERVER_MAC_NAME").toString();

		String serverFQDN = serviceProvider.serverDetailsHash
				.get("SERVER_FQDN").toString();

		String ipAddress = serviceProvider.serverDetailsHash
				.get("SERVER_MAC_IPADDR").toString();

		int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash
				.get("SERVER_PORT").toString());

		// The scheme passed is fixed to "http"; the HTTPS port is passed separately.
		String protocol = "http";

		int httpsPort = WebServerUtil.getHttpsPort();

		try {
			// Both transforms are generated with install type "automatic", whatever
			// agentInstallType holds; initiateAgentCopy passes agentInstallType instead.
			Long creationStatus32_online = OSDAgentUtil.getInstance()
					.checkAndGenerateAgentMST(serviceProvider.serverDetailsHash,
							osdAgentMSIPath32, osdAgentMSTPath32, "automatic",
							serviceProvider.remoteOfficeID);
			Long creationStatus64_online = OSDAgentUtil.getInstance()
					.checkAndGenerateAgentMST(serviceProvider.serverDetailsHash,
							osdAgentMSIPath64, osdAgentMSTPath64, "automatic",
							serviceProvider.remoteOfficeID);
			// -1 from either transform build skips the install. installSuccess then becomes false and
			// the remarks stay null.
			if (!(creationStatus32_online == -1)
					&& !(creationStatus64_online == -1)) {

				// A failed lookup in getWindowsDirectory raises an exception. A SyMException goes
				// to the catch below, which retries the install without a directory.
				String systemDirectory = getWindowsDirectory(resourceName,
						isADDomain);
				if (systemDirectory == null) {
					osdLogger.log(Level.INFO,
							"Windows Directory fetch using WMI failed for : {1}",
							new Object[] { resourceName });
				}
				agentInstalled = installAgent(systemDirectory, isADDomain, osdAgentPath,
						serverFQDN, ipAddress, serverPort, serverName,
						protocol, httpsPort);
				// Zero from the native install means success. Any other code makes installSuccess
				// false and selects the failure message.
				installSuccess = agentInstalled == 0;
				statusRemarks = I18N.getMsg(installSuccess
						? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.INSTALL_AGENT_FAILED", new Object[0]);
			} else {
				installSuccess = false;
			}
		} catch (SyMException ex) {
			osdLogger.log(Level.WARNING,
					"SyMException occurred during agent installation "
							+ resourceName, ex);
			installSuccess = false;
			statusRemarks = ex.getMessage();
			agentInstalled = ex.getErrorCode();
			osdLogger
					.log(Level.INFO,
							"Error Code captured in exception is {0} with remarks {1} : ",
							new Object[] { agentInstalled, statusRemarks });
			try {
				// Retries without the Windows directory, through the same name, primary IP and
				// secondary IP chain.
				agentInstalled = installAgent(null, isADDomain, osdAgentPath, serverFQDN,
						ipAddress, serverPort, serverName, protocol, httpsPort);
				installSuccess = agentInstalled == 0;
				statusRemarks = I18N.getMsg(installSuccess
						? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.INSTALL_AGENT_FAILED", new Object[0]);
			} catch (SyMException e) {
				osdLogger
						.log(Level.WARNING,
								"SyMException occurred during agent installation "
										+ resourceName, ex);
				installSuccess = false;
				statusRemarks = ex.getMessage();
				agentInstalled = ex.getErrorCode();
				osdLogger
						.log(Level.INFO,
								"Error Code captured in exception is {0} with remarks {1} : ",
								new Object[] { agentInstalled, statusRemarks });
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception in initiateAgentInstallation() : ",
							e);
		}
		statusHash.put("OSD_AGENT_INSTALL_STATUS",
				installSuccess);
		statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
		statusHash.put("OSD_AGENT_INSTALL_REMARKS",
				statusRemarks);
		return statusHash;
	}

	/**
	 * Installs through the DNS name when resolvedByFQDN is set. Otherwise it tries name, then
	 * primary IP, then secondary IP, moving on while the native call returns nonzero, where 0
	 * means installed. It returns the last native code, or the error code when the native call
	 * throws.
	 */
	private int installAgent(String agentWindowsDirectory,
			boolean isADDomain, String osdAgentPath, String serverFQDN,
			String ipAddress, int serverPort, String serverName,
			String protocol, int httpsPort) {
		try {
			// resolvedByFQDN comes from the reachability probe, so the DNS name gets a single
			// attempt with no fallback.
			if (resolvedByFQDN) {
				int agentInstalled = OSDWinAccessProvider.getInstance()
						.installAgent(isADDomain,
								true,
								3, resourceDns,
								domainCredentialUserName, credentialDomainName,
								domainCredentialPassword, agentWindowsDirectory,
								osdAgentPath, osdAgentPath, serverFQDN,
								ipAddress, serverPort, agentVersion,
								serverName, protocol, httpsPort,
								1L);
				osdLogger
						.log(Level.INFO,
								"Return code from Manage Agent Native in Resolved By FQDN : "
										+ agentInstalled);
				return agentInstalled;

			} else {
				int agentInstalled = OSDWinAccessProvider.getInstance()
						.installAgent(isADDomain,
								true,
								3, resourceName,
								domainCredentialUserName, credentialDomainName,
								domainCredentialPassword, agentWindowsDirectory,
								osdAgentPath, osdAgentPath, serverFQDN,
								ipAddress, serverPort, agentVersion,
								serverName, protocol, httpsPort,
								1L);
				osdLogger
						.log(Level.INFO,
								"Return code from Manage Agent Native in Resolved By Name : "
										+ agentInstalled);
				// Example: the name returns a nonzero code and the primary IP returns 0, so the
				// secondary IP is skipped and 0 is returned. The IP fields are passed even when
				// they are null.
				if (agentInstalled != 0) {
					agentInstalled = OSDWinAccessProvider
							.getInstance()
							.installAgent(isADDomain,
									true,
									3,
									primaryIPAddress,
									domainCredentialUserName,
									credentialDomainName,
									domainCredentialPassword,
									agentWindowsDirectory, osdAgentPath,
									osdAgentPath, serverFQDN, ipAddress,
									serverPort, agentVersion, serverName,
									protocol, httpsPort,
									1L);
					osdLogger
							.log(Level.INFO,
									"Return code from Manage Agent Native in Resolved By Primary IP : "
											+ agentInstalled);
					if (agentInstalled != 0) {
						agentInstalled = OSDWinAccessProvider
								.getInstance()
								.installAgent(
										isADDomain,
										true,
										3,
										secondaryIPAddress,
										domainCredentialUserName,
										credentialDomainName,
										domainCredentialPassword,
										agentWindowsDirectory,
										osdAgentPath,
										osdAgentPath,
										serverFQDN,
										ipAddress,
										serverPort,
										agentVersion,
										serverName,
										protocol,
										httpsPort,
										1L);
						osdLogger
								.log(Level.INFO,
										"Return code from Manage Agent Native in Resolved By Secondary IP : "
												+ agentInstalled);
					}
				}
				osdLogger
						.log(Level.INFO,
								"Return code from Manage Agent Native in Resolved By Name : "
										+ agentInstalled);
				return agentInstalled;
			}

		} catch (SyMException e) {
			e.printStackTrace();
			return e.getErrorCode();
		}
	}

	private int installAgent(String pingUsing, String agentWindowsDirectory,
			boolean isADDomain, String osdAgentPath, String serverFQDN,
			String ipAddress, int serverPort, String serverName,
			String protocol, int httpsPort) {
		try {
			return OSDWinAccessProvider.getInstance().installAgent(isADDomain,
					true,
					3, pingUsing,
					domainCredentialUserName, credentialDomainName,
					domainCredentialPassword, agentWindowsDirectory,
					osdAgentPath, osdAgentPath, serverFQDN, ipAddress,
					serverPort, agentVersion, serverName, protocol, httpsPort,
					1L);
		} catch (SyMException e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception in agent installation method.. : ",
							e);
		}
		return -1;
	}

	/**
	 * Validates the agent at the single address form chosen by validateType. It returns status,
	 * code, remarks and OSD_AGENT_TYPE. Success means the native call returned without a
	 * SyMException; its return value is kept as the code but not tested. On a SyMException after
	 * the Windows directory was found, it retries once without the directory.
	 */
	private Hashtable<String, Object> initiateAgentValidation(int validateType)
			throws Exception {
		boolean validationSuccess = true;
		String statusRemarks = null;
		Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
		int agentValidated = -1;

		// This line and the lookups below sit before the try, so a missing domainDetails entry, a
		// missing serverDetailsHash key or a failed resource ID lookup propagates to
		// validateAgent, which then returns the hash it held so far.
		boolean isADDomain = Boolean.parseBoolean((domainDetails.get(
				domainName).get("isADDomain")).toString());

		String validateBy = null;
		String serverName = serviceProvider.serverDetailsHash
				.get("SERVER_MAC_NAME").toString();

		String serverFQDN = serviceProvider.serverDetailsHash
				.get("SERVER_FQDN").toString();

		String ipAddress = serviceProvider.serverDetailsHash
				.get("SERVER_MAC_IPADDR").toString();

		int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash
				.get("SERVER_PORT").toString());

		String protocol = "http";

		int httpsPort = WebServerUtil.getHttpsPort();

		Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName,
				domainName);

		if (validateType == 1) {
			if (resolvedByFQDN) {
				validateBy = resourceDns;
				osdLogger.log(Level.INFO,
						"Validate Agent Native : Resolved By FQDN");
			} else {
				validateBy = resourceName;
				osdLogger.log(Level.INFO,
						"Validate Agent Native : Resolved By Name");
			}
		} else if (validateType == 2) {
			// Example: resourceName "PC01" and fullyQualifiedDomainName "lab" give "PC01.lab".
			// Types 4 and 6 append the suffix to the IP string in the same way.
			validateBy = resourceName + "." + fullyQualifiedDomainName;
			osdLogger
					.log(Level.INFO,
							"Validate Agent Native : Resolved By Name & FQDN");
		} else if (validateType == 3) {
			validateBy = primaryIPAddress;
			osdLogger.log(Level.INFO,
					"Validate Agent Native : Resolved By Primary IP");
		} else if (validateType == 4) {
			validateBy = primaryIPAddress + "." + fullyQualifiedDomainName;
			osdLogger.log(Level.INFO,
					"Validate Agent Native : Resolved By Primary IP & FQDN");
		} else if (validateType == 5) {
			validateBy = secondaryIPAddress;
			osdLogger.log(Level.INFO,
					"Validate Agent Native : Resolved By Secondary IP");
		} else if (validateType == 6) {
			validateBy = secondaryIPAddress + "." + fullyQualifiedDomainName;
			osdLogger
					.log(Level.INFO,
							"Validate Agent Native : Resolved By Secondary IP & FQDN");
		}

		// Label for the log entries: "WMI" when the Windows directory is known, "PAEXEC" when it
		// is not.
		String tempDirCheck = "WMI";
		String systemDirectory = null;

		try {
			// A failed lookup throws, so on the SyMException path systemDirectory is still null
			// and the retry below is skipped. The retry runs only when the lookup worked but
			// ValidateAgent failed.
			systemDirectory = getWindowsDirectory(validateBy, isADDomain);
			if (systemDirectory == null) {
				osdLogger.log(Level.INFO,
						"Windows Directory fetch using WMI failed for : {1}",
						new Object[] { validateBy });
				tempDirCheck = "PAEXEC";
			}

			OSDLogUtil.getInstance().logValidateAgent(resourceID, resourceName,
					domainName, domainCredentialUserName, validateBy,
					System.currentTimeMillis(),
					new StringBuilder().append(tempDirCheck).append(" - ")
							.append("STARTED").toString(), null);

			agentValidated = OSDWinAccessProvider.getInstance().ValidateAgent(
					isADDomain, true,
					3, validateBy,
					domainCredentialUserName, credentialDomainName,
					domainCredentialPassword, serverFQDN, ipAddress,
					serverPort, serverName, protocol, httpsPort,
					1L, systemDirectory, agentVersion);
			osdLogger.log(Level.INFO,
					"Return code from Validate Agent Native : "
							+ agentValidated);
			statusRemarks = I18N.getMsg(
					"osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]);
		} catch (SyMException ex) {
			osdLogger.log(Level.WARNING,
					"SyMException occurred during agent validation "
							+ validateBy, ex);
			validationSuccess = false;
			statusRemarks = ex.getMessage();
			agentValidated = ex.getErrorCode();
			osdLogger
					.log(Level.INFO,
							"Error Code captured in exception is {0} with remarks {1} : ",
							new Object[] { agentValidated, statusRemarks });

			// The first failure is logged to the validation log and reported to the METrack
			// listener as VALIDATION_FAILED with its error code, before any retry.
			OSDLogUtil.getInstance().logValidateAgent(resourceID, resourceName,
					domainName, domainCredentialUserName, validateBy,
					System.currentTimeMillis(),
					new StringBuilder().append(tempDirCheck).append(" - ")
							.append("FAILED").toString(), statusRemarks);

			OSDMETrackUtil.getInstance()
					.invokeAgentInstallationFailedMETrackListener(
							"VALIDATION_FAILED", agentValidated,
							serviceProvider.remoteOfficeID, agentInstallType);

			if (systemDirectory != null) {
				try {
					OSDLogUtil.getInstance().logValidateAgent(resourceID,
							resourceName, domainName, domainCredentialUserName,
							validateBy, System.currentTimeMillis(),
							"PAEXEC - STARTED", null);

					// Same call with a null directory, logged as the PAEXEC path.
					agentValidated = OSDWinAccessProvider.getInstance()
							.ValidateAgent(isADDomain,
									true,
									3, validateBy,
									domainCredentialUserName,
									credentialDomainName,
									domainCredentialPassword, serverFQDN,
									ipAddress, serverPort, serverName,
									protocol, httpsPort,
									1L, null,
									agentVersion);
					osdLogger
							.log(Level.INFO,
									"Return code from Validate Agent Native without System Directory : "
											+ agentValidated);
					// A successful retry replaces the remarks and stores the retry's return value
					// as the code.
					validationSuccess = true;
					statusRemarks = I18N
							.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS",
									new Object[0]);
				} catch (SyMException e) {
					osdLogger
							.log(Level.WARNING,
									"SyMException occurred during agent validation without System Directory "
											+ validateBy, ex);
					validationSuccess = false;

					osdLogger
							.log(Level.INFO,
									"Error Code captured in exception is {0} with remarks {1} : ",
									new Object[] { ex.getErrorCode(),
											ex.getMessage() });

					OSDLogUtil.getInstance().logValidateAgent(resourceID,
							resourceName, domainName,
							domainCredentialUserName, validateBy,
							System.currentTimeMillis(), "PAEXEC - FAILED",
							ex.getMessage());

					OSDMETrackUtil
							.getInstance()
							.invokeAgentInstallationFailedMETrackListener(
									"VALIDATION_FAILED", ex.getErrorCode(),
									serviceProvider.remoteOfficeID,
									agentInstallType);
				}
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception in initiateAgentValidation() : ",
							e);
		}
		statusHash.put("OSD_AGENT_VALIDATE_STATUS",
				validationSuccess);
		statusHash.put("OSD_AGENT_VALIDATE_CODE",
				agentValidated);
		statusHash.put("OSD_AGENT_VALIDATE_REMARKS",
				statusRemarks);
		// Tells the caller which address form produced this result.
		statusHash.put("OSD_AGENT_TYPE", validateType);
		return statusHash;
	}

	/**
	 * Copies the setup files to the single address form chosen by copyType, after generating both
	 * transforms for agentInstallType. Success means CopyAgentInstallFiles returned without a
	 * SyMException. The resource is then mapped to credentialID, and the copy is logged as
	 * COMPLETED. On a SyMException with error code 32, the method also reads the agent's error
	 * report to fill OSD_TASK_ID.
	 */
	private Hashtable<String, Object> initiateAgentCopy(int copyType,
			String agentInstallType) throws Exception {
		boolean copySuccess = true;
		String statusRemarks = null;
		Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
		int agentCopied = -1;
		boolean isADDomain = Boolean.parseBoolean((domainDetails.get(
				domainName).get("isADDomain")).toString());

		String copyBy = null;
		String agentMSTName;
		agentMSTName = "OSDAgentSetup.mst";
		// The match ignores case, so "USMTAUTOMATIC" also selects OSDAgentSetup_usmt.mst. A null
		// agentInstallType throws NullPointerException here, before the try, out to
		// copyAgentFiles.
		if (agentInstallType.compareToIgnoreCase("usmtAutomatic") == 0) {
			agentMSTName = "OSDAgentSetup_usmt.mst";
		}

		String osdAgentPath = DCMetaDataUtil.getInstance()
				.getClientDataParentDir()
				+ File.separator
				+ "agent";

		// The server's bin directory is passed to the native copy along with the agent folder and
		// the client data directory.
		String serverBinPath = OSDUtil.getInstance().getServerInstallationPath()
				+ File.separator
				+ "bin";

		String osdAgentMSIPath32 = osdAgentPath
				+ File.separator
				+ "32bit"
				+ File.separator
				+ "OSDAgentSetup.msi";

		String osdAgentMSTPath32 = osdAgentPath
				+ File.separator
				+ "32bit"
				+ File.separator + agentMSTName;

		String osdAgentMSIPath64 = osdAgentPath
				+ File.separator
				+ "64bit"
				+ File.separator
				+ "OSDAgentSetup.msi";

		String osdAgentMSTPath64 = osdAgentPath
				+ File.separator
				+ "64bit"
				+ File.separator + agentMSTName;

		String osdConfigPath = OSDImagingUtil.getInstance().getOSDClientDataDir();

		// Looked up before the try; it keys the STARTED, COMPLETED and FAILED copy log entries.
		Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName,
				domainName);

		try {
			Long creationStatus32_online = OSDAgentUtil.getInstance()
					.checkAndGenerateAgentMST(serviceProvider.serverDetailsHash,
							osdAgentMSIPath32, osdAgentMSTPath32,
							agentInstallType, serviceProvider.remoteOfficeID);
			Long creationStatus64_online = OSDAgentUtil.getInstance()
					.checkAndGenerateAgentMST(serviceProvider.serverDetailsHash,
							osdAgentMSIPath64, osdAgentMSTPath64,
							agentInstallType, serviceProvider.remoteOfficeID);
			// -1 from either transform build skips the copy. The result then reports failure with
			// code -1 and null remarks.
			if (!(creationStatus32_online == -1)
					&& !(creationStatus64_online == -1)) {
				// copyBy is chosen only after both transforms exist, so a SyMException from
				// transform generation logs FAILED with a null copyBy.
				if (copyType == 1) {
					if (resolvedByFQDN) {
						copyBy = resourceDns;
						osdLogger
								.log(Level.INFO,
										"Copy Agent Native : Resolved By FQDN");
					} else {
						copyBy = resourceName;
						osdLogger.log(Level.INFO,
								"Copy Agent Native : Resolved By Name");
					}
				} else if (copyType == 2) {
					copyBy = resourceName + "." + fullyQualifiedDomainName;
					osdLogger.log(Level.INFO,
							"Copy Agent Native : Resolved By Name & FQDN");
				} else if (copyType == 3) {
					copyBy = primaryIPAddress;
					osdLogger.log(Level.INFO,
							"Copy Agent Native : Resolved By Primary IP");
				} else if (copyType == 4) {
					copyBy = primaryIPAddress + "."
							+ fullyQualifiedDomainName;
					osdLogger.log(Level.INFO,
							"Copy Agent Native : Resolved By Primary IP & FQDN");
				} else if (copyType == 5) {
					copyBy = secondaryIPAddress;
					osdLogger.log(Level.INFO,
							"Copy Agent Native : Resolved By Secondary IP");
				} else if (copyType == 6) {
					copyBy = secondaryIPAddress + "."
							+ fullyQualifiedDomainName;
					osdLogger
							.log(Level.INFO,
									"Copy Agent Native : Resolved By Secondary IP & FQDN");
				}
				
				OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName,
						domainName, domainCredentialUserName, copyBy,
						System.currentTimeMillis(), "STARTED", null);

				// The return value is only logged; reaching the next line counts as success.
				agentCopied = OSDWinAccessProvider.getInstance()
						.CopyAgentInstallFiles(isADDomain,
								3, copyBy,
								domainCredentialUserName, credentialDomainName,
								domainCredentialPassword, serverBinPath,
								osdAgentPath, agentMSTName, osdConfigPath);
				osdLogger.log(Level.INFO,
						"Return code from Copy Agent Native : " + agentCopied);
				statusRemarks = I18N.getMsg(
						"osd.agent.install.AGENT_COPY_SUCCESS", new Object[0]);
				OSDUtil.getInstance().updateResourceToCredentialMapping(
						resourceID, credentialID);
				
				OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName,
						domainName, domainCredentialUserName, copyBy,
						System.currentTimeMillis(), "COMPLETED", null);
			} else {
				copySuccess = false;
			}
		} catch (SyMException ex) {
			osdLogger.log(Level.WARNING,
					"SyMException occurred during agent copy " + resourceName,
					ex);
			copySuccess = false;
			statusRemarks = ex.getMessage();
			agentCopied = ex.getErrorCode();
			osdLogger
					.log(Level.INFO,
							"Error Code captured in exception is {0} with remarks {1} : ",
							new Object[] { agentCopied, statusRemarks });

			OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName,
					domainName, domainCredentialUserName, copyBy,
					System.currentTimeMillis(), "FAILED", statusRemarks);

			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener(
					"COPY_FAILED", agentCopied, serviceProvider.remoteOfficeID,
					agentInstallType);
			
			// For this code the agent's report is copied to Report.json under a folder named by
			// serviceProvider.resourceID, which is the provider's ID rather than the one looked up
			// above. OSD_TASK_ID gets the report's task ID only when OSD_ERROR_CODE is 80007 or
			// 80005. It is -1 otherwise, including when no file was written. The key is absent for
			// other error codes.
			if(agentCopied == 32){
				osdLogger.log(Level.INFO,"Checking for Error JSON File from Agent... ");
				int taskID = -1;
				String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir()
						+ File.separator + serviceProvider.resourceID
						+ File.separator + "Report.json";
				boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(serviceProvider.resourceID, credentialID,errorFilePath);
				osdLogger.log(Level.INFO,"Error JSON File written : {0}", new Object[]{errorFileWritten});
				if(errorFileWritten){
					Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
					Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
					// The Integer unboxes for == against the int constants, so the comparison is
					// by value.
					if(errorCode == 80007 || errorCode == 80005){
						taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
					}
				}
				statusHash.put("OSD_TASK_ID",taskID);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught exception in initiateAgentValidation() : ",
							e);
			copySuccess = false;
		}
		statusHash.put("OSD_AGENT_COPY_STATUS", copySuccess);
		statusHash.put("OSD_AGENT_COPY_CODE", agentCopied);
		statusHash.put("OSD_AGENT_COPY_REMARKS", statusRemarks);
		statusHash.put("OSD_AGENT_TYPE", copyType);
		return statusHash;
	}

	/**
	 * Installs the agent (agentInstall true) or uninstalls it (false) at the single address form
	 * chosen by installType, through InstallOrUninstallOSDAgent. The directory lookup, the PAEXEC
	 * retry and the success rules follow initiateAgentValidation. Failures are reported to the
	 * METrack listener as INSTALLATION_FAILED or UNINSTALLATION_FAILED, by direction.
	 */
	private Hashtable<String, Object> initiateAgentInstallationOrUnInstallation(
			boolean agentInstall, int installType) throws Exception {
		boolean installSuccess = true;
		String statusRemarks = null;
		Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
		int agentInstalled = -1;

		boolean isADDomain = Boolean.parseBoolean((domainDetails.get(
				domainName).get("isADDomain")).toString());

		String installBy = null;
		serviceProvider.serverDetailsHash
				.get("SERVER_MAC_NAME").toString();

		serviceProvider.serverDetailsHash
				.get("SERVER_FQDN").toString();

		String ipAddress = serviceProvider.serverDetailsHash
				.get("SERVER_MAC_IPADDR").toString();

		int serverPort = Integer.parseInt(serviceProvider.serverDetailsHash
				.get("SERVER_PORT").toString());

		String protocol = "http";

		WebServerUtil.getHttpsPort();

		Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName,
				domainName);

		// Same type mapping as the other initiate methods; for type 1, the choice depends on
		// resolvedByFQDN from an earlier probe.
		if (installType == 1) {
			if (resolvedByFQDN) {
				installBy = resourceDns;
				osdLogger.log(Level.INFO,
						"Install/UnInstall Agent Native : Resolved By FQDN");
			} else {
				installBy = resourceName;
				osdLogger.log(Level.INFO,
						"Install/UnInstall Agent Native : Resolved By Name");
			}
		} else if (installType == 2) {
			installBy = resourceName + "." + fullyQualifiedDomainName;
			osdLogger
					.log(Level.INFO,
							"Install/UnInstall Agent Native : Resolved By Name & FQDN");
		} else if (installType == 3) {
			installBy = primaryIPAddress;
			osdLogger
					.log(Level.INFO,
							"Install/UnInstall Agent Native : Resolved By Primary IP");
		} else if (installType == 4) {
			installBy = primaryIPAddress + "." + fullyQualifiedDomainName;
			osdLogger
					.log(Level.INFO,
							"Install/UnInstall Agent Native : Resolved By Primary IP & FQDN");
		} else if (installType == 5) {
			installBy = secondaryIPAddress;
			osdLogger
					.log(Level.INFO,
							"Install/UnInstall Agent Native : Resolved By Secondary IP");
		} else if (installType == 6) {
			installBy = secondaryIPAddress + "." + fullyQualifiedDomainName;
			osdLogger
					.log(Level.INFO,
							"Install/UnInstall Agent Native : Resolved By Secondary IP & FQDN");
		}

		String systemDirectory = null;
		String tempDirCheck = "WMI";
		try {
			systemDirectory = getWindowsDirectory(installBy, isADDomain);
			if (systemDirectory == null) {
				osdLogger.log(Level.INFO,
						"Windows Directory fetch using WMI failed for : {1}",
						new Object[] { installBy });
				tempDirCheck = "PAEXEC";
			}

			OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall,
					resourceID, resourceName, domainName,
					domainCredentialUserName, installBy,
					System.currentTimeMillis(),
					new StringBuilder().append(tempDirCheck).append(" - ")
							.append("STARTED").toString(), null);

			// The return value is logged and stored as the code; only a SyMException marks
			// failure.
			agentInstalled = OSDWinAccessProvider.getInstance()
					.InstallOrUninstallOSDAgent(isADDomain, agentInstall,
							installBy, domainCredentialUserName,
							credentialDomainName, domainCredentialPassword,
							systemDirectory, ipAddress, serverPort);
			osdLogger
					.log(Level.INFO,
							"Return code from Install/UnInstall Agent Native : "
									+ agentInstalled);
			statusRemarks = I18N.getMsg(agentInstall
					? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.AGENT_UNINSTALL_SUCCESS", new Object[0]);
		} catch (SyMException ex) {
			osdLogger.log(Level.WARNING,
					"SyMException occurred during agent installation "
							+ installBy, ex);
			installSuccess = false;
			statusRemarks = ex.getMessage();
			agentInstalled = ex.getErrorCode();
			osdLogger
					.log(Level.INFO,
							"Error Code captured in exception is {0} with remarks {1} : ",
							new Object[] { agentInstalled, statusRemarks });

			OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall,
					resourceID, resourceName, domainName,
					domainCredentialUserName, installBy,
					System.currentTimeMillis(),
					new StringBuilder().append(tempDirCheck).append(" - ")
							.append("FAILED").toString(), statusRemarks);

			if (agentInstall) {
				OSDMETrackUtil
						.getInstance()
						.invokeAgentInstallationFailedMETrackListener(
								"INSTALLATION_FAILED", agentInstalled,
								serviceProvider.remoteOfficeID,
								agentInstallType);

			} else {
				OSDMETrackUtil.getInstance()
						.invokeAgentInstallationFailedMETrackListener(
								"UNINSTALLATION_FAILED", agentInstalled,
								serviceProvider.remoteOfficeID,
								agentInstallType);

			}

			// Runs only when the directory lookup succeeded, since a failed lookup throws before
			// systemDirectory is assigned.
			if (systemDirectory != null) {
				try {
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(
							agentInstall, resourceID, resourceName,
							domainName, domainCredentialUserName, installBy,
							System.currentTimeMillis(), "PAEXEC - STARTED",
							null);

					agentInstalled = OSDWinAccessProvider.getInstance()
							.InstallOrUninstallOSDAgent(isADDomain,
									agentInstall, installBy,
									domainCredentialUserName,
									credentialDomainName,
									domainCredentialPassword, null, ipAddress,
									serverPort);
					osdLogger
							.log(Level.INFO,
									"Return code from Install/UnInstall Agent Native without System Directory : "
											+ agentInstalled);
					installSuccess = true;
					statusRemarks = I18N.getMsg(agentInstall
							? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.AGENT_UNINSTALL_SUCCESS",
							new Object[0]);
				} catch (SyMException e) {
					osdLogger
							.log(Level.WARNING,
									"SyMException occurred during agent installation without System Directory "
											+ installBy, ex);
					installSuccess = false;

					osdLogger
							.log(Level.INFO,
									"Error Code captured in exception is {0} with remarks {1} : ",
									new Object[] { ex.getErrorCode(),
											ex.getMessage() });

					OSDLogUtil.getInstance().logInstallOrUninstallAgent(
							agentInstall, resourceID, resourceName,
							domainName, domainCredentialUserName, installBy,
							System.currentTimeMillis(), "PAEXEC - FAILED",
							ex.getMessage());

					if (agentInstall) {
						OSDMETrackUtil
								.getInstance()
								.invokeAgentInstallationFailedMETrackListener(
										"INSTALLATION_FAILED",
										ex.getErrorCode(),
										serviceProvider.remoteOfficeID,
										agentInstallType);

					} else {
						OSDMETrackUtil
								.getInstance()
								.invokeAgentInstallationFailedMETrackListener(
										"UNINSTALLATION_FAILED",
										ex.getErrorCode(),
										serviceProvider.remoteOfficeID,
										agentInstallType);
					}
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in initiateAgentInstallation() : ", e);
			installSuccess = false;
		}
		statusHash.put("OSD_AGENT_INSTALL_STATUS",
				installSuccess);
		statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
		statusHash.put("OSD_AGENT_INSTALL_REMARKS",
				statusRemarks);
		return statusHash;
	}

	/**
	 * Asks WMI for the remote computer's WindowsDirectory entry using the domain credentials. Any
	 * failure is logged and rethrown, including a missing entry, which throws NullPointerException
	 * on toString. Callers therefore get either a string or an exception.
	 */
	private String getWindowsDirectory(String resourceNameOrIP,
			boolean isADDomain) throws Exception {
		try {
			Hashtable directoryHash = OSDWMIAccessProvider.getInstance()
					.getWindowsDirectory(isADDomain, resourceNameOrIP,
							credentialDomainName, domainCredentialUserName,
							domainCredentialPassword);
			return (directoryHash.get("WindowsDirectory"))
					.toString();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in getWindowsDirectory() : ", e);
			throw e;
		}
	}

	/**
	 * Returns the localized message for the first invalid field, checking in this order:
	 * credentials, resource name, domain name, agent version. A value that is null, or blank after
	 * trim, is invalid, except the password, where only null counts. Example: a blank user name
	 * with a null resourceName yields the credentials message. Callers reach this method only when
	 * one of these fields is null, so they always get a message.
	 */
	private String logAgentInstallErrorCase() throws Exception {
		if ((domainCredentialUserName == null)
				|| (domainCredentialPassword == null)
				|| (domainCredentialUserName.trim().length() == 0)) {
			osdLogger
					.log(Level.INFO,
							"!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Credentials !!!!!!!!!!!!!!");
			return I18N.getMsg(
					"osd.agent.install.AGENT_INSTALL_CREDENTIALS_FAILURE",
					new Object[0]);
		} else if ((resourceName == null)
				|| (resourceName.trim().length() == 0)) {
			osdLogger
					.log(Level.INFO,
							"!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Resource Name !!!!!!!!!!!!!!");
			return I18N.getMsg(
					"osd.agent.install.AGENT_INSTALL_RESOURCE_NAME_FAILURE",
					new Object[0]);
		} else if ((domainName == null) || (domainName.trim().length() == 0)) {
			osdLogger
					.log(Level.INFO,
							"!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Domain Name !!!!!!!!!!!!!!");
			return I18N.getMsg(
					"osd.agent.install.AGENT_INSTALL_DOMAIN_NAME_FAILURE",
					new Object[0]);
		} else if ((agentVersion == null)
				|| (agentVersion.trim().length() == 0)) {
			osdLogger
					.log(Level.INFO,
							"!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Agent Version !!!!!!!!!!!!!!");
			return I18N.getMsg(
					"osd.agent.install.AGENT_INSTALL_AGENT_VERSION_FAILURE",
					new Object[0]);
		}
		return null;
	}

	/**
	 * Starts an online install through OSDWinAccessProvider.validateAndInstallAgent for the
	 * computer name, passing the FQDN and primary IP along. It has no local fallback chain and
	 * runs no reachability probe. The Windows directory lookup must succeed first, since a failure
	 * throws before the provider call. On return the remarks say the component is installing, the
	 * code stays -1, and ONLINE - STARTED is logged against the given resourceID.
	 */
	@Override
	public Hashtable<String, Object> validateAndInstallAgent(
			long remoteOfficeID, Long resourceID) {
		Hashtable<String, Object> agentInstallHash = new Hashtable<String, Object>();
		int agentInstalled = -1;
		String statusRemarks = null;
		boolean agentInstallStatus = true;
		try {
			setAttributesFromServiceProvider();
			// Loads domainDetails; unlike the other action methods, no null check on the copied
			// fields runs first.
			getDomainProperties();
			boolean isADDomain = Boolean.parseBoolean((domainDetails.get(
					domainName).get("isADDomain"))
					.toString());
			String protocol = "http";
			String serverName = serviceProvider.serverDetailsHash
					.get("SERVER_MAC_NAME").toString();
			String systemDirectory = getWindowsDirectory(resourceName,
					isADDomain);
			int serverPort = Integer
					.parseInt(serviceProvider.serverDetailsHash.get(
							"SERVER_PORT").toString());
			int httpsPort = WebServerUtil.getHttpsPort();
			OSDWinAccessProvider.getInstance().validateAndInstallAgent(
					isADDomain, resourceName, domainCredentialUserName,
					domainName, domainCredentialPassword,
					fullyQualifiedDomainName, primaryIPAddress, serverPort,
					serverName, protocol, httpsPort, remoteOfficeID,
					systemDirectory, agentVersion);
			statusRemarks = I18N.getMsg(
					"osd.deployment.online.COMPONENT_INSTALLING", new Object[0]);
			
			OSDLogUtil.getInstance().logInstallOrUninstallAgent(true,
					resourceID, resourceName, domainName,
					domainCredentialUserName, resourceName,
					System.currentTimeMillis(),
					new StringBuilder().append("ONLINE").append(" - ")
							.append("STARTED").toString(), statusRemarks);
			
		} catch (SyMException symEx) {
			// A SyMException, from the directory lookup or the provider, sets status false with
			// its code and message and logs ONLINE - FAILED.
			agentInstallStatus = false;
			statusRemarks = symEx.getMessage();
			agentInstalled = symEx.getErrorCode();
			
			OSDLogUtil.getInstance().logInstallOrUninstallAgent(true,
					resourceID, resourceName, domainName,
					domainCredentialUserName, resourceName,
					System.currentTimeMillis(),
					new StringBuilder().append("ONLINE").append(" - ")
							.append("FAILED").toString(), statusRemarks);
			
			osdLogger
					.log(Level.WARNING,
							"Exception in validateAndInstallAgent() for resource {0} : ex {1} ",
							new Object[] { resourceName, symEx });
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Exception in validateAndInstallAgent() for resource {0} : , ex {1}",
					new Object[] { resourceName, ex });
		}
		agentInstallHash.put("OSD_AGENT_INSTALL_STATUS",agentInstallStatus);
		agentInstallHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
		agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
		return agentInstallHash;
	}
}
