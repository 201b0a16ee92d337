/*
 * Serializable holder for a location's labels. Adding never checks for an existing name, so
 * duplicates are kept, and getLabels returns the live list, so changes made through it change this
 * object.
 */
package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Labels implements Serializable{
    private final static String TAG = Labels.class.getSimpleName();

    public ArrayList<Label> labels;
    public Labels() {
        labels = new ArrayList<>();
    }

    public void add(Label label) {
        labels.add(label);
    }

    public void add(String name, double score) {
        labels.add(new Label(name, score));
    }

    public void add(String name) {
        labels.add(new Label(name));
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void clear() {
        labels.clear();
    }

    public int size() {
        return labels.size();
    }

}
