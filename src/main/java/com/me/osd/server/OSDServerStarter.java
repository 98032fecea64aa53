package com.me.osd.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.common.api.v1.controller.LiteFilterController;
import com.me.osd.common.api.v1.service.OSDLiteFilterFetchValueImpl;
import com.me.osd.server.admin.OSDCredentialListenerImpl;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.license.OSDGeneralLicenseImpl;
import com.me.osd.server.metracker.MEOSDInstallationDetails;
import com.me.osd.server.metracker.MEOSDTrackerCommonImpl;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUsmtRestoreUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.websocket.ImageCreationClientManager;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Starts the OS deployment server module: sets server.home when it is not given, registers the
 * credential listener and the module's licence behaviour, usage trackers and list-filter source with
 * the framework, runs the start-up sweeps once, sets the schedules of osd-schedules.properties and the
 * framework's usage-tracking run going (a system property named by a scheduled class, or by
 * METrackerUtil for the tracking run, overrides its period) and serves the web
 * application (REST API under /api, Struts actions under *.do, their views as JSP) and the agents' websocket endpoint
 * (/osdagent?clientId=<id>&clientType=<type>) on -Dosd.port (default 8080). Queue workers start on
 * the first entry of their queue.
 */
public class OSDServerStarter {
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /** The agents' websocket endpoint. */
    public static final String AGENT_SOCKET_PATH = "/osdagent";
    private static ScheduledExecutorService scheduler = null;
    private static boolean credentialListenerAdded = false;

    public static Server startServer(int port) throws Exception {
        // A server.home that is already set is kept. The fallback is resolved to an absolute path
        // against the working directory.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File("target/osd-home").getAbsolutePath());
        }
        new File(System.getProperty("server.home")).mkdirs();
        // This opens and closes one connection, so an unreachable database throws here before
        // anything is registered or served.
        RelationalAPI.getInstance().getConnection().close();
        // The module's copy of the server's details (OSDServerInfo), as the host refreshes them at start.
        OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
        // A flag guards this, so a second startServer call in the same JVM does not register a
        // second listener.
        addCredentialListener();
        LicenseProvider.getInstance().setLicenseAPI(new OSDGeneralLicenseImpl());
        METrackerUtil.addTracker("osd", new MEOSDTrackerCommonImpl());
        METrackerUtil.setInstallationDetails(new MEOSDInstallationDetails());
        LiteFilterController.addLiteFilterFetchValue("osdeployer", new OSDLiteFilterFetchValueImpl());
        // The sweeps run before the schedules and before the web server starts, so neither
        // scheduled tasks nor requests see the unswept state.
        runStartupSweeps();
        startSchedules();
        Server server = new Server(port);
        WebAppContext webApp = new WebAppContext(System.getProperty("osd.webapp", "src/main/webapp"), "/");
        // Classes on the server's own classpath win over the web application's, so the webapp sees
        // the same static registrations made above.
        webApp.setParentLoaderPriority(true);
        // This registers the JSP initializer, which the starter bean below runs when the web
        // application starts.
        webApp.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        webApp.addBean(new ServletContainerInitializersStarter(webApp), true);
        webApp.addServlet(new ServletHolder(createAgentSocketServlet()), AGENT_SOCKET_PATH);
        server.setHandler(webApp);
        server.setStopAtShutdown(true);
        server.start();
        osdLogger.log(Level.INFO, "OSD server started on port " + port + " with server.home " + System.getProperty("server.home"));
        return server;
    }

    private static synchronized void addCredentialListener() throws Exception {
        if (!credentialListenerAdded) {
            CredentialManager.addCredentialListener(new OSDCredentialListenerImpl());
            credentialListenerAdded = true;
        }
    }

    /**
     * The sweeps the framework ran once at start: images, user-state backups and restores left
     * unfinished, and the local office's active share repositories (network connection, availability,
     * HTTP status 0 as this server serves no share over HTTP), their images and backup files.
     */
    private static void runStartupSweeps() {
        try {
            OSDImagingUtil.getInstance().checkForUnprocessedImages();
            Criteria localShares = new Criteria(Column.getColumn("ShareRepository", "STATUS"), 0, 0).and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), 1L, 0));
            Hashtable<Long, Hashtable<String, Object>> shares = new Hashtable<>();
            List<Object> shareNames = new ArrayList<>();
            for (Iterator<Row> rows = OSDShareRepository.getInstance().getShareRepositoryDO(localShares).getRows("ShareRepository"); rows.hasNext(); ) {
                Row row = rows.next();
                // Map.of rejects null values. A row without a storage location or credential ID
                // throws here, and the catch below then skips every remaining sweep.
                shares.put((Long) row.get("SHARE_REPOSITORY_ID"), new Hashtable<>(Map.of("STORAGE_LOCATION", row.get("STORAGE_LOCATION"), "SHARE_CREDENTIAL_ID", row.get("SHARE_CREDENTIAL_ID"))));
                shareNames.add(row.get("SHARE_REPOSITORY_NAME"));
            }
            OSDShareRepository.getInstance().openNetworkConnectionForShareRepositories(shares);
            OSDShareRepository.getInstance().validateAllShareRepository(new ArrayList<>());
            OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(shareNames.toArray(), 0);
            OSDImagingUtil.getInstance().validateAllImages(new ArrayList<>());
            OSDUsmtBackupUtil.getInstance().terminateUnprocessedUsmtBackup();
            OSDUsmtBackupUtil.getInstance().initiateWaitingUsmtBackup();
            OSDUsmtBackupUtil.getInstance().validateAllUsmtBackupFiles();
            OSDUsmtRestoreUtil.getInstance().terminateUnprocessedUsmtRestore();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Start-up sweeps failed", e);
        }
    }

    /**
     * Runs each SchedulerExecutionInterface class of osd-schedules.properties every period (an
     * ISO-8601 duration), the first time one period after the start; so too the framework's
     * usage-tracking run (METrackerUtil.collectTrackingData), daily by default.
     */
    private static synchronized void startSchedules() throws Exception {
        // Repeat calls return here, so the schedules are never started twice.
        if (scheduler != null) {
            return;
        }
        Properties schedules = new Properties();
        try (InputStream in = OSDServerStarter.class.getClassLoader().getResourceAsStream("osd-schedules.properties")) {
            if (in != null) {
                schedules.load(in);
            }
        }
        // The pool has one thread per scheduled class plus one for the usage tracking run, so a
        // slow task does not delay the others. Daemon threads do not keep the JVM alive after the
        // server stops.
        scheduler = Executors.newScheduledThreadPool(schedules.size() + 1, runnable -> {
            Thread thread = new Thread(runnable, "osd-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        for (String className : schedules.stringPropertyNames()) {
            // A system property named by the class overrides the file, e.g. -Dpkg.Task=PT15M gives
            // 900000 ms. A value that does not parse throws DateTimeParseException out of
            // startServer before the web server starts.
            long period = Duration.parse(System.getProperty(className, schedules.getProperty(className)).trim()).toMillis();
            // The class needs a public no-argument constructor, and this one instance is reused
            // for every run.
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            // This is the simple name, e.g. pkg.CleanupTask gives CleanupTask.
            String taskName = className.substring(className.lastIndexOf('.') + 1);
            // With a fixed delay the next run starts one period after the previous one ends, so
            // runs of one task never overlap.
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    Properties taskProps = new Properties();
                    taskProps.put("taskName", taskName);
                    taskProps.put("schedulerTime", System.currentTimeMillis());
                    task.executeTask(taskProps);
                } catch (Throwable e) {
                    osdLogger.log(Level.WARNING, "Scheduled task " + taskName + " failed", e);
                }
            }, period, period, TimeUnit.MILLISECONDS);
            osdLogger.log(Level.INFO, "Scheduled " + taskName + " every " + Duration.ofMillis(period));
        }
        // The default P1D is 86,400,000 ms; the property named by METrackerUtil's class name
        // overrides it.
        long trackingPeriod = Duration.parse(System.getProperty(METrackerUtil.class.getName(), "P1D").trim()).toMillis();
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                METrackerUtil.collectTrackingData();
            } catch (Throwable e) {
                osdLogger.log(Level.WARNING, "Usage tracking run failed", e);
            }
        }, trackingPeriod, trackingPeriod, TimeUnit.MILLISECONDS);
        osdLogger.log(Level.INFO, "Scheduled the usage tracking run every " + Duration.ofMillis(trackingPeriod));
    }

    /** Each agent connection gets an AsyncSocket whose client manager is an ImageCreationClientManager. */
    private static WebSocketServlet createAgentSocketServlet() {
        return new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // The limit is 16 × 1024 × 1024 = 16,777,216 characters, and a larger text message
                // closes the connection.
                factory.getPolicy().setMaxTextMessageSize(16 * 1024 * 1024);
                // Each upgrade request creates its own AsyncSocket.
                factory.setCreator((request, response) -> new AsyncSocket(ImageCreationClientManager::new));
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // Integer.getInteger falls back to 8080 when osd.port is unset or not a number, and join
        // blocks until the server stops.
        startServer(Integer.getInteger("osd.port", 8080)).join();
    }
}
