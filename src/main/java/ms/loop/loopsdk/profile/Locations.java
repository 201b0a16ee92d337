/*
 * Keeps the downloaded known locations keyed by entityId and tells profile listeners when a
 * download finishes or fails.
 */
package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locations extends ItemList<KnownLocation> {
    private final static String TAG = Locations.class.getSimpleName();
    private static final int KNOWN_LOCATION_SCORE_THRESHOLD = 180;

    public Locations(Class<KnownLocation> itemClass, int updateMode)
    {
        super(KnownLocation.class, updateMode);
    }

    @Override
    public void download(final boolean overwrite)
    {
        LoopApiHelper.downloadProfileItem("locations", overwrite, new ILoopServiceCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
                if (result == null) {
                    return;
                }

                try {
                    if (overwrite) {
                        removeLocations();
                    }
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject locationJSON = result.getJSONObject(i);
                        KnownLocation location = new KnownLocation(locationJSON);
                        updateLocation(location);
                    }

                    // inform listeners that the locations were received
                    Profile.onProfileListUpdated(Locations.this);
                }
                catch(JSONException ex)
                {
                    Logger.log(TAG, 40, ex.toString());
                }
            }

            @Override
            public void onError(LoopError error) {
                // Errors reach the same listeners through onProfileUpdateFailed instead of
                // onProfileListUpdated.
                Profile.onProfileListUpdated(Locations.this, error);
            }
        });

    }

    /**
     * Synchronized on the list, like updateLocation, so the two cache writes do not interleave
     * across threads.
     */
    private synchronized void removeLocations()
    {
        itemList.clear();
    }

    /**
     * Replaces any cached entry with the same entityId by the downloaded location.
     */
    private synchronized void updateLocation(KnownLocation location) {
        // Within one download, a later entry with the same entityId overwrites an earlier one.
        itemList.put(location.entityId, location);

        location.hasMatchingAnnotation("confirmed", "true");
    }
}
