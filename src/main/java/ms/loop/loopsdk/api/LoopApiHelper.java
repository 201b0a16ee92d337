package ms.loop.loopsdk.api;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's calls to its server: JSON over HTTP, each run off the caller's thread and answered
 * through its callback. Every call carries the app id and token; calls after login carry the
 * user token.
 */
public class LoopApiHelper {
    private static final String TAG = LoopApiHelper.class.getSimpleName();
    private static final int HTTP_PAYLOAD_TOO_LARGE = 413;
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Base address of the server, such as "https://host:port"; the app sets it before initialize.
     */
    public static String serverUrl = null;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Registers this user and device, then stores the ids the server answers.
     */
    public static void postUserRegistration(final ILoopServiceCallback<Void> callback) {
        JSONObject body = new JSONObject();
        put(body, "clientId", LoopSDK.clientId);
        call("POST", "/users", body.toString(), new JSONCallback<Void>(callback) {
            @Override
            Void parse(String response) throws JSONException {
                JSONObject user = new JSONObject(response);
                LoopSDK.setUserId(user.getString("userId"));
                LoopSDK.setDeviceId(user.getString("deviceId"));
                return null;
            }
        });
    }

    /**
     * Logs the user and device in, then stores the user token the server answers.
     */
    public static void postUserLogin(final ILoopServiceCallback<Void> callback) {
        JSONObject body = new JSONObject();
        put(body, "userId", LoopSDK.userId);
        put(body, "deviceId", LoopSDK.deviceId);
        call("POST", "/login", body.toString(), new JSONCallback<Void>(callback) {
            @Override
            Void parse(String response) throws JSONException {
                LoopSDK.setUserToken(new JSONObject(response).getString("userToken"));
                return null;
            }
        });
    }

    /**
     * Uploads signals as one JSON array; the callback gets how many the server accepted. A body
     * refused as too large reduces the batch upload size before the error is passed on.
     */
    public static void postSignals(Collection<Signal> signals, final ILoopServiceCallback<Integer> callback) {
        JSONArray body = new JSONArray();
        for (Signal signal : signals) {
            body.put(signal.toJSONObject());
        }
        call("POST", "/signals", body.toString(), new JSONCallback<Integer>(callback) {
            @Override
            Integer parse(String response) throws JSONException {
                return new JSONObject(response).getInt("count");
            }

            @Override
            public void onError(LoopError error) {
                if (error.status == HTTP_PAYLOAD_TOO_LARGE) {
                    LoopSDK.reduceSignalBatchUploadSize();
                }
                super.onError(error);
            }
        });
    }

    /**
     * Fetches the user's profile list of that name as a JSON array.
     */
    public static void downloadProfileItem(String name, boolean overwrite, final ILoopServiceCallback<JSONArray> callback) {
        call("GET", "/profile/" + name, null, new JSONCallback<JSONArray>(callback) {
            @Override
            JSONArray parse(String response) throws JSONException {
                return new JSONArray(response);
            }
        });
    }

    private static void put(JSONObject obj, String key, String value) {
        try {
            obj.put(key, value);
        } catch (JSONException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    /**
     * Runs the request on the executor; a 2xx answer's body goes to onSuccess, anything else to
     * onError.
     */
    private static void call(final String method, final String path, final String body,
                             final ILoopServiceCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                LoopError error = null;
                try {
                    if (TextUtils.isEmpty(serverUrl)) {
                        throw new IOException("no server address set in LoopApiHelper.serverUrl");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-App-Id", LoopSDK.appId);
                    connection.setRequestProperty("X-App-Token", LoopSDK.appToken);
                    if (!TextUtils.isEmpty(LoopSDK.userToken)) {
                        connection.setRequestProperty("Authorization", "Bearer " + LoopSDK.userToken);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }

                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        response = read(connection.getInputStream());
                    } else {
                        error = new LoopError(status, read(connection.getErrorStream()));
                    }
                    connection.disconnect();
                } catch (IOException ex) {
                    error = new LoopError(ex.toString());
                }

                if (error != null) {
                    Logger.log(TAG, 40, method + " " + path + " failed: " + error);
                    callback.onError(error);
                } else {
                    callback.onSuccess(response);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try (InputStream stream = in) {
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Turns the text of a successful answer into T for the caller's callback; bad JSON is an
     * error.
     */
    private abstract static class JSONCallback<T> implements ILoopServiceCallback<String> {
        private final ILoopServiceCallback<T> callback;

        JSONCallback(ILoopServiceCallback<T> callback) {
            this.callback = callback;
        }

        abstract T parse(String response) throws JSONException;

        @Override
        public void onSuccess(String response) {
            T value;
            try {
                value = parse(response);
            } catch (JSONException ex) {
                onError(new LoopError("unreadable answer: " + ex.toString()));
                return;
            }
            callback.onSuccess(value);
        }

        @Override
        public void onError(LoopError error) {
            callback.onError(error);
        }
    }
}
