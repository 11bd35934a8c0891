package unnamed;

import java.util.ArrayList;

/**
 * Receives the route filter: the selected modality, theme and difficulty ids.
 */
public interface MapFragmentListener {
    void onFilterChanged(ArrayList<Integer> modalityIds, ArrayList<Integer> themeIds, ArrayList<Integer> difficultyIds);
}
