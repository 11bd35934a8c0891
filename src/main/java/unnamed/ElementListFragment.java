/*
 * ListFragment counterpart of the grid base list, holding the same adapter, data source, sort
 * mode, cached location and InfoClient for subclasses. A subclass sets rootView, adapter and
 * dataSource. refreshAdapter then re-sorts the adapter with the data source's comparator and
 * redraws it. requestLocationIfNeeded asks the hosting BaseActivity for a location when distance
 * sort has none to work with. getDataSource and getSortMethod let the pager adapter reach these
 * fields from outside.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

/**
 * A list tab backed by an ElementDataSource. Query callbacks arrive from the hosting activity
 * through SearchQueryListener.
 */
public abstract class ElementListFragment extends ListFragment implements SearchQueryListener {
	protected View rootView;
	protected AppUtils.SortMode sortMethod;
	protected ArrayAdapter adapter;
	protected ElementDataSource dataSource;
	protected Location location;
	protected InfoClient infoClient;

	protected Intent createIntent(int pointId, Class<?> intentClass) {
		Intent intent = new Intent(getActivity(), intentClass);
		intent.putExtra("id", pointId);
		String title = getActivity().getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
		if (title != null) intent.putExtra("EXTRA_INIT_FILTER_TITLE", title);
		return intent;
	}

	public void setCount(int stringResource, int count) {
		((TextView) rootView.findViewById(R.id.count)).setText(getString(stringResource, count));
	}

	public void setDataSource(ElementDataSource dataSource) {
		this.dataSource = dataSource;
		// A sort mode chosen before the data source existed is handed over, so it is applied and
		// saved.
		if (this.sortMethod != null)
			this.dataSource.setSortMethod(sortMethod);

		TextView emptyText = (TextView) rootView.findViewById(R.id.empty);
		emptyText.setText(this.dataSource.getEmptyText(getMode()));
		// getListView needs the fragment's content view, so this runs only after the view has been
		// created.
		getListView().setEmptyView(emptyText);
	}

	protected void requestLocationIfNeeded() {
		// Asks only when distance sort is chosen, no location is cached and InfoClient is set. The
		// cast requires the host to be a BaseActivity.
		if (sortMethod == AppUtils.SortMode.distance && getLocation() == null && infoClient != null)
			((BaseActivity) getActivity()).requestLocation();
	}

	public void refreshAdapter() {
		// Both adapter and dataSource must be set. In distance mode with no location, the
		// comparator falls back to alphabetical order.
		adapter.sort(dataSource.getComparator());
		adapter.notifyDataSetChanged();
	}

	protected Location getLocation() {
		if (location == null)
			location = AppUtils.getLocation(infoClient);
		return location;
	}

	public String getMode() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			String mode = getArguments().getString("mode");
			return mode != null ? mode : "all";
		}

		// The mode defaults to "all", and fragment arguments must have been set.
		return getArguments().getString("mode", "all");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public ElementDataSource getDataSource() {
		return dataSource;
	}

	public AppUtils.SortMode getSortMethod() {
		return sortMethod;
	}
}
