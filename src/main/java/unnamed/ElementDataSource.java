/*
 * Supplies elements for a list, filtered by name and sorted by the current sort mode. Subclasses
 * provide the element map through getElements and set the alphabetical and distance comparators.
 * The filter reads that map, keeps the elements whose names contain the query, sorts the matches
 * with sortList and, when it publishes, stores them in filteredItems. The sort mode is read lazily
 * from InfoClient and each change is saved back to it, and the device location is cached in
 * lastLocation for distance sorting.
 */
package unnamed;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class ElementDataSource implements Filterable {
	/**
	 * Result of the latest filter run; it stays null until the first run publishes.
	 */
	public ArrayList filteredItems;
	protected AppUtils.SortMode sortMethod;
	protected Bundle extras;
	protected InfoClient infoClient;

	private Filter filter;
	protected Location lastLocation;
	public Comparator<Element> alphabeticalComparator;
	public Comparator<Element> distanceComparator;

	public ElementDataSource(InfoClient infoClient) {
		this.infoClient = infoClient;
		filter = new ElementFilter();
	}

	public String getDefaultEmptyText() {
		return infoClient.getString(R.string.list_empty);
	}

	public String getEmptyText(String mode) {
		return infoClient.getString(R.string.list_empty);
	}
	protected abstract HashMap<Integer, ? extends Element> getElements();

	@Override
	public Filter getFilter() {
		return filter;
	}

	public Bundle getExtras() {
		// Never returns null. Without extras it returns a new empty Bundle, which is not stored.
		return extras == null ? new Bundle() : extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}


	//region Sorting methods
	public void setSortMethod(AppUtils.SortMode sortMethod) {
		this.sortMethod = sortMethod;
		// The mode is saved in InfoClient, so a later getSortMethod on a fresh data source reads
		// it back. sortMethod must not be null, since toString is called on it for the log.
		infoClient.saveSortMethod(sortMethod);
		Log.d("ElementDataSource", "Set sort method: "+sortMethod.toString());
	}

	public AppUtils.SortMode getSortMethod() {
		// The saved mode is loaded from InfoClient the first time it is needed.
		if (sortMethod == null)
			sortMethod = infoClient.getSortMethod();
		return sortMethod;
	}

	protected void computeDistances(ArrayList<? extends Element> items) {
		// Without a location, the distances keep whatever values they held before.
		if (getLocation() != null) {
			Location lastLocation = getLocation();
			for (Element i : items) {
				i.distance = i.getLocation().distanceTo(
						lastLocation);
			}
		}
	}

	public ArrayList sortByDistance(ArrayList<? extends Element> items) {
		// Without a location, the list comes back in its incoming order, unsorted.
		if (getLocation() != null) {
			computeDistances(items);
			Collections.sort(items, distanceComparator);
		}
		return items;
	}

	public ArrayList sortAlphabetically(ArrayList<? extends Element> items) {
		Collections.sort(items, alphabeticalComparator);
		return items;
	}

	protected ArrayList sortList(ArrayList<? extends Element> items) {
		// Modes other than distance and alphabetical leave the list in the order it arrived in.
		switch (getSortMethod()) {
			case distance:
				items = sortByDistance(items);
				break;
			case alphabetical:
				items = sortAlphabetically(items);
				break;
		}
		return items;
	}

	public Comparator<Element> getComparator() {
		Comparator<Element> comparator = null;
		// Any mode other than the two handled here yields a null comparator.
		switch (getSortMethod()) {
			case distance:
				// This checks a fresh location from AppUtils, not the cached lastLocation.
				if (AppUtils.getLocation(infoClient) != null) {
					comparator = distanceComparator;
					break;
				}
				// Without a location, fall back to alphabetical order
			case alphabetical:
				comparator = alphabeticalComparator;
				break;
		}
		return comparator;
	}
	//endregion

	protected Location getLocation() {
		if (lastLocation == null)
			lastLocation = AppUtils.getLocation(infoClient);

		return lastLocation;
	}

	class ElementFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new Filter.FilterResults();
			String filterString = constraint.toString().toLowerCase();
			// The map is fetched again on each run, so the filter sees the current elements.
			// Android's Filter runs this method on a worker thread.
			HashMap<Integer, ? extends Element> elements = getElements();

			int count = elements.size();

			ArrayList results = new ArrayList(count);

			// HashMap key order is unspecified, so the matches have no defined order until
			// sortList runs.
			for (int i : elements.keySet()) {
				if (elements.get(i).getName().toLowerCase().contains(filterString)) results.add(elements.get(i));
			}

			results = sortList(results);

			result.values = results;
			result.count = results.size();
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredItems = (ArrayList) results.values;
		}
	}

}
