package welvilio.state;

/**
 * Whether the app is in the background, as the activity lifecycle callbacks tell it: paused while
 * none of its activities is started. It also counts the created activities, to tell the app's exit.
 */
public final class AgentState {

    private static final AgentState instance = new AgentState();

    private int startedActivities;

    private int createdActivities;

    private boolean paused;

    private AgentState() {
    }

    public static AgentState getInstance() {
        return instance;
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    public final synchronized void activityCreated() {
        createdActivities++;
    }

    /**
     * @return true when the last created activity was destroyed
     */
    public final synchronized boolean activityDestroyed() {
        // Never drops below zero: an extra destroy returns false and leaves the count at 0.
        return createdActivities > 0 && --createdActivities == 0;
    }

    public final synchronized void activityStarted() {
        startedActivities++;
        // Any start clears paused, so resuming one activity brings the app back to the foreground.
        paused = false;
    }

    /**
     * @return true when the last started activity stopped, i.e. the app went to the background
     */
    public final synchronized boolean activityStopped() {
        // Only the step from 1 to 0 reports the background. With two started activities, the first
        // stop returns false.
        if (startedActivities > 0 && --startedActivities == 0) {
            paused = true;
            return true;
        }
        return false;
    }
}
