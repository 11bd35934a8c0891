package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

public abstract class BaseListFragment extends Fragment {
	protected View rootView;
	protected AppUtils.SortMode sortMethod;
	protected ElementAdapter adapter;
	protected ElementDataSource dataSource;
	protected Location location;
	protected InfoClient infoClient;

    /**
     * Copies the filter title from the hosting activity's intent, so the opened screen carries the
     * same filter title.
     */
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

    //region Set data source/adapter
	public void setAdapter(ElementAdapter adapter) {
		((GridView) rootView.findViewById(R.id.list)).setAdapter(adapter);
		// The comparator comes from the data source, so with none set the adapter keeps its
		// current order.
		if (dataSource != null)
			adapter.sort(dataSource.getComparator());
	}

	/**
	 * rootView must already be inflated. A sort method set on the fragment overrides the data
	 * source's mode and is saved through it.
	 */
	public void setDataSource(ElementDataSource dataSource) {
		this.dataSource = dataSource;
		if (this.sortMethod != null)
			this.dataSource.setSortMethod(sortMethod);
		if (adapter != null)
			adapter.sort(this.dataSource.getComparator());

		TextView emptyText = (TextView) rootView.findViewById(R.id.empty);
		GridView list = (GridView) rootView.findViewById(R.id.list);
		emptyText.setText(this.dataSource.getEmptyText(getMode()));
		list.setEmptyView(emptyText);
	}
    //endregion


	protected Location getLocation() {
		if (location == null)
			location = AppUtils.getLocation(infoClient);
		return location;
	}

	public String getMode() {
        // Before API 12, Bundle has no getString(key, default), so the one-argument form is used
        // there. The mode defaults to "all".
        if (Build.VERSION.SDK_INT < 12) {
            String mode = getArguments().getString("mode");
            return mode != null ? mode : "all";
        }

		return getArguments().getString("mode", "all");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
