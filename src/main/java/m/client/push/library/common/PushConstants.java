package m.client.push.library.common;

/**
 * Values that res/Manifest.xml may override while it is parsed.
 */
public class PushConstants {
    /**
     * Not final, so the manifest parse can replace it; every later reader in the process sees the
     * new value.
     */
    public static String GCM_SENDER_ID = "";

    // Reconnect waits in milliseconds for the first, second and later retries.
    public static int RETRY_INTERVAL_CNT1 = 5000;
    public static int RETRY_INTERVAL_CNT2 = 10000;
    public static int RETRY_INTERVAL_CNT3 = 30000;

    // Waits in milliseconds before asking the receiver server again for the UPNS address.
    public static int REALLOCATE_INTERVAL_CNT1 = 5000;
    public static int REALLOCATE_INTERVAL_CNT2 = 10000;
    public static int REALLOCATE_INTERVAL_CNT3 = 30000;

    // Attempts of a service and user registration: a number, or "auto" for no limit.
    public static String MAX_ATTEMPTS = "2";
}
