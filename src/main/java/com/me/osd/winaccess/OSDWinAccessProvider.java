/*
 * Java front end to a native Windows library that is loaded once when the class initialises. Most
 * methods are native: agent install and validation, remote file and process operations, share
 * checks, WinPE media and tool handling, and domain lookups. The Java code adds a lazily created
 * shared instance, a logged reachability check, and addNEChildren overloads. These overloads all
 * funnel into the seven-argument native addNEChildren with overridePrimaryDC set to false. The
 * domain overload resolves the domain controller and credentials through DomainInfo before the
 * native call.
 */
package com.me.osd.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.winaccess.DomainInfo;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDWinAccessProvider extends WinAccessProvider{
	
	/**
	 * Share-access result codes offered to callers; nothing in this class compares against them.
	 */
	public static final int SHARE_UNKNOWN = -1;
	public static final int SHARE_ACCESS_DENIED = 0;
	public static final int SHARE_FULL_CONTROL = 1;
	public static final int SHARE_FILE_NOTEXIST = 2;
	
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static Logger osdNativeLogger = Logger.getLogger("OSDNativeLogger");
	private static final String LIBRARY_NAME = "OSDSyMNative";

	private static OSDWinAccessProvider osdWinAccessProvider = null;

	/**
	 * Runs before any native method can be bound. If the library is not on java.library.path, an
	 * UnsatisfiedLinkError fails class initialisation, and later uses then fail with
	 * NoClassDefFoundError.
	 */
	static 
	{
		System.loadLibrary(LIBRARY_NAME);
		osdLogger.log(Level.INFO, "Loaded library : "+LIBRARY_NAME);
	}

	/**
	 * Created on the first call and the same instance is returned afterwards.
	 */
	public static OSDWinAccessProvider getInstance()
	{
		if(osdWinAccessProvider == null)
		{
			osdWinAccessProvider = new OSDWinAccessProvider();
		}
		return osdWinAccessProvider;
	}
	
	
	/**
	 * Keeps order and drops entries whose name is exactly ""; for example names [a, "", b] give
	 * [a, b]. Each element must be an OSDNetworkElementProvider, or a ClassCastException is
	 * thrown, and a null name throws a NullPointerException.
	 */
	private static List removeEmptyDomainName(List lisObject)
	throws SyMException
	{
		int size = lisObject.size();
		List retList = new ArrayList();
		for (int index=0;  index<size ; index++)
		{
			// Getting the name of each domain, if it is empty, then don't add that to the list.
			OSDNetworkElementProvider nep= (OSDNetworkElementProvider)lisObject.get(index);
			String nameSpaceName = nep.name;

			if (!nameSpaceName.equals(""))
				retList.add(nep);
		}
		return retList;
	}


	/**
	 * Only the resource and domain names are logged. Any exception from the native call is logged
	 * at INFO and rethrown unchanged.
	 */
	public boolean isComputerReachable(String resourceName, String domainName,
									   String domainCredentialUserName, String domainCredentialPassword) throws Exception{
		
			osdLogger.log(Level.INFO, "isComputerReachable called for Computer : "+resourceName+" in Domain : "+domainName);
		try
		{
			return isComputerReachableNativeCall(resourceName, domainName, domainCredentialUserName, domainCredentialPassword);
		}
		catch (Exception e) {
			osdLogger.log(Level.INFO,"Exception while checking if computer is reachable : ",e);
			throw e;
		}
	}
	
	/**
	 * objType 1 with a blank NetBIOS name calls native without a domain controller or credentials
	 * and filters out empty names. objType 2 always calls native that way, ignoring the domain and
	 * skipping the filter. Any other case, including objType 1 with a name, takes the DomainInfo
	 * path below.
	 */
	public List addNEChildren (String strNetBIOSName, String objName, String objPath, int objType)
	throws SyMException
	{
		osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Entered the fn.");
		osdLogger.log(Level.INFO,"OSDWinAccessProvider::addNEChildren -> Domain Name : "+strNetBIOSName);
		osdLogger.log(Level.INFO,"OSDWinAccessProvider::addNEChildren -> Object Name : "+objName);
		
		if(objType == 1)
		{
			// The null test comes first so length() is never called on null.
			if(strNetBIOSName == null || strNetBIOSName == "" || strNetBIOSName.length()==0)
			{
				List nwChildren = addNEChildren(null, null, null, objName, objPath, objType, false);
				osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
				return removeEmptyDomainName(nwChildren);
			}
		}
		
		else if(objType == 2)
		{
			osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
			return addNEChildren(null, null, null, objName, objPath, objType, false);
		}
		
		// A false result from validateDomainInfoObject is only not logged and does not stop the
		// call; only an exception aborts, wrapped as SyMException code 1001.
		DomainInfo domainObj = new DomainInfo(strNetBIOSName);

		try {
			if (domainObj.validateDomainInfoObject() == true) {
				osdLogger
						.log(Level.INFO,
								"Given domain credentials are valid.");
			}
		} catch (Exception ex) {

			throw new SyMException(1001, ex);
		}       
		
		osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
		
		return addNEChildren(domainObj.strDCName, (strNetBIOSName + "\\" + domainObj.strUserName), domainObj.strPassword, objName, objPath, objType, false);
	}
	
	/**
	 * Credential-only overload: no domain or controller name is passed.
	 */
	public List addNEChildren (String userName, String password, String objName, String objPath, int objType)
	throws SyMException
	{
		return addNEChildren(null, userName, password, objName, objPath, objType, false);
	}
	
	
	/**
	 * Private, so reachability is only checked through isComputerReachable and is always logged
	 * there.
	 */
	private native boolean isComputerReachableNativeCall(String resourceName, String domainName,
														 String domainCredentialUserName, String domainCredentialPassword) throws Exception;
	
	
	/**
	 * The native methods below bind to symbols in the library loaded above; one whose symbol is
	 * missing throws UnsatisfiedLinkError when called.
	 */
	public native long generateMST(String domainName, String userName, String password, Properties options, ArrayList paths) throws SyMException;
	
	public native int  installAgent(boolean isSilent,
			boolean isLocal,
			int installedFrom,
			String compName,
			String src,
			String drive,
			String server,
			String agentPort,
			String userName,
			String password,
			String domainName,
			String targetDir,
			int oSbit,
			String cabFileName,
			String serverName,
			String sslport,
			int isOsdServer,
			long uniqueId)
	throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native int ValidateAgent(
			boolean isLocal, 
			boolean isSilent, 
			int installedFrom,
			String host,
			String dir, 
			String shareDir,
			String defaultValue,
			String userName,
			String password,
			int oSbit,
			String strCabFiles,
			String serverName,
			int isOsdServer,
			long uniqueId,
			String sslport,
			String domainName)
	throws com.me.devicemanagement.framework.server.exception.SyMException;

	public native void validateAndInstallAgent(boolean isLocal, String ip,String userName,String password,String domainName,String fileName,String workgroup,int oSbit,String cabFileName, String serverName, int isOsdServer, long uniqueId, String sslport, String logDir) throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native int CopyAgentInstallFiles (boolean isLocal, int installedFrom, String host, String fileName, String copyFilename1, String copyFilename2, String destDir,String userName, String password, String domainName)throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native int InstallOrUninstallOSDAgent(boolean isInstall, boolean isLocal, String host, String flag, String iniflat, String userName, String password, String domainName, int oSbit)throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native int TerminateRemoteProcess(boolean isLocal, String host,String userName,String password,String domainName,String processName)throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	/**
	 * Target of both Java addNEChildren overloads, which always pass overridePrimaryDC as false.
	 */
	public native List addNEChildren (String strNetBIOSName, String uname, String password, String objName, String objPath, int objType, boolean overridePrimaryDC)
	throws SyMException;
	
	public native int nativeIsShareAccessible(String host,String directory,String userName,String password,boolean isFile,boolean isIpSupported)throws SyMException;
	
	public native int DeleteFileFromRemote(boolean isLocal, String host, String directory, String userName, String password, String domainName) throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native int DeleteFolderFromRemote(boolean isLocal, String host, String directory, String userName, String password, String domainName) throws com.me.devicemanagement.framework.server.exception.SyMException;
	
	public native boolean copyReport(String path, String drive, String host, String username, String password) throws SyMException;
	
	public native ArrayList<String> getDiskDrive() throws Exception;
	
	public native boolean checkDiskDrive(String driveName) throws Exception;
	
	public native String getPETools() throws Exception;
	
	public native ArrayList<String> getDriverList(String path) throws Exception;
	
	public native String createPEMedia (String usbPath, String drive, int type, int x64bit, int size, String logDir, String toolPath) throws Exception;
	
	public native String modifyPEMedia (String usbPath, String drive, int type, int x64bit, int capacity, String logDir, String[] drivers, String toolPath) throws Exception;
	
	/**
	 * copyPEMedia, deletePEMedia and isFilesExisting declare no checked exception, so failures
	 * surface only through the return value or unchecked errors.
	 */
	public native boolean copyPEMedia (String OSDCustomization, String usbPath, int size, boolean bResize, String destPath, int x64bit, int type);
	
	public native boolean deletePEMedia(String mediaPath);
	
	public native ArrayList<String> isFilesExisting(String host, String userName, String password, String domainName, boolean isFileMap, String[] path);
	
	public native int getOSValue() throws SyMException;
	
	public native String downloadPEtool(String logDir) throws SyMException;
	
	public native String installPEtool(String toolName, String version, boolean isPE, boolean isX64bit, boolean isForce) throws Exception;
	
	public native String getDownloadStatus(String installDir, long downloadId, boolean isPE, boolean isX64bit) throws SyMException;
	
	public native String getSystemErrorMsg(long errNo) throws SyMException;
	
	public native String getPEInstallPath() throws SyMException;
	
	public native boolean unMountPEMedia(String mediaVolume, String drivePath) throws SyMException;
	
	public native int nativeCreateNetworkShare(String host, String username, String password, String sharenameOrPath, boolean isPath, String desc, String mode) throws SyMException;
	
	public native ArrayList<String> getLocalDriveList() throws SyMException;
	
	public native Hashtable<String, String> getMachineDomainDetails(String machineName) throws SyMException;
	
	/**
	 * Like getMachineDomainDetails, this returns a String-to-String Hashtable whose keys are
	 * filled by native code.
	 */
	public native Hashtable<String, String> getDomainControllerDetails(String domainName) throws SyMException;

}
