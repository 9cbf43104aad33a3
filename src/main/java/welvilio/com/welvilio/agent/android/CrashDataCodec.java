package welvilio.com.welvilio.agent.android;

import android.util.Base64;

/**
 * The text form in which a serialized CrashLog is stored.
 */
public final class CrashDataCodec {

    private CrashDataCodec() {
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line; decode must use the same flag.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
