/**
 * Example service for the manual run WinBleNativeApiTest, printing each callback, until Enter.
 */
public class ServiceExample {

    /**
     * Every setting and callback is given to the API before startService, and stopService runs
     * only after a key is read.
     */
    public static void main(String[] args) throws Exception {
        WinBleNativeApi winBleNativeApi = new WinBleNativeApi();
        winBleNativeApi.setCreateServerCallback(name -> System.out.println("createServerCallback, name = " + name));
        winBleNativeApi.setDestroyServerCallback(() -> System.out.println("destroyServerCallback"));
        winBleNativeApi.setServiceUuid("5116c812-ad72-449f-a503-f8662bc21cde");
        winBleNativeApi.setCharacterisitcUuid("330fb1d7-afb6-4b00-b5da-3b0feeef9816");
        winBleNativeApi.setCreateServerCommand("CREATE_SERVER");
        winBleNativeApi.setDestroyServerCommand("DESTROY_SERVER");
        winBleNativeApi.startService();
        System.out.println("Service started");
        // System.in.read blocks until the console sends a byte, usually when Enter is pressed, so
        // the service stays up and its callbacks keep printing until then.
        System.in.read();
        winBleNativeApi.stopService();
    }
}
