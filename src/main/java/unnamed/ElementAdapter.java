/*
 * Adapts a list of Element objects for an AdapterView and filters it by name. items is what the
 * view shows and allItems is the full list; both start as the list given to the constructor. A
 * filter run searches allItems without regard to case. When it publishes, items is replaced with
 * the list of matches, and from then on counts, item lookups, ids and sorting all work on that
 * list.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ElementAdapter extends ArrayAdapter implements Filterable {
    /**
     * The list currently shown. After a filter it is a new list that holds only the matches.
     */
    ArrayList<? extends Element> items;
    ArrayList<? extends Element> allItems;

    private ItemFilter filter = new ItemFilter();
    public ElementAdapter(Context context, int textViewResourceId,
                          ArrayList items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.allItems = items;
    }

    public Element getElement(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getElement(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the element ids, not the positions.
        return items.get(position).getId();
    }

    @Override
    public void sort(Comparator comparator) {
        // A search leaves items as a list of its own, so the shown list is sorted too.
        Collections.sort(items, comparator);
        super.sort(comparator);
    }

    private class ItemFilter extends Filter {
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes the match ignore case, and an empty constraint matches
            // every item. The constraint must not be null.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            ArrayList<? extends Element> list = allItems;
            int count = list.size();
            // The new list is sized for the worst case, in which every item matches.
            ArrayList<Element> nlist = new ArrayList<Element>(count);
            Element item;
            for (int i = 0; i < count; i++) {
                item = list.get(i);
                if (item.name.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // allItems is left untouched here, so a later, shorter query can widen the results
            // again.
            items = (ArrayList<Element>) results.values;
            notifyDataSetChanged();
        }
    }
}
