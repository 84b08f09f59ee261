/*
 * Checks the 002 Server against a local IndexServer under Robolectric, which gives the Android
 * Bitmap and ImageView classes a working form on the JVM. Before each test, the server gets a
 * fresh temporary folder and a free port, and the shared Server is pointed at it. One test
 * round-trips a solid avatar under a name with a space and non-ASCII letters. The other registers
 * a user with a raw GET, then chains lookups from phone to name to email and back.
 */
package com.network.zhouwei.http_network;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import stubs.IndexServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Server server = new Server();
    private String address;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one it chose.
        IndexServer standIn = new IndexServer(0, data.getRoot());
        standIn.start();
        address = "127.0.0.1:" + standIn.getPort();
        server.setServer(address);
    }

    @Test
    public void avatarWithNonAsciiNameGoesUpAndComesBackAsPng() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(bitmap);
        // The tests expect imageFileUpload to return false when the upload went through and true
        // when nothing answers, as at the end of this test.
        assertFalse(server.imageFileUpload(view, "张 三"));
        Bitmap avatar = server.imageFileDownload("张 三");
        assertEquals(7, avatar.getWidth());
        assertEquals(5, avatar.getHeight());
        // An exact colour at the centre pixel holds only because the round trip is lossless; the
        // 003 JPEG test needs a tolerance instead.
        assertEquals(Color.BLUE, avatar.getPixel(3, 2));
        assertNull(server.imageFileDownload("nobody"));
        assertTrue(offline().imageFileUpload(view, "张 三"));
    }

    @Test
    public void looksUpUsersByAnyOfTheirNames() throws Exception {
        // 002 has no registration of its own: the user is registered on the server directly.
        new URL("http://" + address + "/index.aspx?type=regist&username=li%26co&password=pw&email=li@example.com&phone=%2B86+139").openStream().close();
        assertEquals("li&co", server.getUserNameByUid("+86 139"));
        assertEquals("li@example.com", server.getEmailByUid("li&co"));
        assertEquals("+86 139", server.getPhone("li@example.com"));
        server.setServer(offline().getServer());
        assertNull(server.getPhone("li@example.com"));
    }

    // A Server pointed where nothing listens, as when the network is down.
    private static Server offline() throws IOException {
        Server offline = new Server();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket closes on leaving the try, so the port was free a moment ago and now
            // refuses connections.
            offline.setServer("127.0.0.1:" + socket.getLocalPort());
        }
        return offline;
    }
}
