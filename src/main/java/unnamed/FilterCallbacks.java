package unnamed;

import java.util.ArrayList;

/**
 * Receives the point types checked in the filter panel.
 */
public interface FilterCallbacks {
    void onPointsChanged(ArrayList<Integer> typeIds);
}
