/*
 * A name and score pair used for a location's work and home labels; it is Java-serialized inside
 * the location's stored row and turned into JSON for outgoing signals.
 */
package ms.loop.loopsdk.profile;

import java.io.Serializable;

import ms.loop.loopsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Label implements Serializable {
    private final static String TAG = Label.class.getSimpleName();

    public String name = "unknown";
    public double score = 0;

    public Label(String name, double score)
    {
        this.name = name;
        this.score = score;
    }

    public Label(String name) {
        this.name = name;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    /**
     * On JSONException the object built so far is returned; org.json rejects a NaN or infinite
     * score this way, which leaves only the name.
     */
    public JSONObject toJSONObject()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("score", score);
        } catch(JSONException ex)
        {
            Logger.log(TAG, 20, "Unable to convert Label to JSONObject: " + ex.toString());
        }

        return obj;
    }
}
