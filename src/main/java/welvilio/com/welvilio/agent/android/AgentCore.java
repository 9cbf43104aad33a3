/*
 * Runs the agent once the app has started it. initialize sets the shared context, builds the core,
 * registers it with Agent and calls start, which launches a separate init thread. That thread
 * installs the crash collector when crash reporting is on, registers the lifecycle callbacks,
 * seeds the config and upload addresses and sends the first config request; only then does it mark
 * the core initialised and schedule the timer upload. Uploads and config retries run on the
 * AgentThread worker handler, either as numbered messages or as runnables that the lifecycle
 * callbacks post. The app going to the background or exiting posts an upload with trigger 2 or 1.
 */
package welvilio.com.welvilio.agent.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import welvilio.com.welvilio.agent.android.harvest.ActivityResultProvider;
import welvilio.com.welvilio.agent.android.harvest.ConfigHarvester;
import welvilio.com.welvilio.agent.android.harvest.CpuMemSampler;
import welvilio.com.welvilio.agent.android.harvest.MessageDispatchTask;
import welvilio.com.welvilio.agent.android.util.NamedThreadFactory;
import welvilio.crash.CrashCollector;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;
import welvilio.state.AgentState;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.AgentPreferences;
import com.welvilio.agent.android.harvest.ActivityInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The running agent. initialize builds it once the start checks have passed; its init thread
 * hooks into the app, resolves the server addresses and asks the config server for settings, and
 * its worker handler runs the config retry (message 3), the timer upload (5) and the network
 * checker (8 starts it, 9 stops it).
 */
public final class AgentCore implements AgentConfig, Handler.Callback, Application.ActivityLifecycleCallbacks {

    // period of the timer upload
    private static final long UPLOAD_PERIOD_MS = 60000L;

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Static so that getContext serves classes holding no core, such as DeviceState when it looks
     * up the connectivity service.
     */
    private static Context context;

    private final AgentContext agentContext;
    private final ConfigHarvester harvester;
    private final ActivityResultProvider harvestData;
    private final Handler mainHandler;
    private final Handler workerHandler;
    private final NetworkChecker networkChecker;
    /**
     * Single thread, so timer uploads never overlap one another.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Dispatch"));
    private ScheduledFuture dispatchFuture;
    private Thread initThread;
    /**
     * The flags below are written on the init or worker thread and read from others, hence
     * volatile.
     */
    private volatile boolean initThreadStarted;
    private volatile boolean hookSucceeded;
    private volatile boolean configRetry;
    /**
     * Starts true; only shutdown clears it and only resume sets it again.
     */
    private volatile boolean active = true;

    /**
     * The harvester is built and published to AgentContext first, because the other helpers are
     * handed this core and may reach it. AgentThread must be started before its looper is taken
     * for workerHandler; its start() is a no-op when repeated, so a second core shares the same
     * thread. NetworkChecker posts to workerHandler, so it comes last.
     */
    private AgentCore(AgentContext agentContext) {
        this.agentContext = agentContext;
        harvester = new ConfigHarvester(this);
        AgentContext.setHarvester(harvester);
        harvestData = new ActivityResultProvider(this);
        mainHandler = new Handler(Looper.getMainLooper());
        AgentThread.getInstance().start();
        workerHandler = new Handler(AgentThread.getInstance().getLooper(), this);
        networkChecker = new NetworkChecker(this);
    }

    /**
     * Agent.setImpl runs before start, so code on the init thread that reads Agent.getImpl()
     * already finds this core.
     */
    public static void initialize(Context appContext, AgentContext agentContext) {
        context = appContext;
        AgentContext.setContext(appContext);
        AgentCore agent = new AgentCore(agentContext);
        Agent.setImpl(agent);
        agent.start();
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void start() {
        CpuMemSampler.getInstance();
        CpuMemSampler.start();
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, "Welvilio-Init");
        initThread.start();
    }

    /**
     * Runs on the init thread. If the hook throws, the error is only logged: hookSucceeded stays
     * false, so isReady stays false, but the addresses, config request and timer upload still go
     * ahead.
     */
    private void init() {
        try {
            if (agentContext.isCrashReportingEnabled()) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashCollector(harvester.getCrashStorage()));
            }
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            hookSucceeded = true;
        } catch (Exception e) {
            logger.error("BRSDK-AC hook", e);
        }
        // The second argument selects the address kind: 0 for config and 1 for upload, the same
        // index ConfigHandler uses for upload, alongside 2 for tcping.
        AgentContext.updateAddresses(agentContext.getConfigUrl(), 0, true);
        AgentContext.updateAddresses(AgentContext.getUploadUrl(), 1, true);
        harvester.sendConfigRequest();
        // a failed config request above could only flag its retry
        if (configRetry && hookSucceeded && active) {
            workerHandler.sendEmptyMessage(3);
        }
        // Set only after the first config request has returned, so isReady cannot be true before
        // that.
        initThreadStarted = true;
        scheduleTimerUpload();
    }

    /**
     * The first run comes one period after scheduling, 60 s, and then every 60 s; the new future
     * replaces the one shutdown cancelled.
     */
    private void scheduleTimerUpload() {
        dispatchFuture = scheduler.scheduleAtFixedRate(new MessageDispatchTask(), UPLOAD_PERIOD_MS, UPLOAD_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A false return leaves unknown messages to the handler itself, as Handler.Callback
        // defines.
        switch (msg.what) {
            case 3:
                harvester.setRetry(true);
                harvester.sendConfigRequest();
                return true;
            case 5:
                // Trigger 3 is the timer upload, beside 2 for background and 1 for exit.
                harvester.getUploader().uploadByTrigger(3);
                return true;
            case 8:
                networkChecker.start();
                return true;
            case 9:
                networkChecker.stop();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isReady() {
        return initThreadStarted && hookSucceeded;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Takes up the timer upload and the sampling again after shutdown.
     */
    @Override
    public void resume() {
        // Guarded by the flag, so calling resume while already active does not add a second timer
        // upload.
        if (!active) {
            active = true;
            CpuMemSampler.start();
            scheduleTimerUpload();
        }
    }

    @Override
    public void shutdown() {
        // cancel(false) lets an upload already running finish. The lifecycle callbacks stay
        // registered, so views and exit or background uploads are still reported.
        active = false;
        if (dispatchFuture != null) {
            dispatchFuture.cancel(false);
        }
        CpuMemSampler.stop();
        networkChecker.stop();
    }

    @Override
    public AgentContext getOptions() {
        return agentContext;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public Handler getWorkerHandler() {
        return workerHandler;
    }

    @Override
    public Thread getAgentThread() {
        return AgentThread.getInstance();
    }

    @Override
    public AgentContext getAgentConfig() {
        return agentContext;
    }

    @Override
    public ConfigHarvester getHarvester() {
        return harvester;
    }

    @Override
    public ActivityResultProvider getHarvestData() {
        return harvestData;
    }

    @Override
    public NetworkChecker getNetworkChecker() {
        return networkChecker;
    }

    /**
     * @return true once the init thread has sent the first config request
     */
    public boolean isInitThreadStarted() {
        return initThreadStarted;
    }

    public Thread getInitThread() {
        return initThread;
    }

    public void setConfigRetry(boolean configRetry) {
        this.configRetry = configRetry;
    }

    public boolean isHookSucceeded() {
        return hookSucceeded;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The view's start is the uptime at creation; ActivityInfo keeps a first view's earlier
        // start until that view has ended.
        AgentState.getInstance().activityCreated();
        ActivityInfo.startView(activity, SystemClock.uptimeMillis());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AgentState.getInstance().activityStarted();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resume after a start sets the end time; later ones just move the page
        // timestamp.
        ActivityInfo.endView(SystemClock.uptimeMillis());
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // the app went to the background: upload what was collected (trigger 2)
        if (AgentState.getInstance().activityStopped()) {
            // Posted so that the upload runs on the agent thread, not in the main-thread lifecycle
            // callback.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    harvester.getUploader().uploadByTrigger(2);
                }
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // the app's last activity finished, not a configuration change: the app exits (trigger 1)
        if (AgentState.getInstance().activityDestroyed() && activity.isFinishing()) {
            // Wall-clock ms, saved in the preferences before the exit upload is queued.
            AgentPreferences.saveLong("exitTime", System.currentTimeMillis());
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    harvester.getUploader().uploadByTrigger(1);
                }
            });
        }
    }
}
