/*
 * Wraps an ActivityInfo built from the agent config and hands out ActivityResult builders filled
 * from it. The lock is static, so every instance shares it and only one thread fills a builder at
 * a time. If filling the activity info throws, the error is logged and the builder comes back
 * without an activity set.
 */
package welvilio.com.welvilio.agent.android.harvest;

import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.sdk.proto.PBSDKData;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityResultProvider {

    private static Lock lock = new ReentrantLock();
    private Logger logger = LoggerFactory.getLogger();

    /**
     * 存放于Activity相关的信息
     */
    private ActivityInfo activityInfo;

    public ActivityResultProvider(final AgentConfig agentConfig) {

        activityInfo = new ActivityInfo(agentConfig);
    }

    public final PBSDKData.ActivityResult.Builder getActivityResult(boolean isNeedMask) {

        lock.lock();

        final PBSDKData.ActivityResult.Builder activityResult = PBSDKData.ActivityResult.newBuilder();

        try {

            activityResult.setActivity(activityInfo.getActivityInfoPB(isNeedMask));

        } catch (Exception e) {
            logger.error("BRSDK-AR", e);
        } finally {
            lock.unlock();
        }

        return activityResult;
    }

    public final ActivityInfo getActivityInfo() {
        return activityInfo;
    }
}
