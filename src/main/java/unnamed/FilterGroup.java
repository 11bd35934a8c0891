/*
 * Describes one filter group parsed from JSON: its id, name, code, free-form attributes, the
 * filter type name in filterBy, a values array of conditions, optional extra data, child groups
 * and a sort order. Groups sort by order and compare equal by id, with hashCode kept consistent.
 * getConditions turns the values array into FilterCondition objects, each naming an element, a
 * filter field and its allowed values.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterGroup implements Comparable<Object> {

    /**
     * The identifier of the filter_group.
     */
    public Integer id;
    public String name;
    public String code;
    private JSONObject attributes;
    /**
     * The fields to filter the filter_group by.
     */
    public String filterBy;
    public JSONArray values;

    public String tabColor;
    public String visualImage;

    public Drawable icon = null;

    public Integer order = 0;

    public List<FilterGroup> children;

    public AppUtils.SortMode sortMethod = null;
    public JSONObject extra;
    public Drawable selectedIcon = null;

    public FilterGroup(Integer id) {
        this.id = id;
    }

    public FilterGroup(Integer id, String name, String code, JSONObject attributes, String filterBy, JSONArray values, JSONObject extra, Integer order, AppUtils.SortMode sortMode) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.attributes = attributes;
        this.filterBy = filterBy;
        this.values = values;
        this.extra = extra;
        this.order = order;
        this.sortMethod = sortMode;
    }

    public FilterGroup(String name, String code, Integer order) {
        this.name = name;
        this.code = code;
        this.order = order;
    }

    /**
     * Both orders must be non-null; a null order, possible through the full constructor, makes
     * this throw NullPointerException.
     */
    public int compareOrder(FilterGroup another) {
        return this.order.compareTo(another.order);
    }

    /**
     * Returns null when there are no attributes, the key is absent or reading it fails.
     */
    public String getAttribute(String key) {
        String retr = null;

        if (this.attributes != null && this.attributes.has(key)) {
            try {
                retr = this.attributes.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retr;
    }

    /**
     * False unless the attributes hold an available entry readable as a boolean.
     */
    public boolean isAvailable() {
        boolean retr = false;

        if (this.attributes != null && this.attributes.has("available")) {
            try {
                retr = this.attributes.getBoolean("available");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retr;
    }

    /**
     * Each entry must be an object with a value array; element and filter_by default to empty
     * strings. The first malformed entry ends parsing: of three entries where the second lacks
     * value, only the first is returned.
     */
    public List<FilterCondition> getConditions() {
        List<FilterCondition> conditions = new ArrayList<FilterCondition>();
        if (this.values == null || this.values.length() <=0) return conditions;

        try {
            for (int i =0; i< this.values.length(); i++) {
                JSONObject condition = this.values.getJSONObject(i);
                conditions.add(new FilterCondition(condition.optString("element"),
                        condition.optString("filter_by"), condition.getJSONArray("value")));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return conditions;
    }

    public boolean hasExtra() {
        return extra != null;
    }


    @Override
    public int compareTo(Object another) {
        return compareOrder((FilterGroup) another);
    }

    /**
     * A blank value, or the literal text null, counts as no visual image.
     */
    public boolean hasVisualImage() {
        return this.visualImage != null && !this.visualImage.trim().equals("") &&
                !this.visualImage.trim().equals("null");

    }

    public boolean hasTabColor() {
        return this.tabColor != null && !this.tabColor.trim().equals("") &&
                !this.tabColor.trim().equals("null");

    }

    @Override
    public boolean equals(Object o) {
        // A group without an id equals nothing, not even itself; o must be a FilterGroup.
        if (this.id == null) return false;
        FilterGroup _another = (FilterGroup)o;
        if (_another.id == null) return false;
        return this.id.equals(_another.id);
    }

    /**
     * Matches equals: groups with the same id hash alike.
     */
    @Override
    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }

    /**
     * An inner, non-static class, so each condition keeps a reference to the FilterGroup that
     * built it.
     */
    public class FilterCondition {
        public String element;
        public String filterValue;
        public List<String> allowedValues;

        public FilterCondition(String element, String filterValue, JSONArray allowedValues) {
            this.element = element;
            this.filterValue = filterValue;

            this.allowedValues = new ArrayList<String>();
            try {
                // A read error stops the copy, keeping the values read so far.
                for (int i=0; i< allowedValues.length(); i++) {
                    this.allowedValues.add(allowedValues.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
