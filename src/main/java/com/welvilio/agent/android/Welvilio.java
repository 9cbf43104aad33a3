package com.welvilio.agent.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import welvilio.com.welvilio.agent.android.AgentCore;
import welvilio.com.welvilio.agent.android.AgentThread;
import welvilio.com.welvilio.agent.android.util.CommonUtil;
import welvilio.log.DefaultLogger;
import welvilio.log.FileLogger;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.ClassRewriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Random;

/**
 * <p>Entry point of the Welvilio Android Agent.</p>
 */
public class Welvilio {
    /**
     * agentConfig is taken at class load, which may fix the start times in AgentContext.
     */
    private static final Logger logger = LoggerFactory.getLogger();
    private static final AgentContext agentConfig = AgentContext.getInstance();

    private boolean fileLogEnabled = true;
    private int logLevel = Log.DEBUG;

    //get SystemProperties
    private Method systemPropertiesGet;

    /**
     * Defines the version of the Application that is running on the client.
     *
     * @param appVersion Version of the client application that is running on the client.
     *
     * @return An instance of the {@link Welvilio} class initialized with configured values
     */
    public Welvilio defineAppVersion(String appVersion) {
        agentConfig.setAppVersion(appVersion);
        return this;
    }

    /**
     * Configuration the Welvilio Agent to measure TCPPing.
     *
     * @param isTCPPing     TCPPing switch
     * @param pingInterval  TCPPing interval in milliseconds, default is 5000
     *
     * @return An instance of the {@link Welvilio} class initialized with configured values
     */
    public Welvilio withTCPPing(boolean isTCPPing, int pingInterval) {
        agentConfig.setTcpPing(isTCPPing, pingInterval);
        return this;
    }

    /**
     * Enables or disables Ptrace reporting.
     *
     * @param isPtrace   Ptrace exception report switch
     * @return An instance of the {@link Welvilio} class initialized with configured values
     */
    public Welvilio withPtraceEnabled(boolean isPtrace) {
        agentConfig.setPtraceReport(isPtrace);
        return this;
    }

    /**
     * Interface to Welvilio
     * Defines your App at application start.
     * Usually obtained through:
     * <pre>
     * Welvilio.withApplicationToken("myapptoken").start(this);
     * </pre>
     *
     * @param applicationToken the application token of the app
     */
    public Welvilio(String applicationToken) {
        agentConfig.setApplicationToken(applicationToken);
    }

    private static Context appContext;

    private static Welvilio instance = null;

    /**
     * Static method uses the given application token to generate a RUM Report instance.
     * You must start the Welvilio Agent to collect data.
     * Passing in a context with the start() method is required:
     * <pre>
     * Welvilio.withApplicationToken("myapptoken").start(this);
     * </pre>
     * If you would like to adjust options you should use special methods such as:
     * <pre>
     * Welvilio.withApplicationToken("myapptoken")
     *    .defineAppVersion("42.3")
     *    .start(this);
     * </pre>
     *
     * @param applicationToken the application token of the app
     *
     * @return An instance of the {@link Welvilio} class initialized with configured values
     */
    public static Welvilio withApplicationToken(String applicationToken) {
        // Only the first token creates the instance, and later calls return it unchanged. Calling
        // the public constructor directly overwrites the token.
        if(null == instance) instance = new Welvilio(applicationToken);
    	return instance;
    }

    /**
     * Tells the Welvilio agent whether the client application wants to use the location service.
     * By default, this option is DISABLED.
     *
     * @param locationServiceEnabled pass "true" to enable device location detection.
     */
     public Welvilio withLocationServiceEnabled(boolean locationServiceEnabled) {
        agentConfig.setLocationEnabled(locationServiceEnabled);

        return this;
    }

    /**
     * Enable or disable reporting of uncaught exceptions.
     *
     * Crash reporting is enabled by default.
     *
     * @param enabled pass "false" to disable crash reporting.
     */
    public Welvilio withCrashReportingEnabled(boolean enabled) {
        agentConfig.setCrashReportingEnabled(enabled);

        return this;
    }

    /**
     * Set rate of launch for application.
     */
    public Welvilio withRateOfLaunch(float rateOfLaunch) {
        agentConfig.setLaunchRate(rateOfLaunch);

        return this;
    }

    /**
     * The flag is only logged.
     */
    public Welvilio withAsynchronismEnabled(boolean enabled) {
        agentConfig.setAsynchronism(enabled);

        return this;
    }

    /**
     * Tells the Welvilio agent what config url to use.
     *
     */
    public Welvilio withConfigUrl(String configUrl) {
        agentConfig.setConfigUrl(configUrl);

        return this;
    }

    /**
     * Sets the channel id.
     */
    public Welvilio withChannelId(String channelId) {
        agentConfig.setChannelId(channelId);

        return this;
    }

    /**
     * Enables or disables action reporting.
     */
    public Welvilio withActionEnabled(boolean enabled) {
        agentConfig.setActionEnabled(enabled);

        return this;
    }

    // Allows starting on Android 7.0 (API 24) and above
    public Welvilio withNougatEnable(boolean nougatEnable) {
        agentConfig.setNougatEnabled(nougatEnable);
        return this;
    }

    /**
     * upload storage data
     *
     * @return the upload status
     */
    public static int upload(){
        // A 0 here cannot be told apart from an upload status of 0.
        if (!agentConfig.isStarted()) {
            logger.info("Welvilio has not started");
            return 0;
        }
        if ( AgentContext.getHarvester() == null) {
            logger.info("Welvilio has not started");
            return 0;
        }
        AgentContext.getHarvester().getUploader().uploadByTrigger(4);
        return AgentContext.getUploadStatus();
    }

     /**
     * check for license.dat exist
     *
     * @param context
     * @return true if exist
     */
    private static boolean checkLicenseFile(Context context) {
         // This only checks that the asset can be opened. The content is not read.
         try {
             InputStream is = context.getAssets().open("license.dat");
             is.close();
         } catch (IOException e) {
             AgentContext.sdkLogger.error("BRSDK license.dat not exist, BRAgent exit!");
            return false;
         }
         return true;
     }

    private String getCpuAbi() {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            // Reflection on a hidden platform class. Any failure yields "failed", which is neither
            // empty nor x86, so start continues.
            systemPropertiesGet = systemProperties.getMethod("get", String.class,
                    String.class);
            return getSystemProperty("ro.product.cpu.abi", "failed");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return "failed";
    }

    private String getSystemProperty(String propName, String defaultValue) {

        String value = defaultValue;

        try {
            // If invoke throws, the default value is returned.
            value = (String) systemPropertiesGet.invoke(null, propName,defaultValue);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;

    }

    /**
     * Performs setup of the Welvilio agent with a context.
     *
     * You must call the method from your {@link Application#onCreate()} event:
     *
     * <pre>
     * @Override
     * public void onCreate() {
     *      super.onCreate();
     *      Welvilio.withApplicationToken("1234567890").start(this);
     * }
     * </pre>
     *
     * If you would like to adjust options you should use special methods such as:
     * <pre>
     * Welvilio.withApplicationToken("1234567890")
     *    .defineAppVersion("42.3")
     *    .start(this);
     * </pre>
     *
     * @param context Application Context
     *
     */
    public void start(Context context) {
        // The lock is held for the whole start sequence, so concurrent starts run one after
        // another. The finally block releases it on every early return.
        AgentContext.lock.lock();
        try {
            //no switch of nougat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !agentConfig.isNougatEnabled()) {
                return;
            }
            if (!agentConfig.isPerformanceEnabled() && !agentConfig.isActionEnabled()) {
                logger.info("No need to report performance and action, BRSDK exit!");
                AgentContext.sdkLogger.info("No need to report performance and action, BRSDK exit!");
                return;
            }
            // After a successful start, repeated calls do nothing. The failure path resets started
            // to false, so start can be retried.
            if (agentConfig.isStarted()) {
                logger.info("Welvilio is already running");
                AgentContext.sdkLogger.info("Welvilio is already running");
                return;
            }

            // Only the application context is kept. appContext is static, and holding an Activity
            // in it would keep that Activity alive.
            appContext = context;
            if (!(appContext instanceof Application)) {
                appContext = context.getApplicationContext();
            }
            // Start proceeds only when Agent carries ClassRewriter with a version other than
            // "Null".
            if (!Agent.class.isAnnotationPresent(ClassRewriter.class)) {
                AgentContext.sdkLogger.error("Not detect Welvilio code! Welvilio agent exit!");
                return;
            }

            //replace by rewriter version
            ClassRewriter annotation = Agent.class.getAnnotation(ClassRewriter.class);
            String rewriterVersion = annotation.version();
            if ("Null".equals(rewriterVersion)) {
                AgentContext.sdkLogger.error("Not detect Welvilio rewriter version! Welvilio agent exit!");
                return;
            }
            Agent.CLASSREWRITER_VERSION = rewriterVersion;

            //check for license.dat
            if (!checkLicenseFile(appContext)) {
                return;
            }

            // Launch sampling. With rate 0.3, staticrate is 30 and nextInt(100) yields 0..99, so
            // about 30 of 100 starts proceed. The cast truncates, so a rate of 0 or below never
            // launches and a rate of 1.0 or above always does.
            float mLaunch = agentConfig.getLaunchRate();
            boolean bLaunch = false;
            if (mLaunch == 1.0f) {
                bLaunch = true;
            } else {
                Random mRandom = new Random();
                int staticrate = (int) (mLaunch * 100);
                int iRandomVal = mRandom.nextInt(100);
                AgentContext.sdkLogger.debug("random value " + iRandomVal);
                if (iRandomVal < staticrate) {
                    bLaunch = true;
                } else {
                    bLaunch = false;
                }
            }
            if (!bLaunch) {
                AgentContext.sdkLogger.debug("Invalid random value, don't launch BRAgent");
                return;
            }

            String cpuAbi = getCpuAbi();
            AgentContext.sdkLogger.warn("BRSDK check cpu : " + cpuAbi);
            // x86 ABIs and an empty result stop the start.
            if (cpuAbi == null || cpuAbi.length() <= 0 || cpuAbi.contains("x86")) {
                return;
            }

            AgentContext.sdkLogger.info("BRAgent enable");
            // The agent thread starts before AgentCore.initialize and before started is set.
            if (AgentContext.getInstance().isAgentEnabled()) {
                AgentThread.getInstance().start();
            }

            boolean readPermit = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean writePermit = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Debug switches and file logging apply only when both storage permissions are
            // granted.
            if (readPermit && writePermit) {
                // Read debug switches from SDKConfig.properties on external storage
                String storagePath = CommonUtil.getExternalStoragePath();
                String sPath = storagePath;
                String fPath = storagePath;
                if (storagePath != null) {
                    fPath += "/welvilio/sdk";
                    InputStream in;
                    File dir = new File(fPath);
                    // The directory is created even when no properties file exists. The mkdirs
                    // result is ignored.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(fPath + File.separator + "SDKConfig.properties");
                    if (file.exists()) {
                        try {
                            in = new BufferedInputStream(new FileInputStream(file));
                            Properties properties = new Properties();
                            try {
                                properties.load(in);
                            } finally {
                                in.close();
                            }
                            // Each key overrides its switch only when present. parseBoolean treats
                            // anything other than "true", in any case, as false.
                            if (properties.containsKey("peking_debug")) {
                                AgentContext.pekingDebug = Boolean.parseBoolean(properties.getProperty("peking_debug"));
                            }
                            if (properties.containsKey("common_info")) {
                                AgentContext.commonInfoEnabled = Boolean.parseBoolean(properties.getProperty("common_info"));
                            }
                            if (properties.containsKey("save_netResult")) {
                                AgentContext.saveNetResult = Boolean.parseBoolean(properties.getProperty("save_netResult"));
                            }
                            if (properties.containsKey("request_response")) {
                                AgentContext.requestResponse = Boolean.parseBoolean(properties.getProperty("request_response"));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The same timestamp names both the log file and the backup path, so the two pair
                // up.
                long curTime = System.currentTimeMillis();
                if (sPath != null) {
                    sPath += "/welvilio/sdk";
                    if (AgentContext.pekingDebug) {
                        if (fileLogEnabled) {
                            LoggerFactory.setLogger(new FileLogger(sPath + File.separator + appContext.getPackageName() + "_" + curTime + "_log.log"));
                        } else {
                            LoggerFactory.setLogger(new DefaultLogger());
                        }
                    }
                    if (AgentContext.saveNetResult) {
                        String backupPath = sPath + File.separator + appContext.getPackageName() + "_" + curTime + "_NetResultBackup";
                        // The status message carries the backup path.
                        agentConfig.setStatusMessage(backupPath);
                    }
                }
                // The level is set only when storage permissions are granted.
                logger.setLevel(logLevel);
            } else {
                AgentContext.sdkLogger.warn("Not granted external storage permission.");
            }

            // This runs before setStarted(true), so an exception here leaves started false and
            // goes to the catch block.
            AgentCore.initialize(appContext, agentConfig);

            agentConfig.setStarted(true);
            if (AgentContext.getInstance().isAgentEnabled()) {
                ActivityInfo.startFirstView(SystemClock.uptimeMillis());
            }
        } catch (Throwable t) {
            // started goes back to false so a later start can retry. The harvest is marked started
            // and nothing shown clears that.
            agentConfig.setStarted(false);
            agentConfig.markHarvestStarted(true);
            logger.error("Error occurred while starting the BRAgent!", t);
            AgentContext.sdkLogger.error("BRAgent disable");
            t.printStackTrace();
        } finally {
            AgentContext.lock.unlock();
        }
    }

    /**
     * check if has permission
     *
     * @param permission
     * @return true if the permission is granted
     */
    private static boolean hasPermission(String permission) {
        // This needs appContext, so it is valid only after start has assigned it.
        PackageManager packageManager = appContext.getPackageManager();
        int permissionCode = packageManager.checkPermission(permission, appContext.getPackageName());
        return (permissionCode == PackageManager.PERMISSION_GRANTED);
    }
}
