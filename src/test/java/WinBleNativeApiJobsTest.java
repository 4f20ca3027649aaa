/*
 * Runs a BLE service and scanner from one WinBleNativeApi and checks the callbacks they fire. Each
 * callback pushes into a blocking queue: created server names or "destroyed", send results, or
 * discovered name and address lists. The helper next waits up to five seconds for one value and
 * fails on timeout. Setup waits until the scanner reports this service, and teardown stops the
 * scanner before the service.
 */
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

/**
 * A service, scanner and client in one JVM; each test has its own service UUID.
 */
public class WinBleNativeApiJobsTest {
    WinBleNativeApi api = new WinBleNativeApi();
    BlockingQueue<String> created = new LinkedBlockingQueue<>(), found = new LinkedBlockingQueue<>();
    BlockingQueue<Boolean> sent = new LinkedBlockingQueue<>();

    @Before
    public void startServiceAndScanner() throws Exception {
        api.setCreateServerCallback(created::add);
        api.setDestroyServerCallback(() -> created.add("destroyed"));
        api.configDataSendCallback(sent::add);
        api.configShowDiscoveredDevicesCallback((n, a) -> found.add(Arrays.toString(n) + Arrays.toString(a)));
        api.setServiceUuid(UUID.randomUUID().toString());
        api.setCharacterisitcUuid("330fb1d7-afb6-4b00-b5da-3b0feeef9816");
        api.setCreateServerCommand("CREATE_SERVER");
        api.setDestroyServerCommand("DESTROY_SERVER");
        api.setServiceName("fs_service_1234");
        api.setDataToSend("CREATE_SERVER@fs_service_1234");
        api.startService();
        api.startScanner();
        // Expects exactly one device, e.g. [fs_service_1234][0A:1B:2C:3D:4E:5F], with six
        // uppercase hex pairs.
        assertTrue(next(found).matches("\\[fs_service_1234\\]\\[([0-9A-F]{2}:){5}[0-9A-F]{2}\\]"));
    }

    @After
    public void stop() {
        api.stopScanner();
        api.stopService();
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null after five seconds, which assertNotNull turns into a test failure.
        T t = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(t);
        return t;
    }

    @Test
    public void hostName() throws Exception {
        // The hostname file ends with a newline, so it is trimmed before comparing.
        assertEquals(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim(), api.getHostName());
    }

    @Test
    public void connectSendDisconnect() throws Exception {
        api.connectBleClient(0);
        assertTrue(next(sent));
        assertEquals("fs_service_1234", next(created));
        api.sendMessageBleClient("DESTROY_SERVER@");
        assertTrue(next(sent));
        assertEquals("destroyed", next(created));
        api.disconnectBleClient();
        // After disconnecting, the same send must report false.
        api.sendMessageBleClient("DESTROY_SERVER@");
        assertFalse(next(sent));
    }

    @Test
    public void connectOutsideTheListOrToAStoppedServiceReportsFalse() throws Exception {
        // Both int extremes lie far outside the one-entry discovered list.
        for (int index : new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            api.connectBleClient(index);
            assertFalse(next(sent));
        }
        api.connectBleClient(0);
        assertTrue(next(sent));
        api.stopService();
        // Arrays.toString renders the empty name and address arrays reported after the service
        // stops as "[][]".
        assertEquals("[][]", next(found));
        api.sendMessageBleClient("DESTROY_SERVER@");
        assertFalse(next(sent));
    }
}
