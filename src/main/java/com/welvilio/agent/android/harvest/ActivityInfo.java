package com.welvilio.agent.android.harvest;

import android.app.Activity;

import com.welvilio.agent.android.AgentConfig;
import com.welvilio.sdk.proto.PBSDKData;

/**
 * The current view, fed by the activity lifecycle callbacks: a view starts when its activity is
 * created and ends when it is resumed. Times are uptimes in ms; the protocol gets microseconds
 * since the agent's start.
 */
public final class ActivityInfo {

    private static String activityName = "";
    private static int activityId;
    private static long viewStartTime;
    private static long viewEndTime;
    /**
     * True once the view has ended, so the next startView begins a new view.
     */
    private static boolean viewEnd;
    // uptime of the last page event
    private static long pTstamp;

    private final AgentConfig agentConfig;

    public ActivityInfo(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    /**
     * The first view of the app starts with the agent.
     */
    public static synchronized void startFirstView(long uptime) {
        viewStartTime = uptime;
        viewEndTime = 0L;
        viewEnd = false;
        pTstamp = uptime;
    }

    public static synchronized void startView(Activity activity, long uptime) {
        activityName = activity.getClass().getName();
        activityId = activity.hashCode();
        // a first view started by startFirstView keeps its start
        if (viewStartTime == 0L || viewEnd) {
            viewStartTime = uptime;
        }
        viewEndTime = 0L;
        viewEnd = false;
        pTstamp = uptime;
    }

    public static synchronized void endView(long uptime) {
        // Only the first resume after a start ends the view; later resumes keep its end time.
        if (!viewEnd) {
            viewEndTime = uptime;
            viewEnd = true;
        }
        // Moves on every page event, whether or not the view had already ended.
        pTstamp = uptime;
    }

    public static long getPTstamp() {
        return pTstamp;
    }

    public static boolean isViewEnd() {
        return viewEnd;
    }

    /**
     * With isNeedMask the view is handed over once: its times are cleared after this call.
     */
    public final PBSDKData.ActivityInfo.Builder getActivityInfoPB(boolean isNeedMask) {
        synchronized (ActivityInfo.class) {
            long base = agentConfig.getAgentConfig().getStartUptime();
            PBSDKData.ActivityInfo.Builder builder = PBSDKData.ActivityInfo.newBuilder()
                    .setActivityName(activityName)
                    .setActivityId(activityId)
                    .setStartTimeUs(viewStartTime == 0L ? 0L : (viewStartTime - base) * 1000L)
                    .setEndTimeUs(viewEndTime == 0L ? 0L : (viewEndTime - base) * 1000L);
            // Later calls send 0..0 until a new view starts; viewEnd stays true, so the next
            // startView takes its own start.
            if (isNeedMask) {
                viewStartTime = 0L;
                viewEndTime = 0L;
            }
            return builder;
        }
    }
}
