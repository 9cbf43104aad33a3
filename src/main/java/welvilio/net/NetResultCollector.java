package welvilio.net;

import com.welvilio.sdk.proto.PBSDKData;

import java.util.ArrayList;

/**
 * Collects the results of the app's traced network requests until the next upload takes them.
 */
public final class NetResultCollector {

    private static final NetResultCollector instance = new NetResultCollector();

    private ArrayList<PBSDKData.NetResult.Builder> netResults = new ArrayList<PBSDKData.NetResult.Builder>();

    private NetResultCollector() {
    }

    public static NetResultCollector getInstance() {
        return instance;
    }

    /**
     * The builder itself is kept, so changes made to it before collection show in the upload.
     */
    public final synchronized void addNetResult(PBSDKData.NetResult.Builder netResult) {
        netResults.add(netResult);
    }

    /**
     * Hands over the collected results and starts a new collection.
     */
    public final synchronized ArrayList<PBSDKData.NetResult.Builder> collectNetResults() {
        // The list is swapped out, not cleared: the caller owns the returned list, and later adds
        // go to the new one.
        ArrayList<PBSDKData.NetResult.Builder> results = netResults;
        netResults = new ArrayList<PBSDKData.NetResult.Builder>();
        return results;
    }
}
