/*
 * Holds Drive items and filters the in-memory map by transport mode; download just defers to the
 * base list.
 */
package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.android.internal.util.Predicate;

import java.util.Collection;

import ms.loop.loopsdk.util.CollectionsExt;

/**
 * 
 * Collection of Item's under type Drive.
 */
public class Drives extends ItemList<Drive> {
    private static final String TAG = Drives.class.getSimpleName();

    public Drives(Class<Drive> itemClass, int updateMode) {
        super(itemClass, updateMode);
    }

    public Collection<Drive> byTransportMode(final String transportMode) {
        Predicate<Drive> filter = new Predicate<Drive>() {
            @Override
            public boolean apply(Drive drive) {
                // An empty or null transportMode matches no drive, and the match is
                // case-sensitive.
                return !TextUtils.isEmpty(transportMode) && transportMode.equals(drive.transportMode);
            }
        };

        return CollectionsExt.filter(itemList.values(), filter);
    }
    
    @Override
    public void download(boolean overwrite) {
        super.download(overwrite);
    }
}
