/*
 * Runs a standalone console tool that starts the persistence layer and then loops over a numbered
 * menu. The menu either lists each package whose IS_DELETED matches the listing criteria, with its
 * install timeout, or sets one package's timeout. The constructor first sets up a size-rotated log
 * file, and main calls startServer before showing the menu. Listing reads packages and timeout
 * rows in one joined query. Updating parses "name \ minutes", resolves the name to a PACKAGE_ID
 * through getPackageId, rejects values over 180 and writes the value back.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gets its server startup from StandAlonePersistence, and every menu action reads or writes
 * through OSDUtil's persistence once that server is up.
 */
public class OSDAppsTimeouts extends StandAlonePersistence{
	
	/**
	 * Shared by every static helper here, so the log setup in the constructor also decides where
	 * all later menu output is recorded.
	 */
	public static Logger osdLogger=Logger.getLogger("OSDLogger");
	public OSDAppsTimeouts() {
		// Runs before the first message so that the "Please wait" line already goes to the
		// prepared log file.
		initDBMigrationLog(); 
		showMsgInConsoleAndLog("\nOSDAppsTimeouts. Please wait...");
    }
    
    private static void  initDBMigrationLog() {
        try{
        	String serverHome = System.getProperty("server.home");
            // File.length gives 0 for a missing file, so a first run skips rotation and just
            // starts the log at this path.
            String logFilePath = serverHome+File.separator+"logs"+File.separator+"osdcmdlinequeryexecuterlog0.txt";
            File logFile = new File(logFilePath);
            Long fileSize = logFile.length();
            long fileSizeInKB = fileSize / 1024;
            // Integer division floors the size, so for example 1,048,576 bytes gives 1024 KB and
            // rotates, while 1,024,000 bytes gives exactly 1000 and does not.
            if (fileSizeInKB > 1000) {
                String destFilePath = serverHome+File.separator+"logs"+File.separator+"osdcmdlinequeryexecuterlog1.txt";
                // The older backup is deleted first so the rename below has a free target name;
                // only one backup file is kept.
                if(new File(destFilePath).exists()){
                    new File(destFilePath).delete();
                }
                logFile.renameTo(new File(destFilePath));
               
            }
            PersistenceUtil.initLog(logFilePath);
            osdLogger.log(Level.INFO,"\n\n ########################################################### \n\n");
        }
        catch(FileNotFoundException e){
        	osdLogger.log(Level.WARNING,"Custom_Query_Executer_log.txt File not Found",e);
        }
    }
    /**
     * Sends each message to both the console and the log, so the log holds a transcript of the
     * session.
     */
    private static void showMsgInConsoleAndLog(String msg) {
        ConsoleOut.println(msg);
        osdLogger.log(Level.INFO,msg);
    }
	 public void startServer() throws Exception
	    {
		 try{
			 super.startServer();
		 }
		 catch(Exception e)
		 {
			
			throw e;
		 }  
	   
	    }
	public static void main(String args[]) throws Exception
	{
		OSDAppsTimeouts osdAppsTimeouts=new OSDAppsTimeouts();
		osdAppsTimeouts.startServer();
		int option=0;
		 // The menu repeats until option 3 is read; the exit call after the loop then ends the
		 // process.
		 while (option != 3) {
             showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
             showMsgInConsoleAndLog("\n1.List Application(s) and timeouts ");
             showMsgInConsoleAndLog("\n2.change timeout ");
             showMsgInConsoleAndLog("\n3.Exit ");
             showMsgInConsoleAndLog("\nEnter your option: ");
             Scanner scanner= new Scanner(System.in);
             try {
            	 // Non-numeric input raises InputMismatchException, which is handled below by
            	 // ending the process rather than asking again.
            	 option=scanner.nextInt();
            	 switch (option) {
                 case 1:
                 {
                 	listAppsTimeout();
                     break;
                 }
                  case 2: {
                 	updateTimeouts();
                     break;
                 }

                 case 3: {

                     break;
                 }
                 default: {
                     showMsgInConsoleAndLog("\n Invalid Option!");
                 }

             }
             	}
				catch (InputMismatchException ime) {
				showMsgInConsoleAndLog("\n Invalid Option!");

				System.exit(0);
				}

         catch (Exception ife) {
                 System.exit(0);
         }

     }
     System.exit(0);

	}
	
	
	public static void listAppsTimeout()
	{
		try {
		new Scanner(System.in);
		showMsgInConsoleAndLog("\n --------------------------------------------------------------------------- ");
			SelectQuery selectQuery=new SelectQueryImpl(new Table("OSDPackage"));
		 
			selectQuery.addJoin(new Join("OSDPackage", "OSDPackageInstallTimeout",
	                new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" },
	                1));
			Criteria appicableCrit = new Criteria(Column.getColumn("OSDPackage","IS_DELETED"), 0,
	                0);
			selectQuery.setCriteria(appicableCrit);
			selectQuery.addSelectColumn(new Column(null, "*"));
			DataObject applicationDO = OSDUtil.getInstance().getPersistence().get(
	                selectQuery);
			if (!applicationDO.isEmpty()) {
	            Iterator rowIterator = applicationDO
	                    .getRows("OSDPackage");
	           
	            while (rowIterator.hasNext()) {
	            	showMsgInConsoleAndLog("\n");
	            	
	                Row applicationRow = (Row) rowIterator.next();
	                // PACKAGE_ID is read as an object and parsed through its string form, so the
	                // timeout lookup below gets a plain long.
	                long packageID = Long.parseLong(applicationRow.get("PACKAGE_ID")
	                        .toString()); 
	                Criteria packageCrit = new Criteria(Column.getColumn(
			                "OSDPackageInstallTimeout", "PACKAGE_ID"), packageID,
			                0);
			          
	                // Looks up the timeout row for this package inside the same DataObject; a
	                // package without one is listed with an empty timeout.
	                Row timeoutRow = applicationDO.getRow("OSDPackageInstallTimeout", packageCrit);
	                showMsgInConsoleAndLog(applicationRow.get("PACKAGE_NAME").toString()+"< --- >"+ (timeoutRow != null ? timeoutRow.get("PKG_TIMEOUT").toString() : "")); 
	                
	                
	            }
	           
			}
		}
		catch(Exception e)
		{
			// Errors are only logged, and control returns to the menu loop in main.
			osdLogger.log(Level.SEVERE,"exception in listAppsTimeout", e);
		}
		
		 
	}
	
	public static void updateTimeouts()
	{
		Scanner scanner= new Scanner(System.in);
		showMsgInConsoleAndLog("\nEnter Application name and timeout in minutes (Application name \\ timeout (in minutes)):");
		String machineNames= scanner.nextLine();
	 	// The regex matches one backslash, so "notepad \ 30" splits into "NOTEPAD " and " 30".
	 	// Input with no backslash or more than one is rejected below.
	 	String[] values= machineNames.toUpperCase().split("\\\\");
	 	if(values.length != 2)
	 	{
	 		showMsgInConsoleAndLog("\nInvalid input format ....");	
	 		return;
	 	}
	 	
	 	values[0] = values[0].trim();
	 	values[1] = values[1].trim();
	 	// A result of 0 is the "not found or failed" value from getPackageId.
	 	long packageId=getPackageId(values[0]);
	 	if(packageId ==0)
	 	{
	 		showMsgInConsoleAndLog("\nInvalid Application name....");
	 		 
	 	}
	 	else
	 	{
	 		// Only the upper bound is checked; 180 is accepted and 181 is rejected.
	 		if(Integer.parseInt(values[1]) >180)
			{
				showMsgInConsoleAndLog("\nInvalid time out - maximum of 180 minutes allowed ....");
			}
			else
			{
				try{
					Criteria criteria = new Criteria(Column.getColumn(
							"OSDPackageInstallTimeout", "PACKAGE_ID"), packageId,
							0,false);
					
					DataObject timeoutDO = OSDUtil.getInstance().getPersistence().get("OSDPackageInstallTimeout",
								criteria);
					// If the package has no timeout row, nothing is set and the update below
					// carries no change.
					if (!timeoutDO.isEmpty()) {
						timeoutDO.set("OSDPackageInstallTimeout", "PKG_TIMEOUT", Integer.parseInt(values[1]));
					}
				 	OSDUtil.getInstance().getPersistence().update(timeoutDO);
				}
				catch(Exception e)
				{
					osdLogger.log(Level.SEVERE, "EXception in updateTimeouts");
				}
				
			}
	 	}
	 	
	}
	/**
	 * Returns 0 both when no package has this name and when the query throws, so callers cannot
	 * tell the two cases apart.
	 */
	public static long getPackageId(String packageName)
	{
		try
		{
			Criteria criteria=new Criteria(Column.getColumn("OSDPackage","PACKAGE_NAME"), packageName, 0,false);
			DataObject dataObject=OSDUtil.getInstance().getPersistence().get("OSDPackage", criteria);
			if(dataObject.isEmpty())
			{
				return 0L;
			}
			// If several rows match, only the first row's PACKAGE_ID is used.
			return Long.parseLong(dataObject.getFirstValue("OSDPackage", "PACKAGE_ID").toString());
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in get Packaeg id :", e);
			return 0L;
		}
		
	}
	
}
