package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The latest visits of a known location; the oldest is dropped past NUMBER_OF_VISITS_TO_KEEP.
 */
public class Visits implements Serializable {
    private static final int NUMBER_OF_VISITS_TO_KEEP = 14;

    private final ArrayList<Visit> visits = new ArrayList<>();

    public void add(Visit visit) {
        visits.add(visit);
        while (visits.size() > NUMBER_OF_VISITS_TO_KEEP) {
            visits.remove(0);
        }
    }

    public int size() {
        return visits.size();
    }

    public List<Visit> getVisits() {
        return visits;
    }
}
