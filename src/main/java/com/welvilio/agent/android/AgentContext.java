/*
 * Holds the agent's settings and shared state as one lazily created instance plus static fields.
 * Welvilio's builder methods write options through the setters, and Welvilio.start reads them to
 * decide whether to launch, then sets the started flag. Debug switches, the Android context, the
 * harvester and the upload status are shared as statics. updateAddresses parses a config, upload
 * or tcping url, records its host, port and path, resolves the host to IP addresses, persists the
 * resulting urls through AgentPreferences and keeps the addresses in static sets that the getters
 * at the end expose.
 */
package com.welvilio.agent.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import welvilio.com.welvilio.agent.android.harvest.ConfigHarvester;
import welvilio.com.welvilio.agent.android.util.CommonUtil;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;
import welvilio.log.SdkLogger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The context of welvilio agent
 */
public final class AgentContext {

    // Instance of class.
    private static AgentContext instance = null;

    public static boolean httpConfigUsed = false;

    // Logger of class.
    private static final Logger logger = LoggerFactory.getLogger();

    // The application token.
    private String applicationToken = "";

    // Version of client application.
    private String appVersion = null;

    /**
     * Defaults to false because the constructor leaves it unset;
     * Welvilio.withLocationServiceEnabled is the shown way to change it.
     */
    private boolean locationEnabled;

    private boolean crashReportingEnabled;

    private boolean ptraceReport;

    /**
     * Welvilio.start checks this twice: it starts AgentThread only when true, and after core
     * initialization records the first view time only when true. The constructor sets it true.
     */
    private boolean agentEnabled;

    // Switch for Nougat
    private boolean nougatEnabled;

    /**
     * Empty means not yet known; getChannelId then tries the BR_CHANNEL_ID manifest meta data and
     * caches whatever it finds.
     */
    private String channelId = "";

    /**
     * TCP ping is on by default with a 5000 ms interval; setTcpPing replaces both values together
     * and does not check the interval.
     */
    private boolean isTcpPing = true;
    private int pingInterval = 5000;

    /**
     * Welvilio.start exits early when both this and actionEnabled are false; the constructor sets
     * both true.
     */
    private boolean performanceEnabled;
    private boolean actionEnabled;


    /**
     * Captured when the single instance is built, on the first getInstance call rather than when
     * start runs; uptimeMillis stops counting during deep sleep.
     */
    private long startUptime = SystemClock.uptimeMillis();

    /**
     * Same capture point as startUptime, but elapsedRealtime keeps counting through deep sleep, so
     * the two drift apart once the device has slept.
     */
    private long startElapsed = SystemClock.elapsedRealtime();

    // status message
    private String statusMessage = "";

    // logger & logger switch of sdk
    public final static Logger sdkLogger = new SdkLogger();
    /**
     * These four switches start false and are read from SDKConfig.properties on external storage
     * by Welvilio.start when both storage permissions are granted; pekingDebug selects the file or
     * default logger and saveNetResult puts a backup path into statusMessage.
     */
    public static boolean commonInfoEnabled = false;
    public static boolean pekingDebug = false;
    public static boolean requestResponse = false;
    public static boolean saveNetResult = false;
    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all settings written through Welvilio land on one object.
     */
    public static AgentContext getInstance() {
        if (instance == null) {
            instance = new AgentContext();
        }
        return instance;
    }

    /**
     * Sets the defaults that builder calls may overwrite: crash, action, performance and agent
     * reporting on, ptrace off, and a launch rate of 1.0 so every start passes sampling.
     */
    private AgentContext() {
        this.configUrl = "https://sdkconfig.example/config/";
        this.pingUrl = "http://www.baidu.com:80";

        this.customTag = "";

        this.crashReportingEnabled = true;
        this.actionEnabled = true;
        this.performanceEnabled = true;
        this.launchRate = 1.0F;

        this.agentEnabled = true;

        this.ptraceReport = false;

    }

    /**
     * Welvilio.start holds this lock for its whole run and releases it in a finally block, so
     * concurrent start calls run one after another and a call after a successful one finds started
     * true and returns.
     */
    public static Lock lock = new ReentrantLock();

    /**
     * Tells if the harvest has started
     */
    private boolean harvestStarted = false;
    // Tells if agent has started
    private boolean started = false;

    /**
     * Welvilio.upload triggers an upload and then returns this value; it returns 0 without reading
     * it when the agent has not started.
     */
    private static int uploadStatus = 0;

    /**
     * Shared across the process; Welvilio.upload treats a null harvester as not started.
     */
    private static ConfigHarvester harvester;

    /**
     * The context of android
     */
    public static Context context;

    /**
     * @param harvester
     *            the harvester to set
     */
    public static void setHarvester(ConfigHarvester harvester) {
        AgentContext.harvester = harvester;
    }

    /**
     * @return the harvester
     */
    public static ConfigHarvester getHarvester() {
        return harvester;
    }

    /**
     * @return the started
     */
    public final boolean isStarted() {
        return started;
    }

    /**
     * @return the harvestStarted
     */
    public final boolean isHarvestStarted() {
        return harvestStarted;
    }

    /**
     * @return the startElapsed
     */
    public final long getStartElapsed() {
        return startElapsed;
    }

    /**
     * @return the startUptime
     */
    public final long getStartUptime() {
        return startUptime;
    }

    /**
     * @param startUptime
     *            the startUptime to set
     */
    public final void setStartUptime(long startUptime) {
        this.startUptime = startUptime;
    }

    /**
     * @param startElapsed
     *            the startElapsed to set
     */
    public final void setStartElapsed(long startElapsed) {
        this.startElapsed = startElapsed;
    }

    /**
     * @return the statusMessage
     */
    public final String getStatusMessage() {
        return statusMessage;
    }

    /**
     * set statusMessage
     *
     * @param statusMessage
     *            the statusMessage to set
     */
    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Marks the harvest as started; the argument is ignored.
     *
     * @param harvestStarted
     */
    public final void markHarvestStarted(boolean harvestStarted) {
        // Welvilio.start calls this in its failure handler right after clearing started; nothing
        // here sets the flag back to false.
        this.harvestStarted = true;
    }

    /**
     * @param started
     *            the started to set
     */
    public final void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @return the applicationToken
     */
    public final String getApplicationToken() {
        return applicationToken;
    }

    /**
     * @param status
     * 		set status of Upload...
     */
    public static void setUploadStatus(int status) {
        uploadStatus = status;
    }
    /**
     * @return uploadStatus
     * 		get status of Upload...
     */
    public static int getUploadStatus() {
        return uploadStatus;
    }

    /**
     * @param applicationToken
     *            the applicationToken to set
     */
    public final void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    private String customTag = "";

    /**
     * Fraction of starts that proceed: Welvilio.start launches at exactly 1.0, otherwise truncates
     * rate times 100 and launches when a random value from 0 to 99 is below it. For example 0.25
     * gives 25, so about one start in four; 1.5 gives 150 and always launches, while 0 never does.
     */
    private float launchRate;

    public final void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    /**
     * @return the customTag
     */
    public final String getCustomTag() {
        return customTag;
    }

    /**
     * Kept in a public static field, so the last caller wins and every reader of
     * AgentContext.context sees the same value.
     */
    public static void setContext(Context con) {
        context = con;
    }

    /**
     *
     * @return The value of locationEnabled
     */
    public final boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Config of report ptrace
     * @param report
     */
    public final void setPtraceReport(boolean report) {
        logger.info("report ptrace : " + report);

        this.ptraceReport = report;
    }

    public final boolean isPtraceReport() {
        return ptraceReport;
    }

    public final boolean isAgentEnabled() {
        return agentEnabled;
    }

    public final void setLocationEnabled(boolean enabled) {
        logger.info("use location service : " + enabled);
        this.locationEnabled = enabled;
    }

    /**
     * Tells if crash reporting is enabled.
     * @param enabled
     */
    public final void setCrashReportingEnabled(boolean enabled) {
        logger.info("report crash : " + enabled);

        this.crashReportingEnabled = enabled;
    }

    public final void setActionEnabled(boolean enabled) {
        logger.info("report action : " + enabled);

        this.actionEnabled = enabled;
    }

    public final void setNougatEnabled(boolean enabled) {
        logger.info("Nougat Enable : " + enabled);
        this.nougatEnabled = enabled;
    }

    public final boolean isNougatEnabled() {
        return this.nougatEnabled;
    }

    /**
     * set tcpping config
     *
     * @param isTCPPing
     * @param pingInterval
     */
    public final void setTcpPing(boolean isTCPPing, int pingInterval) {
        logger.info("report isTCPPPing : " + isTCPPing);
        logger.info("report ping_inteval : " + pingInterval + "ms");

        this.isTcpPing = isTCPPing;
        this.pingInterval = pingInterval;
    }


    /**
     * @param appVersion
     */
    public final void setAppVersion(String appVersion) {
        logger.info("defined app version : " + appVersion);
        this.appVersion = appVersion;
    }

    /**
     * @param launchRate
     */
    public final void setLaunchRate(float launchRate) {
        logger.info("launch rate : " + launchRate);
        this.launchRate = launchRate;
    }

    /**
     * The flag is only logged.
     *
     * @param useAsynchronism
     */
    public final void setAsynchronism(boolean useAsynchronism) {
        logger.info("use asynchronism : " + useAsynchronism);
    }

    /**
     * @param channelId
     */
    public final void setChannelId(String channelId) {
        logger.info("channle id : " + channelId);
        this.channelId = channelId;
    }

    /**
     * @param configUrl
     *            the config url to use
     */
    public final void setConfigUrl(String configUrl) {
        logger.info("use config url : " + configUrl);
        // The prefix check is case sensitive and skips null, but the url, null included, is stored
        // as given.
        if( configUrl != null && configUrl.startsWith("http://") )
        	httpConfigUsed = true;

        this.configUrl = configUrl;
    }

    /**
     * @return the appVersion
     */
    public final String getAppVersion() {
        return appVersion;
    }

    /**
     * Falls back to the BR_CHANNEL_ID meta data when no channel id is set.
     *
     * @param ctx
     * @return the channel id
     */
    public final String getChannelId(Context ctx) {
        // Re-read on each call while the id is still empty, because a missing meta-data entry
        // leaves it empty; once a non-empty value is found it is kept.
        if (this.channelId.length() <= 0) {
            this.channelId = readMetaData(ctx, "BR_CHANNEL_ID");
        }

        return channelId;
    }

    public final boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    public final boolean isActionEnabled() {
        return actionEnabled;
    }

    public final boolean isTcpPingEnabled() {
        return isTcpPing;
    }
    /**
     * get pingInterval
     *
     * @return int pingInterval
     */
    public final int getPingInterval() {
        return pingInterval;
    }

    public final boolean isPerformanceEnabled() {
        return performanceEnabled;
    }

    public final float getLaunchRate() {
        return launchRate;
    }

    public final String getConfigUrl() {
        return configUrl;
    }

    /**
     * Always returns this fixed url; it does not read uploadHost, uploadPort or uploadPath.
     */
    public static String getUploadUrl() {
        return "https://sdkupload.example/upload/";
    }

    // The url for config.
    private String configUrl;

    // The url for ping and tracert.
    private String pingUrl;

    /**
     * @return pingUrl
     */
    public final String getPingUrl() {
        return pingUrl;
    }

    /**
     * Defaults used until updateAddresses parses a url with a non-empty host for flag 0 or 1,
     * which replaces the matching host, port and path.
     */
    private static String configHost = "inisdk.example", uploadHost = "inisdk.example";
    private static int configPort = 443, uploadPort = 80;
    private static String configPath = "", uploadPath = "";
    /**
     * Each set holds "ip:port" strings without the path, gathered from resolved hosts; as sets, a
     * repeated address is kept once.
     */
    private static Set configAddresses = new HashSet();// config servers
    private static Set uploadAddresses = new HashSet();// upload servers
    private static Set tcpingAddresses = new HashSet();// tcping address

    /**
     * Resolves the host of the url and stores its addresses.
     *
     * @param uriStr url to resolve
     * @param flag 0 for config, 1 for upload, 2 for tcping
     * @param overWrite clear the stored addresses first
     * @return 0 on success, 1 without internet permission, negative on error
     */
    public static int updateAddresses(String uriStr, int flag, boolean overWrite) {
        // Returns before parsing, so without the internet permission no host, port, path, address
        // or stored url changes.
        if(!ConfigHarvester.hasInternetPermission()) {
            return 1;
        }

        try {
            URL url = new URL(uriStr);
            String host = url.getHost(), path = url.getPath();
            // A url without an explicit port gets its scheme's default, for example 443 for https
            // and 80 for http.
            int port = url.getPort(); port = (port == -1) ? url.getDefaultPort() : port;

            if(host == null || host.length() <= 0) {
                logger.error("err : get host from url error!");
                return -1;
            }
            // Host, port and path are stored before the name lookup, so they keep the new values
            // even if resolution then fails; the tcping flag stores none of them.
            switch (flag) {
                case 0:
                    configHost = host;
                    configPort = port;
                    configPath = path;
                    break;
                case 1:
                    uploadHost = host;
                    uploadPort = port;
                    uploadPath = path;
                    break;
                default:
                    break;
            }
            // A blocking DNS lookup; an unresolvable name throws UnknownHostException, mapped to
            // -3 below.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            if(addrs.length <= 0) {
                return -1;
            }

            String[] addresses = new String[addrs.length];
            String[] urls = new String[addrs.length];
            for(int i = 0; i < addrs.length; i++) {
                addresses[i] = addrs[i].getHostAddress() + ":" + port;
                urls[i] = addrs[i].getHostAddress() + ":" + port + path;
            }

            switch (flag) {
            case 0:
                // String sets in SharedPreferences exist only from API 11, so older devices store
                // the same values as one "#"-joined string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    AgentPreferences.saveStringArray("configUrl", urls);
                } else {
                    AgentPreferences.saveJoinedStrings("configUrl", urls);
                }

                // Only the in-memory set honours overWrite; the stored config urls are replaced on
                // every call whatever overWrite is, and the upload case below behaves the same.
                if(overWrite && configAddresses.size() > 0)
                    configAddresses.clear();
                Collections.addAll(configAddresses, addresses);

                // Refreshed only by the config case, so getConfigInfo reflects the most recent
                // successful config update.
                configInfo = CommonUtil.getConfigInfo();
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    AgentPreferences.saveStringArray("uploadUrl", urls);
                } else {
                    AgentPreferences.saveJoinedStrings("uploadUrl", urls);
                }

                if(overWrite && uploadAddresses.size() > 0)
                    uploadAddresses.clear();
                Collections.addAll(uploadAddresses, addresses);
                break;
            // The tcping case persists the original url string, not the resolved forms: overWrite
            // clears the set and replaces the stored list, otherwise the url is merged into the
            // stored list.
            case 2:
                if(overWrite) {
                    tcpingAddresses.clear();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        AgentPreferences.saveStringArray("tcpingUrl", new String[]{ uriStr });
                    } else {
                        AgentPreferences.saveJoinedStrings("tcpingUrl", new String[]{ uriStr });
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        AgentPreferences.appendStringArray("tcpingUrl", new String[]{ uriStr }, true);
                    } else {
                        AgentPreferences.joinAndSaveStrings("tcpingUrl", new String[]{ uriStr }, true);
                    }
                }
                Collections.addAll(tcpingAddresses, addresses);
                break;
            // Any other flag still passes the permission check, parsing and DNS lookup, then only
            // logs and returns 0.
            default:
                logger.error("Unknown type");
                break;
            }
            return 0;
        } catch (MalformedURLException e) {
            logger.error("BRSDK-AC", e);
            return -2;
        } catch (UnknownHostException e) {
            logger.error("BRSDK-AC", e);
            return -3;
        } catch (SecurityException e) {
            logger.error("BRSDK-AC", e);
            return -4;
        }
    }

    /**
     * read meta data
     * @param context
     * @param metaKey key of the meta data
     * @return the value, or "" when missing
     */
    private static String readMetaData(Context context, String metaKey) {
        // Starts empty so each failure path returns "" rather than null.
        String mData = "";
        try  {

            PackageManager pm = context.getPackageManager();

            ApplicationInfo appInfo =
                    pm.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if(bundle != null){
                // Bundle.getString yields null for an absent key, which the next check turns back
                // into "".
                mData = bundle.getString(metaKey);
            }

            if(mData == null || mData.length() <= 0) {
                mData = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only prints the trace; the empty default is still returned.
            e.printStackTrace();
        }

        return mData;
    }
    /**
     * Assigned only in the config case of updateAddresses, so it stays null until that case first
     * succeeds.
     */
    private static String configInfo;

    public static String getConfigInfo() { return configInfo; }
    /**
     * These return the static sets themselves, not copies, so callers see later additions and
     * clears made by updateAddresses.
     */
    public static Set getConfigAddresses() { return configAddresses; }
    public static Set getUploadAddresses() { return uploadAddresses; }
    public static Set getTcpingAddresses() { return tcpingAddresses; }

    public static String getConfigHost() { return configHost; }
    public static String getUploadHost() { return uploadHost; }
    public static int getConfigPort() { return configPort; }
    public static int getUploadPort() { return uploadPort; }
    public static String getConfigPath() { return configPath; }
    public static String getUploadPath() { return uploadPath; }
}
