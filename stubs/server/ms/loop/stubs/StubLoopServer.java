/*
 * Stand-in for the SDK's server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, bound to a free loopback port and holding everything in memory. It registers
 * users and devices, logs them in with tokens, stores the signals each user uploads and answers
 * the profile lists from them. The tests and the example start it and point
 * LoopApiHelper.serverUrl at getUrl().
 */
package ms.loop.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubLoopServer {
    private final HttpServer server;
    /* most signals accepted in one request, 0 for no limit */
    private final int maxSignalsPerRequest;
    private final Map<String, String> userOfDevice = new HashMap<>();
    private final Map<String, String> userOfToken = new HashMap<>();
    private final Map<String, List<JSONObject>> signalsOfUser = new HashMap<>();

    public StubLoopServer(int maxSignalsPerRequest) throws IOException {
        this.maxSignalsPerRequest = maxSignalsPerRequest;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public StubLoopServer() throws IOException {
        this(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The signals that userId uploaded, oldest first.
     */
    public synchronized List<JSONObject> getSignals(String userId) {
        List<JSONObject> signals = signalsOfUser.get(userId);
        return signals == null ? new ArrayList<JSONObject>() : new ArrayList<>(signals);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            String request = read(exchange.getRequestBody());
            synchronized (this) {
                Object result = route(exchange, request);
                status = result instanceof Integer ? (Integer) result : 200;
                answer = result instanceof Integer ? "{\"status\":" + status + "}" : result.toString();
            }
        } catch (JSONException ex) {
            status = 400;
            answer = JSONObject.quote(ex.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The answer's JSON, or an Integer status for a refusal.
     */
    private Object route(HttpExchange exchange, String request) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
        String appToken = exchange.getRequestHeaders().getFirst("X-App-Token");
        if (isEmpty(appId) || isEmpty(appToken)) {
            return 401;
        }

        if (method.equals("POST") && path.equals("/users")) {
            String userId = UUID.randomUUID().toString();
            String deviceId = UUID.randomUUID().toString();
            userOfDevice.put(deviceId, userId);
            return new JSONObject().put("userId", userId).put("deviceId", deviceId);
        }
        if (method.equals("POST") && path.equals("/login")) {
            JSONObject login = new JSONObject(request);
            String userId = login.optString("userId", null);
            if (userId == null || !userId.equals(userOfDevice.get(login.optString("deviceId")))) {
                return 401;
            }
            String userToken = UUID.randomUUID().toString();
            userOfToken.put(userToken, userId);
            return new JSONObject().put("userToken", userToken);
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = authorization == null ? null : userOfToken.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) {
            return 401;
        }
        if (!signalsOfUser.containsKey(userId)) {
            signalsOfUser.put(userId, new ArrayList<JSONObject>());
        }
        List<JSONObject> signals = signalsOfUser.get(userId);

        if (method.equals("POST") && path.equals("/signals")) {
            JSONArray uploaded = new JSONArray(request);
            if (maxSignalsPerRequest > 0 && uploaded.length() > maxSignalsPerRequest) {
                return 413;
            }
            for (int i = 0; i < uploaded.length(); i++) {
                signals.add(uploaded.getJSONObject(i));
            }
            return new JSONObject().put("count", uploaded.length());
        }
        if (method.equals("GET") && path.equals("/profile/locations")) {
            Map<String, JSONObject> latest = new LinkedHashMap<>();
            for (JSONObject signal : signals) {
                if (isSignal(signal, "/loop/inference", "/location/update")) {
                    JSONObject payload = signal.getJSONObject("payload");
                    latest.put(payload.getString("entityId"), payload);
                }
            }
            return new JSONArray(latest.values());
        }
        if (method.equals("GET") && path.equals("/profile/test")) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < signals.size(); i++) {
                JSONObject signal = signals.get(i);
                if (isSignal(signal, "/system", "/test")) {
                    items.put(new JSONObject().put("entityId", userId + "/test/" + i)
                            .put("createdAt", signal.getString("createdAt")));
                }
            }
            return items;
        }
        return 404;
    }

    private static boolean isSignal(JSONObject signal, String namespace, String name) {
        return namespace.equals(signal.optString("namespace")) && name.equals(signal.optString("name"));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
