package welvilio.com.welvilio.agent.android.harvest;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvilio.agent.android.AgentContext;

/**
 * The app's identity: its package name and version.
 */
public final class AgentStorage {

    private final Context context;

    private final AgentContext agentContext;

    public AgentStorage(Context context, AgentContext agentContext) {
        this.context = context;
        this.agentContext = agentContext;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }

    /**
     * @return the version that the app defined, else the version name of its package, else ""
     */
    public final String getAppVersion() {
        // A version given through defineAppVersion wins; in the example "2.1" is sent whatever the
        // package says.
        if (agentContext.getAppVersion() != null) {
            return agentContext.getAppVersion();
        }
        try {
            String versionName = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A package may declare no versionName, which yields null here.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
