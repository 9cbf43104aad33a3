/*
 * Holder for one session or event that SessionRecorder fills and turns into a Session proto.
 */
package welvilio.com.welvilio.agent.android.harvest;

import java.util.Map;

final class SessionEntry
{
    String sessionId;
    String sessionName;
    long callTimeUs;
    Map attributes;
    
    SessionEntry() {
        this.sessionId = "";
        this.sessionName = "";
        this.callTimeUs = 0L;
    }
}
