/*
 * Runs the base download and then fetches the "test" profile list, turns its first element into a
 * LoopTestItem and notifies listeners.
 */
package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoopTestList extends ItemList<LoopTestItem> {

    private static final String TAG = LoopTestList.class.getSimpleName();

    public LoopTestList(Class<LoopTestItem> itemClass, int updateMode)
    {
        super(itemClass, updateMode);
    }

    @Override
    public void download(boolean overwrite)
    {
        super.download(overwrite);

        LoopApiHelper.downloadProfileItem("test", overwrite, new ILoopServiceCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    if (result != null) {
                        // Only the first element is read; an empty array makes getJSONObject
                        // throw, which is logged and sends no notifications.
                        JSONObject obj = result.getJSONObject(0);
                        if (obj != null && obj.length() != 0) {
                            LoopTestItem testItem = new LoopTestItem(obj);
                            // Item listeners get this through onProfileItemUpdated, separately
                            // from the list event below.
                            Profile.onProfileUpdated(testItem);
                            Logger.log(TAG, 20, obj.toString());
                        }

                        // List listeners are told even when the first object is empty and no item
                        // event was sent.
                        Profile.onProfileListUpdated(LoopTestList.this);
                    }
                } catch (JSONException ex)
                {
                    Logger.log(TAG, 40, ex.toString());
                }
            }

            @Override
            public void onError(LoopError error) {
            }
        });

    }
}
