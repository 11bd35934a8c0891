/*
 * Route element whose visibility comes from the visible value inherited from Element or, when that
 * is null, from the category filters. countVisible works out the state of three filter groups,
 * theme, modality and difficulty, from the client's category maps. It passes that state into every
 * route through updateVisibility and counts the visible routes. Because lineVisible is set only
 * there, isVisible reflects the most recent countVisible call.
 */
package unnamed;

import android.location.Location;

import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MapItem extends Element {

    public GeoPosition position;
    public double distance;
    public String durationMinutes;
    public ArrayList<Category> modalityCategories;
    public Category difficultyCategory;
    public ArrayList<Category> themeCategories;
    private boolean lineVisible;

    public static int countVisible(InfoClient client) {
        boolean hasNoTypes = true;
        boolean hasNoModes = true;

        Collection<Category> typeValues = client.getRouteThemeTypes().values();
        // A group with one category or none, or with no category both enabled and checked, counts
        // as no filter.
        if (typeValues.size() > 1) {
            hasNoTypes = true;
            for (Category item : typeValues) {
                if (item.enabled && item.checked) {
                    hasNoTypes = false;
                    break;
                }
            }
        }

        Collection<Category> modeValues = client.getRouteModalityTypes().values();
        if (modeValues.size() > 1) {
            hasNoModes = true;
            for (Category item : modeValues) {
                if (item.enabled && item.checked) {
                    hasNoModes = false;
                    break;
                }
            }
        }

        boolean hasNoDifficulty = true;
        Collection<Category> difficultyValues = client.getRouteDifficultyTypes().values();
        if (difficultyValues.size() > 1) {
            hasNoDifficulty = true;
            for (Category item : difficultyValues) {
                if (item.enabled && item.checked) {
                    hasNoDifficulty = false;
                    break;
                }
            }
        }

        int total = 0;
        for (MapItem item : client.getRouteLines().values()) {
            item.updateVisibility(hasNoTypes, hasNoModes, hasNoDifficulty);
            // A non-null inherited visible value overrides the filter result.
            if (item.visible == null ? item.lineVisible : item.visible) {
                total++;
            }
        }

        return total;
    }

    @Override
    public boolean isVisible() {
        return super.visible == null ? this.lineVisible : super.visible;
    }

    @Override
    public Location getLocation() {
        // Returns null when the route has no position.
        return this.position == null ? null : this.position.toLocation();
    }

    /**
     * With no active group the route is hidden. Otherwise it must pass every active group: its
     * difficulty category must be checked, and at least one of its modalities and one of its
     * themes must be checked. Only checked is tested here, not enabled.
     */
    public void updateVisibility(boolean hasNoTypes, boolean hasNoModes, boolean hasNoDifficulty) {
        this.lineVisible = false;
        if (hasNoTypes && hasNoModes && hasNoDifficulty) {
            return;
        }
        if (!hasNoDifficulty) {
            if (this.difficultyCategory == null || !this.difficultyCategory.checked) {
                return;
            }
        }
        // modalityCategories and themeCategories must be non-null whenever their filter is active.
        if (!hasNoModes) {
            boolean found = false;
            Iterator<Category> it = this.modalityCategories.iterator();
            while (it.hasNext()) {
                if (it.next().checked) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
        }
        if (!hasNoTypes) {
            boolean found = false;
            Iterator<Category> it = this.themeCategories.iterator();
            while (it.hasNext()) {
                if (it.next().checked) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
        }
        this.lineVisible = true;
    }
}
