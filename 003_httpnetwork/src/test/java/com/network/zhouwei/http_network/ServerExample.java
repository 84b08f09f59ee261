/*
 * Drives the 003 Server through one full pass and prints the outcomes instead of asserting them.
 * It registers and logs in, sends an avatar up and back down, and posts a moment with two images,
 * a location and a tag. It then adds a thumb-up and a reply and reads them back in a second
 * listing. Each run uses a new user name, so repeated runs against the same server do not collide.
 */
package com.network.zhouwei.http_network;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a caller of this library writes, with Robolectric as the device. Not part of the test run:
 * the README gives the command that runs it against a started server, named by -Dserver=HOST:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExample {
    @Test
    public void run() {
        Server server = new Server();
        server.setServer(System.getProperty("server"));
        String name = "user " + System.currentTimeMillis();
        boolean registered = server.regist(name, "secret", name.replace(' ', '.') + "@example.com", name.substring(5));
        System.out.println("register " + name + ": " + registered + " (" + server.getLastRegistError() + ")");
        System.out.println("log in: " + server.login(name, "secret") + " (" + server.getLastLoginError() + ")");

        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(picture);
        // This is printed as "failed" because the tests expect imageFileUpload to return true on
        // failure.
        System.out.println("avatar upload failed: " + server.imageFileUpload(view, name));
        Bitmap avatar = server.imageFileDownload(name);
        System.out.println("avatar downloaded: " + avatar.getWidth() + "x" + avatar.getHeight());

        server.commnetResourcesUpload(name, "hello 你好", new Bitmap[]{picture, picture}, "Qingdao", "travel");
        // Moments are listed newest first, so if nothing else was posted in between, index 0 is
        // the moment just posted.
        Comment moment = server.getComments(0, 1).get(0);
        System.out.println("newest moment " + moment.getCommentId() + " by " + moment.getUsername() + ": " + moment.getContext()
                + ", images " + moment.getImages_url().replace('\n', ' ') + ", at " + moment.getLocation() + ", tag " + moment.getTag());

        int uid = Integer.parseInt(server.getUidByUserName(name));
        int id = Integer.parseInt(moment.getCommentId());
        System.out.println("thumb up failed: " + server.thumbUp(uid, id));
        System.out.println("reply failed: " + server.discuss(id, name, "nice"));
        // The tests expect getComments to keep the entries from earlier calls on the same Server
        // and add the new page after them. So index 1 here is this fresh listing of the same
        // moment.
        moment = server.getComments(0, 1).get(1);
        System.out.println("approvers " + moment.getApprover() + " (" + moment.getApproverCouner() + "), looked at "
                + moment.getLookThroughNum() + " times, replies " + moment.getDiscuss());
    }
}
