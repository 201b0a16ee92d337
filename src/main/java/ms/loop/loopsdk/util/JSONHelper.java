package ms.loop.loopsdk.util;

import org.json.JSONObject;

/**
 * Reads values from a JSONObject without throwing.
 */
public class JSONHelper {

    /**
     * The string under key, or null when absent or not a string.
     */
    public static String safeGetString(JSONObject obj, String key) {
        Object value = obj.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The number under key, or NaN when absent or not a number.
     */
    public static double safeGetDouble(JSONObject obj, String key) {
        return safeGetDouble(obj, key, Double.NaN);
    }

    public static Double safeGetDouble(JSONObject obj, String key, Double fallback) {
        Object value = obj.opt(key);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : fallback;
    }
}
