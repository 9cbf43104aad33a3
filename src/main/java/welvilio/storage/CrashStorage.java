package welvilio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import welvilio.crash.CrashRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps crash records in the app's private storage, across process starts, until they are sent.
 */
public final class CrashStorage {

    private final SharedPreferences store;

    public CrashStorage(Context context) {
        // A file of its own: getAll treats every key in it as a crash record.
        store = context.getSharedPreferences("welvilio_crash", Context.MODE_PRIVATE);
    }

    /**
     * Written at once, since the process may end right after a crash.
     */
    public final void store(CrashRecord record) {
        store.edit().putString(record.getId(), record.getData()).commit();
    }

    public final List<CrashRecord> getAll() {
        List<CrashRecord> records = new ArrayList<CrashRecord>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // String.valueOf turns a non-string value into text instead of failing. This class
            // stores only strings.
            records.add(new CrashRecord(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return records;
    }

    public final void delete(CrashRecord record) {
        // Removed by id alone, so a record read earlier can be deleted after more have been
        // stored.
        store.edit().remove(record.getId()).commit();
    }
}
