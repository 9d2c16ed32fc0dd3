// Stand-in for VK's API server, which these machines can't reach: an HTTP server on a loopback port
// that answers /method/NAME in the VK API's JSON shape from its own state, loaded from a data file
// (vk-data.json beside this file). The VK SDK reaches it through http.proxyHost and http.proxyPort;
// it sends a request's first try over https, so the server also takes CONNECT on httpsProxyPort()
// and answers there with a certificate for api.vk.com of its own, which clients of trusted() accept.
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Requests go from handle, which merges the query string and body into one parameter map, to call,
 * which finds the user through a token that login issued earlier and answers with response or
 * error. Only five methods are served: apps.checkUserInstall, groups.isMember, groups.join,
 * apps.getFriendsList and apps.sendRequest. The user and group state is held in memory and changes
 * only through groups.join, so it goes back to what the data file holds each time a server is
 * built.
 */
public class VkApiServer {
    private final JSONObject users = new JSONObject();
    private final JSONObject groups = new JSONObject();
    private final Map<String, String> tokens = new HashMap<>();
    private int lastRequestId = 0;
    private final HttpServer server;
    private final SSLContext ssl;
    private final ServerSocket tunnel;
    private final KeyStore keys;

    public VkApiServer(Path data) throws Exception {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        for (int i = 0; i < state.getJSONArray("users").length(); i++) {
            JSONObject user = state.getJSONArray("users").getJSONObject(i);
            users.put(user.getString("id"), user);
        }
        for (int i = 0; i < state.getJSONArray("groups").length(); i++) {
            JSONObject group = state.getJSONArray("groups").getJSONObject(i);
            groups.put(group.getString("id"), group);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/method/", this::handle);
        server.start();

        Path keyStore = Files.createTempDirectory("vk-api").resolve("api.vk.com.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "stand-in",
                "-alias", "api.vk.com", "-keyalg", "RSA", "-dname", "CN=api.vk.com", "-ext", "SAN=dns:api.vk.com", "-validity", "30")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "vk-api-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int httpsProxyPort() {
        return tunnel.getLocalPort();
    }

    /** A TLS context for clients that trusts the certificate this server shows for api.vk.com. */
    public SSLContext trusted() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** Each CONNECT, whatever host it names, is answered over TLS and handed on to the plain server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
                    int b = in.read();
                    if (b < 0) break;
                    last4 = (last4 << 8) | b;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) ssl.getSocketFactory().createSocket(client, null, client.getPort(), true);
                secure.setUseClientMode(false);
                Socket target = new Socket(InetAddress.getLoopbackAddress(), port());
                pump(secure.getInputStream(), target.getOutputStream());
                pump(target.getInputStream(), secure.getOutputStream());
            } catch (IOException e) {
                // a client that went away: the next one is served
            }
        }
    }

    private static void pump(final InputStream from, final OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
                to.close();
            } catch (IOException e) {
                // the other side closed
            }
        }, "vk-api-pump");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * What VK's login screen gives back when a user signs in: a new access token for that user, as
     * its redirect's fragment.
     */
    public synchronized String login(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return "access_token=" + token + "&expires_in=0&user_id=" + userId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            reply = call(path.substring(path.lastIndexOf('/') + 1), params).toString();
        } catch (JSONException e) {
            reply = "{\"error\":{\"error_code\":1,\"error_msg\":\"Unknown error occurred\",\"request_params\":[]}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject call(String method, Map<String, String> params) throws JSONException {
        String caller = tokens.get(params.get("access_token"));
        JSONObject user = caller == null ? null : users.getJSONObject(caller);
        if (method.equals("apps.checkUserInstall"))
            return response(user != null && user.optBoolean("from_vk") ? 1 : 0);
        // VK's real API offers many more methods, such as users.get. Here every method outside the
        // five gets error 3 "Unknown method passed", and this check runs before the token is
        // checked, so an unknown method gives error 3 even without a valid token.
        if (!method.equals("groups.isMember") && !method.equals("groups.join")
                && !method.equals("apps.getFriendsList") && !method.equals("apps.sendRequest"))
            return error(3, "Unknown method passed", method, params);
        if (user == null)
            return error(5, "User authorization failed: invalid access_token", method, params);

        JSONObject group = groups.optJSONObject(String.valueOf(params.get("group_id")));
        if (method.startsWith("groups.") && group == null)
            return error(100, "One of the parameters specified was missing or invalid: group_id", method, params);
        switch (method) {
            case "groups.isMember":
                return response(contains(group.getJSONArray("members"), caller) ? 1 : 0);
            case "groups.join":
                if (!contains(group.getJSONArray("members"), caller)) group.getJSONArray("members").put(Integer.parseInt(caller));
                return response(1);
            case "apps.getFriendsList":
                boolean withApp = !"invite".equals(params.get("type"));
                int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
                String[] fields = params.containsKey("fields") ? params.get("fields").split(",") : new String[0];
                JSONArray items = new JSONArray();
                JSONArray friends = user.getJSONArray("friends");
                for (int i = 0; i < friends.length() && items.length() < count; i++) {
                    JSONObject friend = users.getJSONObject(friends.getString(i));
                    if (friend.optBoolean("has_app") != withApp) continue;
                    JSONObject item = new JSONObject().put("id", friend.getInt("id"))
                            .put("first_name", friend.getString("first_name")).put("last_name", friend.getString("last_name"));
                    for (String field : fields) {
                        if (friend.has(field.trim())) item.put(field.trim(), friend.get(field.trim()));
                    }
                    items.put(item);
                }
                return response(new JSONObject().put("count", items.length()).put("items", items));
            default: // apps.sendRequest
                if (!contains(user.getJSONArray("friends"), params.get("user_id")))
                    return error(100, "One of the parameters specified was missing or invalid: user_id is not a friend", method, params);
                return response(++lastRequestId);
        }
    }

    private static boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) return true;
        }
        return false;
    }

    private static JSONObject response(Object value) throws JSONException {
        return new JSONObject().put("response", value);
    }

    private static JSONObject error(int code, String message, String method, Map<String, String> params) throws JSONException {
        JSONArray requestParams = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token"))
                requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", requestParams));
    }
}
