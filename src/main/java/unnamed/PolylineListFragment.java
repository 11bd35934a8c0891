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
import com.talritro.gtviewer.polylines.info.GCPolylinesInfoActivity;

import java.util.ArrayList;

public class PolylineListFragment extends ElementListFragment {

    private String filterMode = "all";

    protected void readArguments() {
        // Defaults to "all" when the mode argument is absent.
        filterMode = getArguments().getString("mode", filterMode);  //coge el modo de la lista
        // The stored value is an enum ordinal; without it the client's current sort mode is used.
        // An out-of-range ordinal throws.
        sortMethod = AppUtils.SortMode.values()[getArguments().getInt("EXTRA_SORT_METHOD", infoClient.getSortMethod().ordinal())]; //coge el sort method, por defecto el del cliente
    }

    private void startPolylineInfo(Element item) {
        startActivity(createIntent(item.getId(), GCPolylinesInfoActivity.class));  //hace el startActivity hacia polylineInfoActivity
    }

    public void loadList() {
        PolylineListLoader dataSource = new PolylineListLoader(infoClient);
        setDataSource(dataSource);
        // When exactly one route matches, its info screen opens straight away, and the list is
        // still built behind it.
        ArrayList<Route> polylines = dataSource.filterByMode(filterMode);
        if (polylines.size() == 1) {
            startPolylineInfo(polylines.get(0));
        }
        ArrayAdapter adapter = new PolylineAdapter(getActivity(), R.layout.gc_list_item, polylines); //crea un polylineAdapter
        adapter.sort(dataSource.getComparator());
        showAdapter(adapter);
        requestLocationIfNeeded();
    }

    public void showAdapter(ArrayAdapter adapter) {  //crea el adapter - donde se pone la información
        this.adapter = adapter;  //añade el adapter
        setListAdapter(adapter);
        setCount(R.string.polyline_count, adapter.getCount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // infoClient has to be set before readArguments, which reads the client's default sort
        // method.
        infoClient = (InfoClient) getActivity().getApplicationContext();
        readArguments();  //lee los argumentos - MODE y el SORTMETHOD
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gc_list_filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        startPolylineInfo((Route) adapter.getItem(position)); //obtiene el valor por posicion y startPolylineInfo
    }

    //filtra la lista por el texto buscado
    @Override
    public void setQuery(String query) {
        ((ElementAdapter) getListAdapter()).getFilter().filter(query);
    }

    /**
     * Depends on loadList having set dataSource to a PolylineListLoader. Any empty category list
     * yields an empty result.
     */
    public void filterAndShow(ArrayList<Integer> moda, ArrayList<Integer> tema, ArrayList<Integer> difi){
        ArrayList<Route> polylines = ((PolylineListLoader) dataSource).filterPolylinesStrict(moda,tema,difi); //crea un arraylist
        ArrayAdapter adapter = new PolylineAdapter(getActivity(), R.layout.gc_list_item, polylines); //un nuevo polylineAdapter
        adapter.sort(dataSource.getComparator()); //lo reordena
        showAdapter(adapter); //lo pinta
    }

    //para que se filtre automaticamente
    @Override
    public void onQueryChanged(String newText) {
        setQuery(newText);
    }

}
