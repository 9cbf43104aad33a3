/*
 * Keeps a list of finished activities and turns it into ActionActivityResult batches that pair
 * each reported activity with the one before it. recordActivity copies an activity's id, name and
 * times into an entry and appends it to the synchronized shared list. buildResults builds results
 * from a snapshot of that list. It then removes every entry except the newest, which it marks
 * uploaded and keeps so it can be the previous activity of the next batch. A later call with no
 * new entries returns an empty list because the newest entry is already marked.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.os.SystemClock;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionActivityTracker {

    private static final Logger logger = LoggerFactory.getLogger();

    private static ActionActivityTracker instance = null;
    /**
     * Entry being filled; recordActivity sets it back to null once the entry is appended.
     */
    private ActionActivityEntry currentEntry;
    /**
     * Recorded entries, oldest first; adds, removals and copies go through helpers that lock on
     * the list itself.
     */
    private List activityEntries = Collections.synchronizedList(new ArrayList());
    private ArrayList pendingEntries = new ArrayList();

    private ActionActivityTracker() {

    }

    public static ActionActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActionActivityTracker();
        }
        return instance;
    }

    public static void release(){
    }

    public static void initialize() {
    }

    public final void recordActivity(PBSDKData.ActivityResult.Builder builder) {
        ActionActivityEntry entry = new ActionActivityEntry();

        if(currentEntry == null){
            currentEntry = entry;
        }

        final PBSDKData.ActivityInfo.Builder activityInfo = builder.getActivityBuilder();
        currentEntry.startTimeUs = activityInfo.getStartTimeUs();
        currentEntry.activityName = activityInfo.getActivityName();
        currentEntry.activityId = activityInfo.getActivityId()+"";
        currentEntry.uploaded = false;
        currentEntry.endTimeUs = activityInfo.getEndTimeUs();
        addEntry(activityEntries, currentEntry);
        currentEntry = null;
    }

    public final ArrayList buildResults(boolean isQuit) {

        int length = 0;
        ArrayList results = new ArrayList();

        // Works on a copy so that appends made meanwhile by recordActivity don't shift the indices
        // used below.
        List entries = copyList(this.activityEntries) ;
        // On quit with nothing recorded, the open entry is closed. Its end time is uptime elapsed
        // since the agent's start uptime, times 1000, e.g. (5000 - 2000) * 1000 = 3,000,000. It is
        // appended to the shared list, not the snapshot, so this call still returns an empty list
        // and a later call reports it.
        if(entries.size() == 0 && isQuit && currentEntry != null){
            currentEntry.endTimeUs = (SystemClock.uptimeMillis() - AgentContext.getInstance().getStartUptime()) * 1000L;
            addEntry(activityEntries, currentEntry);
            currentEntry = null;
        }

        length = entries.size();
        // Returns an empty list when the snapshot is empty or its newest entry was already sent.
        if(length > 0 && !((ActionActivityEntry)entries.get(length-1)).uploaded){
            // Steps by 2 because each pass uses entry i as the current activity and entry i-1 as
            // its previous one. With more than one entry the pass for i = 0 is left out: entry 0
            // is then reported below, as a previous one or with a result of its own.
            for (int i=length-1; i>= (length > 1 ? 1 : 0); i -=2){
                // Traced: for 3 entries, i = 2 pairs entry 2 with previous 1 and adds a separate
                // result for entry 0; for 4 entries, i = 3 pairs 3 with 2, then i = 1 pairs 1 with
                // 0; for 1 entry, i = 0 gets no previous.
                final PBSDKData.ActionActivityResult.Builder activityResult = PBSDKData.ActionActivityResult.newBuilder();
                // An entry whose end time is 0 gives a result with no action activity of its own.
                if (buildActionActivity((ActionActivityEntry) entries.get(i)).getEndTimeUs() != 0) {
                    activityResult.setActionActivity(buildActionActivity((ActionActivityEntry) entries.get(i)));
                }
                if(AgentContext.pekingDebug) {
                    logger.debug("ActionActivityResult { name=\'" + ((ActionActivityEntry) (entries.get(i))).activityName + "\' id=\'" + ((ActionActivityEntry) (entries.get(i))).activityId
                            + "\' start=\'" + ((ActionActivityEntry) (entries.get(i))).startTimeUs + "\' end=\'" + ((ActionActivityEntry) (entries.get(i))).endTimeUs + "\' }");
                }

                int j = i -1;
                if(j > 1) {
                    activityResult.setPreviousActionActivity(buildActionActivity((ActionActivityEntry)entries.get(j)));
                    if(AgentContext.pekingDebug) {
                        logger.debug("ActionActivityResult { name=\'" + ((ActionActivityEntry) (entries.get(j))).activityName + "\' id=\'" + ((ActionActivityEntry) (entries.get(j))).activityId
                                + "\' start=\'" + ((ActionActivityEntry) (entries.get(j))).startTimeUs + "\' end=\'" + ((ActionActivityEntry) (entries.get(j))).endTimeUs + "\' }");
                    }
                }else if(j <= 1 && j >= 0){
                    // For j of 0 or 1 the previous entry is read from the shared list at index j,
                    // not from the snapshot.
                    activityResult.setPreviousActionActivity(buildActionActivity((ActionActivityEntry)this.activityEntries.get(j)));
                    if(AgentContext.pekingDebug) {
                        logger.debug("ActionActivityResult { name=\'" + ((ActionActivityEntry) (entries.get(j))).activityName + "\' id=\'" + ((ActionActivityEntry) (entries.get(j))).activityId
                                + "\' start=\'" + ((ActionActivityEntry) (entries.get(j))).startTimeUs + "\' end=\'" + ((ActionActivityEntry) (entries.get(j))).endTimeUs + "\' }");
                    }
                    // When j was 1, decrementing makes it 0. Entry 0 then gets a result of its own,
                    // so the oldest entry is still reported even though the loop stops before it.
                    j--;
                    if(j == 0){
                        final PBSDKData.ActionActivityResult.Builder oldestResult = PBSDKData.ActionActivityResult.newBuilder();
                        final ActionActivityEntry actionActivityEntry= (ActionActivityEntry)this.activityEntries.get(j);
                        if(actionActivityEntry.endTimeUs != 0L) {
                            oldestResult.setActionActivity(buildActionActivity((ActionActivityEntry)this.activityEntries.get(j)));
                        }
                        oldestResult.setDeviceStateInfo(DeviceState.getInstance().getDeviceStateInfo());
                        oldestResult.setIsQuit(isQuit);

                        if(AgentContext.pekingDebug) {
                            logger.debug("ActionActivityResult { name=\'" + ((ActionActivityEntry) (entries.get(j))).activityName + "\' id=\'" + ((ActionActivityEntry) (entries.get(j))).activityId
                                    + "\' start=\'" + ((ActionActivityEntry) (entries.get(j))).startTimeUs + "\' end=\'" + ((ActionActivityEntry) (entries.get(j))).endTimeUs + "\' }");
                        }

                        // Added before the result for entry i, so entry 0 comes ahead of the pair
                        // it precedes.
                        results.add(oldestResult);
                    }
                }
                activityResult.setDeviceStateInfo(DeviceState.getInstance().getDeviceStateInfo());
                activityResult.setIsQuit(isQuit);
                results.add(activityResult);
            }
        }else{
            return results;
        }


        // Every entry but the newest is queued for removal. removeAll matches by equals, which
        // ActionActivityEntry does not override, so only these same objects are removed and
        // entries appended since the copy stay.
        for(int i = 0; i < entries.size()-1; i++){
            pendingEntries.add(entries.get(i));
        }

        removeEntries(activityEntries, pendingEntries);
        pendingEntries.clear();

        ((ActionActivityEntry)entries.get(entries.size()-1)).uploaded = true;


        return results;
    }

    /**
     * addAll iterates the source, and a Collections.synchronizedList must be locked on itself
     * while iterated, so the copy is taken under that lock.
     */
    private static List copyList(List list) {
        ArrayList arraylist = new ArrayList();

        synchronized (list) {
            arraylist.addAll(list);
        }

        return arraylist;
    }

    private static void addEntry(List list, ActionActivityEntry entry) {

        synchronized (list) {
            list.add(entry);
        }
    }

    private static void removeEntries(List list, ArrayList entries) {

        synchronized (list) {
            list.removeAll(entries);
        }
    }

    /**
     * Copies id, name and both times into a new builder; the uploaded flag is not carried over.
     */
    private static PBSDKData.ActionActivity.Builder buildActionActivity(final ActionActivityEntry entry) {
        final PBSDKData.ActionActivity.Builder activity = PBSDKData.ActionActivity.newBuilder();
        activity.setActivityId(entry.activityId);
        activity.setActivityName(entry.activityName);
        activity.setStartTimeUs(entry.startTimeUs);
        activity.setEndTimeUs(entry.endTimeUs);
        return activity;
    }



}
