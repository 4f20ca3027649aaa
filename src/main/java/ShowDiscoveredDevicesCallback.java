/**
 * Registered with native code through WinBleNativeApi.configShowDiscoveredDevicesCallback; run
 * receives the names and addresses of the devices found, index for index.
 */
public interface ShowDiscoveredDevicesCallback {
    void run(String deviceName[], String deviceAddress[]);
}
