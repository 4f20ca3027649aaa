/**
 * Single-method callback taking no arguments, registered with native code through WinBleNativeApi.
 */
public interface DestroyServerCallback {
    void run();
}
