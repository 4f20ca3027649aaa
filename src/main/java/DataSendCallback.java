/**
 * Registered with native code through WinBleNativeApi.configDataSendCallback; run receives whether
 * the data was sent.
 */
public interface DataSendCallback {
    void run(boolean arg);
}
