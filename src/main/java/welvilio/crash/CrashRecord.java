package welvilio.crash;

/**
 * One stored crash: its key in the storage and the CrashLog in its stored text form.
 */
public final class CrashRecord {

    /**
     * A random UUID when made by CrashCollector. It is also the preferences key in CrashStorage.
     */
    private final String id;

    private final String data;

    public CrashRecord(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public final String getId() {
        return id;
    }

    public final String getData() {
        return data;
    }
}
