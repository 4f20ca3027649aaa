/**
 * Wraps a native library behind public Java methods, each of which forwards to one matching native
 * method. The library is loaded once, when the class initializes. Most configuration setters first
 * record the value in a public Java field and then pass it to native code, so those fields mirror
 * what was last sent. The create and destroy command setters only forward their value. The four
 * callback setters hand callback objects to native code and also keep them in fields.
 */
public class WinBleNativeApi {
    public String serviceUuid;
    public String characteristicUuid;
    public String referenceData;
    public String fsServiceName;
    public String dataToSend;

    /**
     * Keeping each registered callback in a field keeps that object reachable for as long as this
     * instance is.
     */
    CreateServerCallback createServerCallback;
    DestroyServerCallback destroyServerCallback;
    DataSendCallback dataSendCallback;
    ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback;

    static {
        // Runs once, on first class initialization. System.loadLibrary maps the name to a platform
        // file such as libWinBleNativeApi.dll on Windows, and throws UnsatisfiedLinkError if the
        // library cannot be found.
        System.loadLibrary("libWinBleNativeApi");
    }

    /**
     * Each native declaration must be implemented by the loaded library; calling one that is not
     * linked throws UnsatisfiedLinkError.
     */
    native void setCreateServerCallbackNative(CreateServerCallback arg);
    native void setDestroyServerCallbackNative(DestroyServerCallback arg);
    native void configDataSendCallbackNative(DataSendCallback arg);
    native void configShowDiscoveredDevicesCallbackNative(ShowDiscoveredDevicesCallback arg);
    native void setServiceUuidNative(String uuid);
    native void setCharacterisitcUuidNative(String uuid);
    native void setCreateServerCommandNative(String arg);
    native void setDestroyServerCommandNative(String arg);
    native void setDataToSendNative(String arg);
    native void setServiceNameNative(String arg);
    native void startScannerNative();
    native void startServiceNative();
    native void stopScannerNative();
    native void stopServiceNative();
    native void connectBleClientNative(int index);
    native void disconnectBleClientNative();
    native void sendMessageBleClientNative(String msg);
    native String getHostNameNative();

    public void startScanner() {
        startScannerNative();
    }

    public void stopScanner() {
        stopScannerNative();
    }

    public void startService() {
        startServiceNative();
    }

    public void stopService() {
        stopServiceNative();
    }

    /**
     * The callback is stored in the field before it is registered natively, so the field already
     * holds it when native code can first use it.
     */
    public void setCreateServerCallback(CreateServerCallback arg) {
        createServerCallback = arg;
        setCreateServerCallbackNative(arg);
    }

    public void setDestroyServerCallback(DestroyServerCallback arg) {
        destroyServerCallback = arg;
        setDestroyServerCallbackNative(arg);
    }

    /**
     * Passes the field rather than the argument, which is the same object once the assignment
     * above has run.
     */
    public void configDataSendCallback(DataSendCallback arg) {
        dataSendCallback = arg;
        configDataSendCallbackNative(dataSendCallback);
    }

    public void configShowDiscoveredDevicesCallback(ShowDiscoveredDevicesCallback arg) {
        showDiscoveredDevicesCallback = arg;
        configShowDiscoveredDevicesCallbackNative(showDiscoveredDevicesCallback);
    }

    public void setServiceUuid(String uuid) {
        serviceUuid = uuid;
        setServiceUuidNative(uuid);
    }

    public void setCharacterisitcUuid(String uuid) {
        characteristicUuid = uuid;
        setCharacterisitcUuidNative(uuid);
    }

    public void setDataToSend(String arg) {
        dataToSend = arg;
        setDataToSendNative(arg);
    }

    /**
     * Unlike most setters, the command goes straight to native code and is not recorded in a Java
     * field.
     */
    public void setCreateServerCommand(String arg) {
        setCreateServerCommandNative(arg);
    }

    public void setDestroyServerCommand(String arg) {
        setDestroyServerCommandNative(arg);
    }

    public void setServiceName(String arg) {
        fsServiceName = arg;
        setServiceNameNative(arg);
    }

    /**
     * The index is passed through unchanged; its meaning is defined only by native code.
     */
    public void connectBleClient(int arg) {
        connectBleClientNative(arg);
    }

    public void disconnectBleClient() {
        disconnectBleClientNative();
    }

    public void sendMessageBleClient(String arg) {
        sendMessageBleClientNative(arg);
    }

    /**
     * The value is returned straight from native code, with no Java-side field or caching.
     */
    public String getHostName() {
        return getHostNameNative();
    }
}
