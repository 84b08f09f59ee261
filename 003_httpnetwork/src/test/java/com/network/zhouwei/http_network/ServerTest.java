/*
 * Checks the 003 Server against a fresh local IndexServer per test. One user is registered before
 * each test, so it holds uid 1 and owns the moments posted later. The tests cover refused
 * registrations with their reason, login by name, email or phone, lookups in both directions, a
 * lossy avatar round trip, moment listing with look counts, one approval per user, and replies.
 * Many values carry '&', '+', '#', spaces, an apostrophe or non-ASCII text to exercise encoding.
 * offline() gives a Server whose calls report failure.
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
import java.util.List;

import stubs.IndexServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static final String NAME = "王 五";
    private static final String EMAIL = "wang@example.com";
    private static final String PHONE = "13800000000";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Server server = new Server();

    @Before
    public void registerOnStandIn() throws Exception {
        IndexServer standIn = new IndexServer(0, data.getRoot());
        standIn.start();
        server.setServer("127.0.0.1:" + standIn.getPort());
        // As the first user in an empty database, this one gets uid 1, which later tests pass to
        // thumbUp and expect back from the uid lookups.
        assertTrue(server.regist(NAME, "pw", EMAIL, PHONE));
    }

    @Test
    public void registRefusesTakenNamesWithReason() {
        assertFalse(server.regist(NAME, "pw", "other@example.com", "1"));
        assertEquals("username already taken", server.getLastRegistError());
        // Name and email are free here and only the phone is taken, so the reason names the phone.
        assertFalse(server.regist("other", "pw", "other@example.com", PHONE));
        assertEquals("phone already taken", server.getLastRegistError());
    }

    @Test
    public void logsInByUsernameEmailOrPhone() {
        assertTrue(server.login(NAME, "pw"));
        assertTrue(server.login(EMAIL, "pw"));
        assertTrue(server.login(PHONE, "pw"));
        assertFalse(server.login(NAME, "wrong"));
        assertEquals("wrong password", server.getLastLoginError());
        assertFalse(server.login("nobody", "pw"));
        assertEquals("no such user", server.getLastLoginError());
        // Left unencoded, '+' would read as a space and '#' would end the URL, so this login
        // checks that both survive.
        assertTrue(server.regist("tom&jerry", "a+b #1", "t+j@example.com", "+86 5"));
        assertTrue(server.login("t+j@example.com", "a+b #1"));
    }

    @Test
    public void looksUpUsersByAnyOfTheirNames() throws IOException {
        assertEquals(NAME, server.getUserNameByUid(PHONE));
        assertEquals(EMAIL, server.getEmailByUid(NAME));
        assertEquals(PHONE, server.getPhone(EMAIL));
        assertTrue(server.regist("o'neil", "pw", "o@example.com", "2"));
        assertEquals("o'neil", server.getUserNameByUid("o'neil"));
        assertEquals("1", server.getUidByUserName(NAME));
        assertEquals("1", server.getUidByEmail(EMAIL));
        assertEquals("2", server.getUidByPhone("2"));
        // An unknown user gives an empty string, while a server that cannot be reached gives null,
        // as at the end of this test.
        assertEquals("", server.getUidByUserName("nobody"));
        assertTrue(server.regist("tom&jerry", "pw", "t+j@example.com", "+86 5"));
        assertEquals("t+j@example.com", server.getEmailByUid("tom&jerry"));
        assertEquals("3", server.getUidByPhone("+86 5"));
        server.setServer(offline().getServer());
        assertNull(server.getEmailByUid(NAME));
    }

    @Test
    public void avatarGoesUpAndComesBackAsJpeg() throws IOException {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(solid(8, 6, Color.RED));
        assertFalse(server.imageFileUpload(view, NAME));
        Bitmap avatar = server.imageFileDownload(NAME);
        assertEquals(8, avatar.getWidth());
        assertEquals(6, avatar.getHeight());
        // JPEG is lossy, so the red centre pixel is checked within a tolerance rather than for
        // exact equality.
        assertTrue(Color.red(avatar.getPixel(4, 3)) > 240 && Color.green(avatar.getPixel(4, 3)) < 16);
        assertNull(server.imageFileDownload("nobody"));
        assertTrue(offline().imageFileUpload(view, NAME));
    }

    @Test
    public void listsMomentsNewestFirstWithAllTheirFields() {
        server.commnetResourcesUpload(NAME, "海边 sunset & sea", new Bitmap[]{solid(3, 2, Color.BLUE), solid(5, 4, Color.GREEN)}, "青岛", "travel");
        // The overload without location and tag leaves both as empty strings, as the asserts below
        // check.
        server.commnetResourcesUpload(NAME, "plain", new Bitmap[0]);
        List<Comment> comments = server.getComments(0, 10);
        assertEquals(2, comments.size());
        Comment plain = comments.get(0);
        assertEquals("plain", plain.getContext());
        assertEquals("", plain.getImages_url());
        assertEquals("", plain.getLocation());
        assertEquals("", plain.getTag());
        Comment withImages = comments.get(1);
        assertEquals("1", withImages.getCommentId());
        assertEquals(NAME, withImages.getUsername());
        assertEquals("海边 sunset & sea", withImages.getContext());
        assertEquals("青岛", withImages.getLocation());
        assertEquals("travel", withImages.getTag());
        // A moment's first listing reports 0 looks; the count goes up by one with each listing
        // after it.
        assertEquals("0", withImages.getLookThroughNum());
        assertEquals("", withImages.getApprover());
        assertEquals("0", withImages.getApproverCouner());
        assertEquals("[]", withImages.getDiscuss());
        // Image names are joined by newlines in posting order, each ending in .jpg. With that
        // suffix removed they are names imageFileDownload accepts, and the second one is the
        // 5-pixel-wide image.
        String[] images = withImages.getImages_url().split("\n");
        assertEquals(2, images.length);
        assertEquals(5, server.imageFileDownload(images[1].replace(".jpg", "")).getWidth());

        List<Comment> again = server.getComments(1, 2);
        // The list keeps the two entries from the earlier call and adds the one moment at index 1
        // of the newest-first order. That is moment 1, now seen once.
        assertEquals(3, again.size());
        assertEquals("1", again.get(2).getCommentId());
        assertEquals("1", again.get(2).getLookThroughNum());
    }

    @Test
    public void thumbsUpOncePerUserAndReplies() throws IOException {
        server.commnetResourcesUpload(NAME, "moment", new Bitmap[0]);
        assertTrue(server.regist("bob", "pw", "bob@example.com", "3"));
        int bob = Integer.parseInt(server.getUidByUserName("bob"));
        // thumbUp returns false when it goes through. The repeat by uid 1 is accepted too but
        // counts only once, which gives two approvers.
        assertFalse(server.thumbUp(1, 1));
        assertFalse(server.thumbUp(bob, 1));
        assertFalse(server.thumbUp(1, 1));
        // Moment 99 does not exist, so the call reports failure with true; discuss below behaves
        // the same way.
        assertTrue(server.thumbUp(1, 99));
        assertFalse(server.discuss(1, "bob", "好 看 & more #1"));
        assertTrue(server.discuss(99, "bob", "lost"));
        Comment moment = server.getComments(0, 1).get(0);
        // Approver names come comma-joined, in the order their approvals were made.
        assertEquals(NAME + ",bob", moment.getApprover());
        assertEquals("2", moment.getApproverCouner());
        assertTrue(moment.getDiscuss().contains("好 看 & more #1"));
        assertTrue(offline().thumbUp(1, 1));
        assertTrue(offline().discuss(1, "bob", "offline"));
    }

    // A Server pointed where nothing listens, as when the network is down.
    private static Server offline() throws IOException {
        Server offline = new Server();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            offline.setServer("127.0.0.1:" + socket.getLocalPort());
        }
        return offline;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
