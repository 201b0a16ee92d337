package ms.loop.loopsdk.util;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionsExt {

    /**
     * A new collection of the elements that the predicate accepts, in iteration order.
     */
    public static <T> Collection<T> filter(Collection<T> items, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
