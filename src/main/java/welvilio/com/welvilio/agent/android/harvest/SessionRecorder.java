/*
 * Buffers session and event records from callers and turns them into Session protos for an upload.
 * recordSession and recordEvent stamp each entry in microseconds since the agent start and append
 * it. collectSessions copies both lists, builds one proto per entry with the current device state
 * and removes exactly the copied entries. It then adds the number of protos returned to a running
 * count in shared preferences. Events carry their attribute map as a JSON string in the kv field.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKData;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRecorder
{
    private Logger log;
    /**
     * Loaded once in the static initializer, so ConfigHarvester's activity preferences must be
     * available when this class is first used.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    /**
     * Synchronized lists let callers add from any thread; collectSessions works on copies of them.
     */
    private List sessions;
    private List events;
    private static SessionRecorder instance;
    
    private SessionRecorder() {
        this.log = LoggerFactory.getLogger();
        this.sessions = Collections.synchronizedList(new ArrayList());
        this.events = Collections.synchronizedList(new ArrayList());
    }
    
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized SessionRecorder getInstance() {
        if (SessionRecorder.instance == null) {
            SessionRecorder.instance = new SessionRecorder();
        }
        return SessionRecorder.instance;
    }
    
    /**
     * A null or empty id or name is stored as an empty string, and the entry is kept either way.
     */
    public final void recordSession(final String id, final String name) {
        final SessionEntry sessionEntry = new SessionEntry();
        String sessionId;
        if (id != null && id.length() > 0) {
            sessionId = id;
        }
        else {
            sessionId = "";
        }
        sessionEntry.sessionId = sessionId;
        String sessionName;
        if (name != null && name.length() > 0) {
            sessionName = name;
        }
        else {
            sessionName = "";
        }
        sessionEntry.sessionName = sessionName;
        sessionEntry.callTimeUs = (SystemClock.uptimeMillis() - AgentContext.getInstance().getStartUptime()) * 1000L;
        this.sessions.add(sessionEntry);
    }
    
    public final void recordEvent(final String sessionId, final String sessionName, final Map attributes) {
        // Events without an id are dropped; the name and attribute map are stored as given, and
        // the map is read only at collect time.
        if (sessionId == null || sessionId.length() <= 0) {
            return;
        }
        final SessionEntry sessionEntry = new SessionEntry();
        sessionEntry.sessionId = sessionId;
        sessionEntry.sessionName = sessionName;
        sessionEntry.attributes = attributes;
        // The start uptime comes from the agent config here, while recordSession reads it from
        // AgentContext.
        sessionEntry.callTimeUs = (SystemClock.uptimeMillis() - Agent.getImpl().getAgentConfig().getStartUptime()) * 1000L;
        this.events.add(sessionEntry);
    }
    
    public final ArrayList collectSessions() {
        final ArrayList<PBSDKData.Session.Builder> list = new ArrayList<PBSDKData.Session.Builder>();
        // Copying a synchronized list locks it during the copy, so the loops below work on
        // snapshots that later adds do not change.
        final List<SessionEntry> sessions = new ArrayList<SessionEntry>(this.sessions), events = new ArrayList<SessionEntry>(this.events);
        for (final SessionEntry sessionEntry : sessions) {
            final PBSDKData.Session.Builder newBuilder = PBSDKData.Session.newBuilder();
            newBuilder.setSessionId(sessionEntry.sessionId);
            newBuilder.setSessionName(sessionEntry.sessionName);
            newBuilder.setCallTimeUs(sessionEntry.callTimeUs);
            newBuilder.setDeviceStateInfo(DeviceState.getInstance().getDeviceStateInfo());
            list.add(newBuilder);
            if (AgentContext.pekingDebug) {
                this.log.debug("Session { id='" + newBuilder.getSessionId() + "' name='" + newBuilder.getSessionName() + "' time='" + newBuilder.getCallTimeUs() + "' }");
            }
        }
        for (final SessionEntry eventEntry : events) {
            final PBSDKData.Session.Builder eventBuilder = PBSDKData.Session.newBuilder();
            eventBuilder.setSessionId(eventEntry.sessionId);
            eventBuilder.setSessionName(eventEntry.sessionName);
            eventBuilder.setCallTimeUs(eventEntry.callTimeUs);
            final Map attributes = eventEntry.attributes;
            // Every attribute becomes a key in one JSON object: a map of count 3 and flag true
            // gives {"count":3,"flag":"true"}, since a Boolean is turned into its string.
            final JSONObject jsonObject = new JSONObject();
            Object value = null;
            String key = null;
            for (final Map.Entry entry : (Set<Map.Entry>) attributes.entrySet()) {
                // Keys are cast to String, so the attribute map must use String keys.
                key = (String)entry.getKey();
                value = entry.getValue();
                // Values that are neither a String nor a Number are stored as their toString, a
                // null value as "null".
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = String.valueOf(value);
                }
                try {
                    // When put throws, the error is logged and only that key is left out.
                    jsonObject.put(key, value);
                }
                catch (JSONException e) {
                    this.log.error("event param error", e);
                    e.printStackTrace();
                }
            }
            eventBuilder.setKv(jsonObject.toString());
            eventBuilder.setDeviceStateInfo(DeviceState.getInstance().getDeviceStateInfo());
            list.add(eventBuilder);
            if (AgentContext.pekingDebug) {
                this.log.debug("Session { id='" + eventBuilder.getSessionId() + "' name='" + eventBuilder.getSessionName() + "' kv='" + eventBuilder.getKv() + "'" + "time='" + eventBuilder.getCallTimeUs() + "' }");
            }
        }
        // Only what was reported is removed: anything added meanwhile waits for the next collect.
        this.events.removeAll(events);
        this.sessions.removeAll(sessions);
        // A running total of reported sessions and events: 40 stored plus 3 collected stores 43.
        // commit writes synchronously.
        final int count = SessionRecorder.preferences.getInt("welvilio_agent_count", 0);
        SessionRecorder.editor.putInt("welvilio_agent_count", count + list.size());
        SessionRecorder.editor.commit();
        return list;
    }
    
    static {
        SessionRecorder.editor = (SessionRecorder.preferences = ConfigHarvester.getActivityPrefs()).edit();
    }
}
