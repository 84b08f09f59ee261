/*
 * Stand-in of the web server's index.aspx that Server (002 and 003) talks to, which can't be had here.
 * Worked out from what the client sends and reads. Users, moments, approvals and replies live in an
 * embedded H2 database, images as files in <data folder>/headpartrait. It listens on 127.0.0.1 and
 * answers one request at a time. Start: mvn -q -pl stubs compile exec:java -Dexec.args="PORT DATA_FOLDER"
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class IndexServer {
    private static final String[] USER_KEYS = {"username", "email", "phone"};
    private static final String[] MOMENT_FIELDS = {"id", "username", "context", "images_url", "look_through_num", "location", "tag"};

    private final ServerSocket serverSocket;
    private final Connection db;
    private final File images;

    public IndexServer(int port, File data) throws IOException, SQLException {
        images = new File(data, "headpartrait");
        images.mkdirs();
        db = DriverManager.getConnection("jdbc:h2:" + new File(data, "db").getAbsolutePath() + ";NON_KEYWORDS=USER");
        sql("create table if not exists user(uid int auto_increment primary key, username varchar, password varchar, email varchar, phone varchar)");
        sql("create table if not exists comment(id int auto_increment primary key, username varchar, context varchar, images_url varchar,"
                + " location varchar, tag varchar, look_through_num int default 0)");
        sql("create table if not exists approval(id int auto_increment primary key, uid int, commentid int)");
        sql("create table if not exists discuss(id int auto_increment primary key, commentid int, username varchar, context varchar)");
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        IndexServer server = new IndexServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("index.aspx stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    handle(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // The request target is all between the method and the last space.
    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = in.readNBytes(length);
        int status = 200;
        byte[] reply;
        try {
            String method = requestLine.substring(0, requestLine.indexOf(' '));
            reply = answer(method, requestLine.substring(method.length() + 1, requestLine.lastIndexOf(' ')), body);
        } catch (Refusal e) {
            status = e.status;
            reply = e.getMessage().getBytes(UTF_8);
        } catch (Exception e) {
            status = 500;
            reply = e.toString().getBytes(UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
        out.write(reply);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r')
                line.write(b);
        }
        return line.toString(UTF_8);
    }

    private byte[] answer(String method, String target, byte[] body) throws IOException, SQLException {
        String[] pathAndQuery = target.split("\\?", 2);
        if (method.equals("GET") && pathAndQuery[0].startsWith("/headpartrait/")) {
            // The client names the file with URLEncoder, so '+' stands for a space here.
            File file = file(URLDecoder.decode(pathAndQuery[0].substring(14), UTF_8));
            if (!file.isFile())
                throw new Refusal(404, "no such file");
            return Files.readAllBytes(file.toPath());
        }
        if (!pathAndQuery[0].equals("/index.aspx"))
            throw new Refusal(404, "no such page");
        if (method.equals("POST"))
            return post(body).getBytes(UTF_8);
        return get(pairs(pathAndQuery.length > 1 ? pathAndQuery[1] : "")).getBytes(UTF_8);
    }

    private String get(Map<String, String> p) throws SQLException {
        switch (String.valueOf(p.get("type"))) {
            case "regist":
                for (String key : USER_KEYS) {
                    if (first("select uid from user where " + key + "=?", p.get(key)) != null)
                        return key + " already taken";
                }
                sql("insert into user(username, password, email, phone) values(?, ?, ?, ?)",
                        p.get("username"), p.get("password"), p.get("email"), p.get("phone"));
                return "regist success";
            case "login":
                String password = first("select password from user where username=?", p.get("username"));
                if (password == null)
                    return "no such user";
                return password.equals(p.get("password")) ? "login success" : "wrong password";
            case "query":
                return Objects.toString(first("select " + p.get("columns") + " from " + p.get("table") + " " + p.get("condition")), "");
            case "get_uid":
                for (String key : USER_KEYS) {
                    if (p.containsKey(key))
                        return Objects.toString(first("select uid from user where " + key + "=?", p.get(key)), "");
                }
                return "";
            case "thumbup":
                if (first("select uid from user where uid=?", p.get("uid")) == null)
                    throw new Refusal(404, "no such user");
                knownMoment(p.get("commentid"));
                if (first("select id from approval where uid=? and commentid=?", p.get("uid"), p.get("commentid")) == null)
                    sql("insert into approval(uid, commentid) values(?, ?)", p.get("uid"), p.get("commentid"));
                return "";
            case "discuss":
                knownMoment(p.get("commentid"));
                sql("insert into discuss(commentid, username, context) values(?, ?, ?)", p.get("commentid"), p.get("username"), p.get("context"));
                return "";
            case "get_comment":
                return listMoments(Integer.parseInt(p.get("start")), Integer.parseInt(p.get("end")));
            default:
                throw new Refusal(400, "unknown type");
        }
    }

    private void knownMoment(String id) throws SQLException {
        if (first("select id from comment where id=?", id) == null)
            throw new Refusal(404, "no such moment");
    }

    // Newest first, from index start up to end; each listing counts as one more look at a listed moment.
    private String listMoments(int start, int end) throws SQLException {
        JSONArray moments = new JSONArray();
        for (String[] row : sql("select " + String.join(", ", MOMENT_FIELDS) + " from comment order by id desc limit ? offset ?",
                Math.max(end - start, 0), start)) {
            JSONObject moment = new JSONObject();
            for (int i = 0; i < MOMENT_FIELDS.length; i++)
                moment.put(MOMENT_FIELDS[i], Objects.toString(row[i], ""));
            StringBuilder approvers = new StringBuilder();
            for (String[] approver : sql("select u.username from approval a join user u on a.uid=u.uid where a.commentid=? order by a.id limit 10", row[0]))
                approvers.append(',').append(approver[0]);
            moment.put("approverTop10", approvers.toString());
            moment.put("approverCount", first("select count(*) from approval where commentid=?", row[0]));
            JSONArray replies = new JSONArray();
            for (String[] reply : sql("select username, context from discuss where commentid=? order by id", row[0]))
                replies.put(new JSONObject().put("username", reply[0]).put("context", reply[1]));
            moment.put("discuss", replies.toString());
            moments.put(moment);
            sql("update comment set look_through_num=look_through_num+1 where id=?", row[0]);
        }
        return moments.toString();
    }

    private String post(byte[] body) throws IOException, SQLException {
        String kind = new String(body, 0, Math.min(4, body.length), US_ASCII);
        if (kind.equals("HEAD")) {
            int nameLength = Integer.parseInt(new String(body, 4, 4, US_ASCII));
            store(new String(body, 8, nameLength, UTF_8), body, 8 + nameLength, body.length);
            return "";
        }
        if (kind.equals("CIMG")) {
            // A count byte and the 20-digit length of the rest, then each image led by its 12-digit size.
            List<String> names = new ArrayList<>();
            for (int i = 0, at = 25; i < (body[4] & 0xff); i++) {
                int size = Integer.parseInt(new String(body, at, 12, US_ASCII));
                names.add(store(UUID.randomUUID() + ".jpg", body, at + 12, at + 12 + size));
                at += 12 + size;
            }
            return String.join(";", names);
        }
        if (kind.equals("COMC")) {
            Map<String, String> p = pairs(new String(body, 5, body.length - 5, UTF_8));
            sql("insert into comment(username, context, images_url, location, tag) values(?, ?, ?, ?, ?)",
                    p.get("username"), p.get("context"), p.get("images_url"), p.get("location"), p.get("tag"));
            return "";
        }
        throw new Refusal(400, "unknown upload");
    }

    private String store(String name, byte[] body, int from, int to) throws IOException {
        Files.write(file(name).toPath(), Arrays.copyOfRange(body, from, to));
        return name;
    }

    // Stored under the URL-encoded name, so that any name fits whatever the file system's encoding.
    private File file(String name) {
        return new File(images, URLEncoder.encode(name, UTF_8));
    }

    // Splits on '&' and each pair on its first '=', then URL-decodes the value; a query's condition holds '=' itself.
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            pairs.put(keyValue[0], URLDecoder.decode(value, UTF_8));
        }
        return pairs;
    }

    private String first(String query, Object... values) throws SQLException {
        List<String[]> rows = sql(query, values);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private List<String[]> sql(String query, Object... values) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement statement = db.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++)
                statement.setObject(i + 1, values[i]);
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    String[] row = new String[columns];
                    for (int i = 0; i < columns; i++)
                        row[i] = result.getString(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
