/**
 * Single-method callback taking one string, registered with native code through WinBleNativeApi.
 */
public interface CreateServerCallback {
    void run(String arg);
}
