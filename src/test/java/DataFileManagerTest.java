/*
 * Checks DataFileManager's downloads from a local BillingServer that serves a temporary folder.
 * The tests cover how often updateLocalCache fetches the channel, escrow and blacklist files, how
 * updateChargesPayments sends the saved timestamp as since and keeps the file on a 304, that a
 * download cut off midway leaves the old file and timestamp, and that openFile falls back to
 * bundled assets when nothing has been downloaded. Each served file holds a one-element JSON array
 * with its name and "v1".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import billing.BillingServer;
import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.DataFileManager;
import me.gall.totalpay.android.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class DataFileManagerTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final DataFileManager files = DataFileManager.getInstance(Pay.app());
    private BillingServer server;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"channel.conf", "escrow.conf", "blacklist.conf", "totalpay.conf"})
            serve(name, "[\"" + name + " v1\"]");
        // The server listens on the host BillingManager reports, so the manager's own URLs reach
        // it.
        server = BillingServer.start(BillingManager.getBillingHost(Pay.app()), served.getRoot());
    }

    @After
    public void tearDown() {
        Pay.awaitTasks();
        server.stop();
    }

    /** A served file, last modified a minute ago. */
    private void serve(String name, String content) throws Exception {
        File file = new File(served.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The file is back-dated by a minute, so a file rewritten later is still older than a
        // timestamp saved moments before; the 304 test relies on this.
        file.setLastModified(System.currentTimeMillis() - 60000);
    }

    private String open(String name) throws Exception {
        return SdkUtils.consumeStream(files.openFile(name));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        for (BillingServer.Request request : server.getRequests())
            paths.add(request.path);
        return paths;
    }

    @Test
    public void updateLocalCacheFetchesAtMostThreeTimesADayUnlessForced() throws Exception {
        // Four unforced calls make 9 requests: the three files fetched three times, with the
        // fourth call skipped by the daily limit.
        for (int i = 0; i < 4; i++) {
            files.updateLocalCache("1001", false);
            Pay.awaitTasks();
        }
        assertEquals(9, server.getRequests().size());
        assertTrue(paths().containsAll(List.of("/channel/1001", "/escrow/1001", "/blacklist")));
        assertEquals("[\"escrow.conf v1\"]", open("escrow.conf"));

        // Forcing bypasses the limit and adds three more requests, for 12.
        files.updateLocalCache("1001", true);
        Pay.awaitTasks();
        assertEquals(12, server.getRequests().size());
    }

    @Test
    public void updateChargesPaymentsSavesTotalpayConfAndA304ChangesNothing() throws Exception {
        files.updateChargesPayments("1001");
        Pay.awaitTasks();
        assertEquals("/payments/1001/@all", server.getRequests().get(0).path);
        assertEquals("[\"totalpay.conf v1\"]", open("totalpay.conf"));
        long saved = files.getFileUpdateTimestamp("totalpay.conf");

        serve("totalpay.conf", "[\"totalpay.conf v2\"]");
        files.updateChargesPayments("1001");
        Pay.awaitTasks();
        // The second request carries the first download's timestamp as since. v2's back-dated time
        // is older than that, so the server answers 304, and v1 stays with its timestamp
        // unchanged.
        assertTrue(server.getRequests().get(1).query.contains("since=" + saved));
        assertEquals("[\"totalpay.conf v1\"]", open("totalpay.conf"));
        assertEquals(saved, files.getFileUpdateTimestamp("totalpay.conf"));
    }

    @Test
    public void aBrokenDownloadKeepsTheFileItWouldReplace() throws Exception {
        files.updateChargesPayments("1001");
        Pay.awaitTasks();
        long saved = files.getFileUpdateTimestamp("totalpay.conf");
        // Port 0 picks a free port and the backlog is 1; the thread answers a single connection
        // with a truncated chunk.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = broken.accept()) {
                    // The request is read first, so the client has finished sending before the
                    // reply arrives.
                    s.getInputStream().read(new byte[4096]);
                    // a chunk of 100 bytes of which 6 arrive before the connection drops
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n[\"half".getBytes());
                } catch (Exception e) {
                }
            }).start();
            // The forced update from the broken server must fail without touching totalpay.conf.
            files.updateFile("http://127.0.0.1:" + broken.getLocalPort() + "/payments", "totalpay.conf", true);
        }
        assertEquals("[\"totalpay.conf v1\"]", open("totalpay.conf"));
        assertEquals(saved, files.getFileUpdateTimestamp("totalpay.conf"));
    }

    @Test
    public void openFileFallsBackToAssets() throws Exception {
        // No update ran in this test, so totalpay.conf comes from the bundled assets, which hold
        // the marker string, while escrow.conf gives null because no copy of it exists there.
        assertTrue(open("totalpay.conf").contains("FAKE-SMS-APPID"));
        assertNull(files.openFile("escrow.conf"));
    }
}
