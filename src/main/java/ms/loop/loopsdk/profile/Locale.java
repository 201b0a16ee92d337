/*
 * Holds a place's administrative names from country down to neighbourhood, picks the most specific
 * set one for display and writes the non-null ones to JSON.
 */
package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import java.io.Serializable;

import ms.loop.loopsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Locale implements Serializable{
    private final static String TAG = Locale.class.getSimpleName();

    public String country;
    public String region;
    public String macrocounty;
    public String county;
    public String metroarea;
    public String locality;
    public String localadmin;
    public String macrohood;
    public String neighbourhood;

    public Locale() { }

    /**
     * Walks from the most specific field to the least and returns the first that is neither null
     * nor empty, or "unknown" when none is set. Example: a null neighbourhood, empty macrohood and
     * localadmin, and locality "Springfield" give "Springfield".
     */
    public String getFriendlyName()
    {
        String friendlyName = "unknown";
        if (!TextUtils.isEmpty(neighbourhood)) {
            friendlyName = neighbourhood;
        } else if (!TextUtils.isEmpty(macrohood)) {
            friendlyName = macrohood;
        } else if (!TextUtils.isEmpty(localadmin)) {
            friendlyName = localadmin;
        }  else if (!TextUtils.isEmpty(locality)) {
            friendlyName = locality;
        } else if (!TextUtils.isEmpty(metroarea)) {
            friendlyName = metroarea;
        } else if (!TextUtils.isEmpty(county)) {
            friendlyName = county;
        } else if (!TextUtils.isEmpty(macrocounty)) {
            friendlyName = macrocounty;
        } else if (!TextUtils.isEmpty(region)) {
            friendlyName = region;
        } else if (!TextUtils.isEmpty(country)) {
            friendlyName = country;
        }

        return friendlyName;
    }

    /**
     * Writes every non-null field, so an empty string is still written even though getFriendlyName
     * skips it; on JSONException the fields added so far are returned.
     */
    public JSONObject toJSONObject()
    {
        JSONObject obj = new JSONObject();
        try {
            if (country != null) {
                obj.put("country", country);
            }

            if (region != null) {
                obj.put("region", region);
            }

            if (macrocounty != null) {
                obj.put("macrocounty", macrocounty);
            }

            if (county != null) {
                obj.put("county", county);
            }

            if (metroarea != null) {
                obj.put("metroarea", metroarea);
            }

            if (locality != null) {
                obj.put("locality", locality);
            }

            if (localadmin != null) {
                obj.put("localadmin", localadmin);
            }

            if (macrohood != null) {
                obj.put("macrohood", macrohood);
            }

            if (neighbourhood != null) {
                // The JSON key is spelled "neighborhood", unlike the field name, so readers of
                // this JSON use that spelling.
                obj.put("neighborhood", neighbourhood);
            }

        } catch(JSONException ex)
        {
            Logger.log(TAG, 20, "unable to cast Locale to JSONObject: " + ex.toString());
        }

        return obj;
    }

}
