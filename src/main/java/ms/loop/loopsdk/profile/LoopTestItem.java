/*
 * A profile item for the "test" download that logs the JSON it is built from at level 20 and sets
 * itemClass to its own class.
 */
package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.util.Logger;

import org.json.JSONObject;

public class LoopTestItem  extends Item {
    private static final String TAG = LoopTestItem.class.getSimpleName();

    public LoopTestItem() {
        super();
        itemClass = LoopTestItem.class;
    }

    public LoopTestItem(JSONObject object) {
        super(object);
        Logger.log(TAG, 20, object.toString());
        itemClass = LoopTestItem.class;
    }

}
