/**
 * Drives the native wrapper end to end from main. It registers four callbacks that print, or
 * ignore, what native code reports, then configures UUIDs, commands, a service name and outgoing
 * data. It then scans, connects, sends a message, disconnects and stops scanning. Each step is
 * separated by a ten-second sleep, which gives the native side time between calls.
 */
public class WinBleNativeApiTest {

    public static void main(String[] args) {
        CreateServerCallback createServerCallback = new CreateServerCallback() {
            @Override
            public void run(String arg) {
                // Prints whatever string native code passes when it fires this callback.
                System.out.println("createServerCallback, test callback, name = " + arg);
            }
        };

        DestroyServerCallback destroyServerCallback = new DestroyServerCallback() {
            @Override
            public void run() {
                System.out.println("destroyServerCallback, test callback");
            }
        };

        DataSendCallback dataSendCallback = new DataSendCallback() {
            @Override
            public void run(boolean arg) {
                // The ternary yields " true" or "false", both five characters, so a true flag
                // prints as "flag =  true".
                System.out.println("dataSendCallback, test callback, , flag = " + (arg ? " true" : "false"));
            }
        };

        ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback = new ShowDiscoveredDevicesCallback() {
            @Override
            public void run(String deviceName[], String deviceAddress[]) {

            }
        };

        WinBleNativeApi winBleNativeApi = new WinBleNativeApi();

        winBleNativeApi.setCreateServerCallback(createServerCallback);
        winBleNativeApi.setDestroyServerCallback(destroyServerCallback);
        winBleNativeApi.configDataSendCallback(dataSendCallback);
        winBleNativeApi.configShowDiscoveredDevicesCallback(showDiscoveredDevicesCallback);
        // Both UUIDs are set before the scanner starts, and each is stored in a field and sent to
        // native code.
        winBleNativeApi.setServiceUuid("5116c812-ad72-449f-a503-f8662bc21cde");
        winBleNativeApi.setCharacterisitcUuid("330fb1d7-afb6-4b00-b5da-3b0feeef9816");
        winBleNativeApi.setCreateServerCommand("CREATE_SERVER");
        winBleNativeApi.setDestroyServerCommand("DESTROY_SERVER");

        winBleNativeApi.setServiceName("fs_service_1234");
        // The payload joins the create command and the service name with '@'.
        winBleNativeApi.setDataToSend("CREATE_SERVER@fs_service_1234");
        System.out.println("Test hostname = " + winBleNativeApi.getHostName());
        winBleNativeApi.startScanner();

        System.out.println("Start sleep");
        try {
            // If the sleep is interrupted, the exception is swallowed and the test simply moves on
            // to the next step early.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }

        // Index 0 is sent only after the scan has run for the sleep period.
        winBleNativeApi.connectBleClient(0);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }

        // The destroy command is followed by '@' with nothing after it, whereas the create payload
        // carries the service name.
        winBleNativeApi.sendMessageBleClient("DESTROY_SERVER@");

        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        winBleNativeApi.disconnectBleClient();

        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }

        System.out.println("stopScanner");

        // The scanner is stopped last, after disconnecting; startService was never called, so
        // stopService is not needed.
        winBleNativeApi.stopScanner();
        System.out.println("Test finish");
    }
}
