package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the app's content fragments.
 */
public class BaseFragment extends Fragment {

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Redraws what the page shows; pages that can do so override it.
     */
    public void refreshVisible() {
    }

    public void updateShowAllButton(String text) {
    }

    public void onSearchCleared() {
    }
}
