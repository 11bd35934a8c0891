/*
 * List screen for points. onCreate stores the application object and reads the mode and sort
 * order; onViewCreated then calls loadPoints. loadPoints installs a PointListProvider as the data
 * source, picks points by mode, opens the detail screen directly when exactly one point matches,
 * and sets a sorted PointListAdapter. Search text is forwarded to the adapter's filter, and
 * showPointsForIds replaces the list with points of the given category ids.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;

import java.util.ArrayList;

public class PointListFragment extends ElementListFragment {

    /**
     * The provider understands all, filter, favorites and viewed; any other mode yields an empty
     * list.
     */
    private String mode = "all"; // by default, we use all
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // Must be set before loadArguments, which reads the default sort order from it.
        infoClient = (InfoClient) getActivity().getApplicationContext();
        loadArguments();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
       	menuInflater.inflate(R.menu.search, menu);
    	menuInflater.inflate(R.menu.gc_list_filter, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);        
        loadPoints();
    }
    
    private void openPointInfo(Element item) {
    	startActivity(createIntent(item.getId(), GCPointInfoActivity.class));
    }
    
	public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;

        setListAdapter(this.adapter);
        // The count reflects the adapter at the moment it is set, before any filtering.
        setCount(R.string.point_count, this.adapter.getCount());
    }
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// Every adapter item must be a Point.
    	openPointInfo((Point) adapter.getItem(position));
	}
    
    @Override
    public void setQuery(String text) {
		adapter.getFilter().filter(text);
    }

    public void showPointsForIds(ArrayList<Integer> pointIds) {
    	// Needs loadPoints to have run first, because that is where dataSource becomes a
    	// PointListProvider.
    	PointListProvider pointListProvider = (PointListProvider) dataSource;
        // These ids are matched against each point's category id, and only visible points are
        // kept.
        ArrayList<Point> points = pointListProvider.getPointsByIds(pointIds);
        ArrayAdapter<Element> adapter = new PointListAdapter(getActivity(), R.layout.gc_list_item, points);

		adapter.sort(dataSource.getComparator());
        setAdapter(adapter);
    }

	@Override
	public void onQueryChanged(String filterText) {
		setQuery(filterText);
	}

    protected void loadArguments() {
        mode = getMode();
        // The argument is a SortMode ordinal and defaults to the app's sort order; an out-of-range
        // ordinal throws ArrayIndexOutOfBoundsException.
        sortMethod = AppUtils.SortMode.values()[getArguments().getInt("EXTRA_SORT_METHOD", infoClient.getSortMethod().ordinal())];
    }
    
    public void loadPoints() {    	
		PointListProvider pointListProvider = new PointListProvider(infoClient);
        setDataSource(pointListProvider);

        ArrayList <Point> points = pointListProvider.getPointsByFilter(mode);

        // A single match opens its detail screen, but the one-item list below is still built, so
        // going back shows it.
        if (points.size() == 1) {
        	openPointInfo(points.get(0));
        }
        
        ArrayAdapter<Element> adapter = new PointListAdapter(getActivity(), R.layout.gc_list_item, points);

		// Sorted with the provider's comparator, the same source showPointsForIds uses.
		adapter.sort(pointListProvider.getComparator());
        setAdapter(adapter);        
		requestLocationIfNeeded();
    }
}
