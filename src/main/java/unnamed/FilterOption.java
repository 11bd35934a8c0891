/*
 * Holds one selectable filter option: display texts, icon, selection state, two counters, child
 * values, a map tile URL with its zoom range, and a sort order. Options sort by order and compare
 * equal by title.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class FilterOption implements Comparable {
    private static Object lock = new Object();
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public Drawable icon = null;
    public boolean selected = false;
    public String key = null;
    public int countA = 0;
    public int countB = 0;
    public Integer order = 0;
    public List<FilterValue> children = new ArrayList<FilterValue>();
    public String tileUrl;
    public int maxZoom;
    public int minZoom;

    public FilterOption() {

    }

    public FilterOption(String title, String subtitle, String description, boolean selected, int order) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.selected = selected;
        this.key = key;
        this.order = order;
        this.countA = countA;
        this.countB = countB;
    }

    /**
     * Both orders must be non-null.
     */
    public int compareOrder(FilterOption another) {
        return  this.order.compareTo(another.order);
    }

    @Override
    public int compareTo(Object another) {
        return compareOrder((FilterOption) another);
    }

    /**
     * Options with a null title equal nothing; o must be a FilterOption.
     */
    @Override
    public boolean equals(Object o) {
        FilterOption _another = (FilterOption)o;
        if (this.title == null || _another.title == null) return false;
        return this.title.equals(_another.title);
    }


}
