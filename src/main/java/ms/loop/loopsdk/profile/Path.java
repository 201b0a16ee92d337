package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The points of a trip, in the order they were added. Stored as one serialized column.
 */
public class Path implements Serializable {
    public List<GeospatialPoint> points = new ArrayList<>();

    public int size() {
        return points.size();
    }
}
