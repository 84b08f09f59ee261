/*
 * Wraps an HTTP API at index.aspx on a configurable host behind blocking methods: registration,
 * login, user lookups, avatar upload and download, posting comments with images, likes, replies
 * and paged comment lists. Each public method copies its arguments into fields, starts one of the
 * worker thread fields, spins until that thread ends, then returns a result field the worker
 * filled. Workers and callers share fields such as isError, resultSet and commentList, so each
 * call overwrites what the previous call left there. Posting a comment takes two requests in
 * order: the images go up first, and the server's reply supplies the file names the comment post
 * then carries.
 */
package com.network.zhouwei.http_network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    private String server = "203.0.113.10";
    private ImageView view = null;
    private String username = null;
    private String columns = null;
    private String condition = null;
    private String table = null;
    private String resultSet = null;
    /**
     * Filled by the avatar download worker; it stays null when the request fails or the bytes do
     * not decode to an image.
     */
    private Bitmap out_bitmap = null;
    /**
     * multiFileCounter, multiFiles and multiFileNames are the inputs and output of the multi-image
     * upload. The counter decides how many bitmaps are sent, and the names array is replaced by
     * the server's reply.
     */
    private int multiFileCounter = 0;
    private Bitmap[] multiFiles;
    private String[] multiFileNames;
    private String commitCommentUsername;
    private String commitCommentContext;
    private String commitCommentImagesUrl;
    private String commitCommentLocation;
    private String commitCommentTag;
    private int start;
    private int end;
    /**
     * Shared status flag, set false on HTTP 200 and true on any other status. Some workers leave
     * it as it was when an exception is thrown, so its value can come from an earlier call.
     */
    private boolean isError = false;
    /**
     * Built once and only appended to by the comment-list worker, so pages fetched in earlier
     * calls stay in it.
     */
    private List<Comment> commentList = new ArrayList<Comment>();
    private int thumbUpUid = 0;
    private int thumbUpCommentid = 0;

    /**
     * Returns true only when the response body is exactly "regist success". On a non-200 status or
     * an exception regist_result stays null, which gives false, and getLastRegistError then
     * returns null.
     */
    public boolean regist(String username, String password, String email, String phone) {
        regist_username = username;
        regist_password = password;
        regist_email = email;
        regist_phone = phone;
        Thread thread = new Thread(thread_regist);
        thread.start();
        // Busy-waits on the calling thread until the request finishes, which blocks the caller for
        // the whole network round trip.
        while (thread.isAlive()) {
        }
        if ("regist success".equals(regist_result))
            return true;
        else
            return false;
    }

    public String getLastRegistError() {
        return regist_result;
    }

    /**
     * Resolves uid in two requests. First a query turns a username, email or phone into the stored
     * username, then the login request runs with that name.
     */
    public boolean login(String uid, String pwd) {
        // If the lookup finds no match or fails, the lookup result (possibly null or empty) is
        // sent as the username, and encode turns null into the text "null".
        String username = getUserNameByUid(uid);
        login_uid = username;
        login_password = pwd;
        Thread thread = new Thread(thread_login);
        thread.start();
        while (thread.isAlive()) {
        }
        // Only a body of exactly "login success" counts as success; every other body, and the null
        // left after an error, returns false.
        if ("login success".equals(login_result))
            return true;
        else
            return false;
    }

    public String getLastLoginError() {
        return login_result;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Returns isError rather than a success flag, so true means the request did not get HTTP 200.
     */
    public boolean thumbUp(int uid, int momentId) {
        thumbUpUid = uid;
        thumbUpCommentid = momentId;
        Thread thread = new Thread(thread_thumbUp);
        thread.start();
        while (thread.isAlive()) {
        }
        return isError;
    }

    /**
     * Sends the bitmap currently shown in view as the avatar for username. Like thumbUp, the
     * return value is isError, so true means failure.
     */
    public boolean imageFileUpload(ImageView view, String username) {
        Thread thread = new Thread(thread_fileUpload);
        // The fields are set before the spin-wait, and the worker reads them only after start, so
        // they are in place before it runs.
        this.view = view;
        this.username = username;
        thread.start();
        while (thread.isAlive()) {
        }
        return isError;
    }

    /**
     * Returns null when the download or the decoding fails. The worker clears out_bitmap first, so
     * a bitmap from an earlier call is never returned.
     */
    public Bitmap imageFileDownload(String username) {
        this.username = username;
        Thread thread = new Thread(thread_downloadHeadpartraitFile);
        thread.start();
        while (thread.isAlive()) {
        }
        return out_bitmap;
    }

    /**
     * Uploads the bitmaps, joins the file names the server returns with newlines, and then posts
     * the comment with empty location and tag. For example, a reply "a.jpg;b.jpg" becomes
     * images_url "a.jpg\nb.jpg".
     */
    public void commnetResourcesUpload(String username, String context, Bitmap[] resources) {
        // An empty array still runs both requests, with a file count of 0 and an empty images_url,
        // while a null array throws here.
        int file_counter = resources.length;
        multiFiles = resources;
        multiFileNames = new String[file_counter];
        multiFileCounter = file_counter;

        commitCommentUsername = username;
        commitCommentContext = context;
        commitCommentImagesUrl = "";
        commitCommentLocation = "";
        commitCommentTag = "";
        Thread thread = new Thread(thread_multiFileUpload);
        thread.start();
        while (thread.isAlive()) {
        }
        // multiFileNames may have been replaced by the server's split reply, so its length is the
        // number of names returned, not resources.length. If the upload failed, the slots stay
        // null and are appended as the text "null".
        for (int i = 0; i < multiFileNames.length; i++) {
            if (i > 0)
                commitCommentImagesUrl += "\n";
            commitCommentImagesUrl += multiFileNames[i];
        }
        // The comment post starts only after the upload thread has ended, because it needs the
        // names that the upload produced.
        thread = new Thread(thread_commitComment);
        thread.start();
        while (thread.isAlive()) {
        }
    }

    /**
     * Same two-step upload then post as the overload above, but it also sends the given location
     * and tag with the comment.
     */
    public void commnetResourcesUpload(String username, String context, Bitmap[] resources, String location, String tag) {
        int file_counter = resources.length;
        multiFiles = resources;
        multiFileNames = new String[file_counter];
        multiFileCounter = file_counter;

        commitCommentUsername = username;
        commitCommentContext = context;
        commitCommentImagesUrl = "";
        commitCommentLocation = location;
        commitCommentTag = tag;
        Thread thread = new Thread(thread_multiFileUpload);
        thread.start();
        while (thread.isAlive()) {
        }
        for (int i = 0; i < multiFileNames.length; i++) {
            if (i > 0)
                commitCommentImagesUrl += "\n";
            commitCommentImagesUrl += multiFileNames[i];
        }
        thread = new Thread(thread_commitComment);
        thread.start();
        while (thread.isAlive()) {
        }
    }

    /**
     * start and end are sent to the server as given, with no range check here. The returned list
     * is the shared commentList, so comments from earlier calls come before the new ones.
     */
    public List<Comment> getComments(int start, int end) {
        this.start = start;
        this.end = end;
        Thread thread = new Thread(thread_get_comment);
        thread.start();
        while (thread.isAlive()) {
        }
        return commentList;
    }

    // Escapes single quotes so a value can be placed inside a quoted SQL literal.
    private static String quote(String value) {
        // For example, o'neil becomes o''neil. A null input stays null and later appears as the
        // text null inside the condition.
        return value == null ? null : value.replace("'", "''");
    }

    // URL-encodes a value, so that '&', '#', '+', spaces or non-ASCII text in it reach the server as they are.
    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the four letters "null", so a null argument
            // is sent as that text. UTF-8 is always supported by Java, so the catch is not
            // expected to run.
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the username of the user row whose username, email or phone equals uid. It returns the
     * raw response text, or null if the request fails.
     */
    public String getUserNameByUid(String uid) {
        columns = "username";
        table = "user";
        // The same quoted value is matched against three columns. For example, uid bob gives:
        // where username='bob' or email='bob' or phone='bob'.
        condition = "where username='" + quote(uid) + "' or email='" + quote(uid) + "' or phone='" + quote(uid) + "'";
        Thread thread = new Thread(thread_query);
        thread.start();
        while (thread.isAlive()) {
        }
        return resultSet;
    }

    /**
     * Same three-column match as getUserNameByUid, but it reads the email column instead.
     */
    public String getEmailByUid(String uid) {
        columns = "email";
        table = "user";
        condition = "where username='" + quote(uid) + "' or email='" + quote(uid) + "' or phone='" + quote(uid) + "'";
        Thread thread = new Thread(thread_query);
        thread.start();
        while (thread.isAlive()) {
        }
        return resultSet;
    }

    /**
     * Same lookup again, returning the phone column as the raw response body.
     */
    public String getPhone(String uid) {
        columns = "phone";
        table = "user";
        condition = "where username='" + quote(uid) + "' or email='" + quote(uid) + "' or phone='" + quote(uid) + "'";
        Thread thread = new Thread(thread_query);
        thread.start();
        while (thread.isAlive()) {
        }
        return resultSet;
    }

    public String getUidByUserName(String username) {
        return getUid("username", username);
    }

    public String getUidByEmail(String email) {
        return getUid("email", email);
    }

    public String getUidByPhone(String phone) {
        return getUid("phone", phone);
    }

    public String getUid(String params, String value) {
        getUid_params = params;
        getUid_value = value;
        Thread thread = new Thread(thread_getUid);
        thread.start();
        while (thread.isAlive()) {
        }
        return getUid_result;
    }

    /**
     * Posts a reply text to the item momentId. Returns isError, so true means a non-200 status or
     * an exception.
     */
    public boolean discuss(int momentId, String username, String context) {
        discuss_momentId = momentId;
        discuss_username = username;
        discuss_context = context;
        Thread thread = new Thread(thread_discuss);
        thread.start();
        while (thread.isAlive()) {
        }
        return isError;
    }

    private String login_uid;
    private String login_password;
    private String login_result;
    /**
     * Worker thread for login. It sends the username and password as GET query parameters and
     * stores the whole response body in login_result.
     */
    Thread thread_login = new Thread() {
        @Override
        public void run() {
            // Clearing the result first means an exception or a non-200 status leaves null, so
            // login reports failure instead of a stale success.
            login_result = null;
            String spec = "http://" + server + "/index.aspx?"
                    + "type=login&"
                    + "username=" + encode(login_uid) + "&"
                    + "password=" + encode(login_password);
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    // readLine drops line breaks, so a body spread over several lines is joined
                    // with nothing between the lines.
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    login_result = stringBuffer.toString();
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    private String regist_username;
    private String regist_password;
    private String regist_email;
    private String regist_phone;
    private String regist_result;
    /**
     * Worker thread for registration. It sends all four fields as encoded GET parameters and keeps
     * the body in regist_result, which regist compares with "regist success".
     */
    Thread thread_regist = new Thread() {
        @Override
        public void run() {
            // Reset so that a failed request cannot leave an earlier call's result in place.
            regist_result = null;
            String spec = "http://" + server + "/index.aspx?"
                    + "type=regist&"
                    + "username=" + encode(regist_username) + "&"
                    + "password=" + encode(regist_password) + "&"
                    + "email=" + encode(regist_email) + "&"
                    + "phone=" + encode(regist_phone);
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    regist_result = stringBuffer.toString();
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    private String getUid_params;
    private String getUid_value;
    private String getUid_result;
    /**
     * Worker thread for uid lookup. It reads getUid_params and getUid_value, and the body text
     * becomes getUid_result, which is null on any failure.
     */
    Thread thread_getUid = new Thread() {
        @Override
        public void run() {
            getUid_result = null;
            String spec = "http://" + server + "/index.aspx?"
                    + "type=get_uid&"
                    + getUid_params + "=" + encode(getUid_value);
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    getUid_result = stringBuffer.toString();
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    private int discuss_momentId;
    private String discuss_username;
    private String discuss_context;
    /**
     * Worker thread for a reply. Only the status code is used; the response body is never read.
     */
    Thread thread_discuss = new Thread() {
        @Override
        public void run() {
            String spec = "http://" + server + "/index.aspx?"
                    + "type=discuss&"
                    + "commentid=" + discuss_momentId + "&"
                    + "username=" + encode(discuss_username) + "&"
                    + "context=" + encode(discuss_context);
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                // Unlike the login, register and query workers, this one also sets isError when an
                // exception is thrown, so discuss reports failure for network errors too.
                isError = true;
                e.printStackTrace();
            } catch (IOException e) {
                isError = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * Worker thread for a like. uid and commentid are ints, so they are placed into the URL
     * without encoding.
     */
    Thread thread_thumbUp = new Thread() {
        @Override
        public void run() {
            String spec = "http://" + server + "/index.aspx?"
                    + "type=thumbup&"
                    + "uid=" + thumbUpUid + "&"
                    + "commentid=" + thumbUpCommentid;
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                isError = true;
                e.printStackTrace();
            } catch (IOException e) {
                isError = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * Worker thread for the comment list. It parses the body as a JSON array and appends one
     * Comment per element to commentList.
     */
    Thread thread_get_comment = new Thread() {
        @Override
        public void run() {
            String spec = "http://" + server + "/index.aspx?"
                    + "type=get_comment&"
                    + "start=" + start + "&"
                    + "end=" + end;
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    isError = false;
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    String result = stringBuffer.toString();
                    // Invalid JSON, or a missing key in any element, throws JSONException.
                    // Elements parsed before the failing one stay in commentList.
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        Comment temp = new Comment();
                        temp.setUsername(jsonObject.getString("username"));
                        temp.setContext(jsonObject.getString("context"));
                        temp.setImages_url(jsonObject.getString("images_url"));
                        temp.setLookThroughNum(jsonObject.getString("look_through_num"));
                        temp.setCommentId(jsonObject.getString("id"));
                        temp.setLocation(jsonObject.getString("location"));
                        temp.setTag(jsonObject.getString("tag"));
                        // The first character of approverTop10 is dropped. For example, a value
                        // "xalice" is stored as "alice", and a value of length 0 or 1 becomes
                        // empty.
                        String t_approver = jsonObject.getString("approverTop10");
                        if (t_approver.length() > 1)
                            temp.setApprover(t_approver.substring(1));
                        else
                            temp.setApprover("");
                        temp.setApproverCouner(jsonObject.getString("approverCount"));
                        temp.setDiscuss(jsonObject.getString("discuss"));
                        // Entries are appended, never cleared, so repeated calls with the same
                        // range add duplicate Comment objects.
                        commentList.add(temp);
                    }
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Worker thread for posting a comment. It sends a POST body of a "COMC&" marker followed by
     * URL-encoded form fields.
     */
    Thread thread_commitComment = new Thread() {
        @Override
        public void run() {
            String spec = "http://" + server + "/index.aspx";
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                // images_url carries the newline-joined upload names, encoded, so each newline
                // travels as %0A.
                String body = "COMC&" + "username=" + encode(commitCommentUsername) + "&" + "context=" + encode(commitCommentContext) + "&" + "images_url=" + encode(commitCommentImagesUrl) + "&location=" + encode(commitCommentLocation) + "&" + "tag=" + encode(commitCommentTag);
                // getBytes uses the platform default charset, but every value in the body was
                // already percent-encoded, so the body holds only ASCII.
                os.write(body.getBytes());
                conn.connect();
                // getResponseCode sends the written body and waits for the reply. Only the status
                // is used here, and the body is not read.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Worker thread for the image upload. It compresses each bitmap to JPEG at quality 100, writes
     * the framed bytes, and reads back a ";"-separated list of stored file names.
     */
    Thread thread_multiFileUpload = new Thread() {
        @Override
        public void run() {
            String spec = "http://" + server + "/index.aspx";
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/from-data");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                // Body: "CIMG", file count byte, 20-digit total size, then each JPEG prefixed by its 12-digit size
                String header = "CIMG";
                os.flush();
                os.write(header.getBytes());
                // OutputStream.write(int) writes only the low 8 bits, so the count is sent as a
                // single byte.
                os.write(multiFileCounter);
                long counter = 0;
                // The first pass compresses every bitmap only to total the sizes, because the
                // total must be written before any image data. The second pass compresses each
                // bitmap again to send it.
                for (int i = 0; i < multiFileCounter; i++) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    multiFiles[i].compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    int size = byteArrayOutputStream.size();
                    counter += size;
                }
                // The total covers the images plus a 12-digit size prefix for each. For example,
                // two JPEGs of 1000 and 2000 bytes give 3000 + 2 * 12 = 3024, sent as
                // "00000000000000003024".
                counter += multiFileCounter * 12;
                byte[] byte_size = String.format("%020d", counter).getBytes();
                os.write(byte_size, 0, 20);

                // The second compression of the same bitmap at the same settings is expected to
                // give the size counted in the first pass, which keeps the 20-digit total
                // consistent with the bytes sent.
                for (int i = 0; i < multiFileCounter; i++) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    multiFiles[i].compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    int size = byteArrayOutputStream.size();
                    byte_size = String.format("%012d", size).getBytes();
                    os.write(byte_size, 0, 12);
                    os.write(byteArrayOutputStream.toByteArray(), 0, size);
                }
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isError = false;
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    String result = stringBuffer.toString();
                    // The reply replaces the names array. An empty reply gives one empty name, and
                    // a reply without ";" gives a single name.
                    multiFileNames = result.split(";");

                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Worker thread for the avatar upload. It returns without a request when view or username is
     * null, and in that case isError keeps its earlier value.
     */
    Thread thread_fileUpload = new Thread() {
        @Override
        public void run() {
            if (view == null || username == null)
                return;
            String spec = "http://" + server + "/index.aspx";
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/from-data");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.flush();
                // The 4-digit length counts the username bytes plus the 4 bytes of ".jpg". For
                // example, bob gives length 3 + 4 = 7 and the header "HEAD0007bob.jpg".
                String header = "HEAD" + String.format("%04d", username.getBytes().length + 4) + username + ".jpg";
                os.write(header.getBytes());
                // The cast assumes the view's drawable is a BitmapDrawable; any other drawable
                // throws ClassCastException, which the catches here do not handle.
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // The JPEG is compressed straight into the request stream after the header, with
                // no length prefix, so the image runs to the end of the body.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isError = false;
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                isError = true;
                e.printStackTrace();
            } catch (IOException e) {
                isError = true;
                e.printStackTrace();
            }

        }
    };

    /**
     * Worker thread for the generic query. columns and table are sent as they are, while condition
     * is URL-encoded, and the raw body is stored in resultSet.
     */
    Thread thread_query = new Thread() {
        @Override
        public void run() {
            // Reset so that a failed lookup returns null rather than the result of an earlier
            // query.
            resultSet = null;
            String spec = "http://" + server + "/index.aspx?"
                    + "type=query&"
                    + "columns=" + columns + "&"
                    + "table=" + table + "&"
                    + "condition=" + encode(condition);
            // After encoding, the condition contains no literal spaces because URLEncoder writes
            // them as '+'. This step therefore only changes spaces inside columns or table.
            spec = spec.replaceAll(" ", "%20");
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    isError = false;
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String t;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((t = bufferedReader.readLine()) != null) {
                        stringBuffer.append(t);
                    }
                    resultSet = stringBuffer.toString();
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Worker thread for the avatar download. It fetches /headpartrait/<username>.jpg and decodes
     * the bytes into out_bitmap.
     */
    private Thread thread_downloadHeadpartraitFile = new Thread() {
        @Override
        public void run() {
            out_bitmap = null;
            String spec = null;
            try {
                // If encoding fails, spec stays null, and new URL(null) then throws
                // MalformedURLException, which is caught below.
                spec = "http://" + server + "/headpartrait/" + URLEncoder.encode(username, "utf-8") + ".jpg";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Charaset", "utf-8");
                conn.setRequestMethod("GET");
                conn.connect();
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    isError = false;
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // The whole body is buffered in 1024-byte reads before decoding, because
                    // decodeByteArray needs the complete byte array.
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byte[] data = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    inputStream.close();
                    // BitmapFactory returns null when the bytes are not a decodable image, so a
                    // 200 response can still leave out_bitmap null.
                    out_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } else
                    isError = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
