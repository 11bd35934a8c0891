/*
 * Builds a scrollable filter screen of checkable lists for point types and for route modalities,
 * themes and difficulties, and reports the checked ids to the host activity when the fragment
 * stops. onViewCreated calls initFilters once. initFilters sets the sort radio buttons from the
 * intent, then runs a task through the InfoClient whose background step asks showTypeList and
 * showRouteLists for sections. Those methods post their view work to the UI thread, where each
 * section gets a header with a select-all checkbox and a ListView stretched to fit its rows.
 * Shared boolean flags stop sections being built twice and record which selections changed since
 * onStart.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementFilterFragment extends BaseFragment {

    ScrollView contentView;
    LayoutInflater inflater;
    InfoClient infoClient;
    private PointArrayAdapter typeAdapter;
    private CheckableItemAdapter routeAdapter;
    private CheckableItemAdapter difficultyAdapter;
    private CheckableItemAdapter thematicAdapter;
    /**
     * Set as soon as the load task is started, not when it finishes, so a recreated view (which
     * reuses contentView) does not run initFilters again.
     */
    private boolean filtersLoaded = false;

    AsyncTask<Object, Void, Void> loadTask = null;
    /**
     * typeAdded and routesAdded are set only when a section actually got rows and an adapter;
     * applySelections reads them before touching typeAdapter or routeAdapter.
     */
    private boolean typeAdded = false;
    private boolean routesAdded = false;
    /**
     * typeListShown and routesShown are set before any view work is posted, so a second request
     * returns at once even if the first found no rows.
     */
    private boolean typeListShown = false;
    private boolean routesShown = false;
    /**
     * Set by restoreSortOrder and never cleared in this class, so once initFilters has run every
     * stop reports the built sections.
     */
    private boolean sortChanged = false;
    /**
     * typeChanged and routeChanged are set by row clicks and cleared in onStart; header select-all
     * presses do not set them.
     */
    private boolean typeChanged = false;
    private boolean routeChanged = false;


    public ElementFilterFragment() {
    }

    /**
     * Inflates a title row for listView's section, wires its checkbox to check or uncheck every
     * row of the list, and adds the row to the container. When pressed, the checkbox casts the
     * list's adapter to CheckableItemAdapter, so the adapter set on listView afterwards must be
     * one.
     */
    private void addSectionHeader(int resourceTitle, final ListView listView) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.filter_row_title,
                (ViewGroup) contentView.findViewById(R.id.container), false);
        ((TextView) layout.findViewById(R.id.title)).setText(resourceTitle);

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only user presses act on the rows; the programmatic setChecked(true) below also
                // fires this listener, but isPressed is false then, so the rows keep the state
                // their adapter gave them.
                if (compoundButton.isPressed()) {
                    compoundButton.setChecked(b);
                    CheckableItemAdapter adapter = (CheckableItemAdapter) listView.getAdapter();
                    // Rows are addressed by adapter id, the key setChecked stores by; e.g. 3 rows
                    // give three setChecked calls with b, then one notifyDataSetChanged redraws
                    // them.
                    for (int i = 0; i < listView.getCount(); i++) {
                        long id =adapter.getItemId(i);
                        adapter.setChecked(id, b);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Callers already run on the UI thread, where runOnUiThread executes the runnable at once,
        // so the header lands in the container before the caller adds its ListView below it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        ((ViewGroup)contentView.findViewById(R.id.container)).addView(layout);
                // The header always starts checked, whatever the rows' own states are.
                checkBox.setChecked(true);
            }
        });
    }

    /**
     * Sets listView's height to the summed measured heights of all adapter rows plus the dividers
     * between them, so the list shows every row without scrolling inside the ScrollView. Does
     * nothing when the list has no adapter.
     */
    public static void fitListHeight(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter != null) {
            int totalHeight = 0;
            int width = listView.getWidth();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View mView = mAdapter.getView(i, null, listView);
                // A height spec of 0 is UNSPECIFIED with size 0, letting each row take its natural
                // height; every getView call builds a fresh row because no convert view is passed.
                mView.measure(widthSpec, 0);
                totalHeight += mView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows: e.g. 3 rows of 48 px with a 2 px divider give 144 +
            // 2 * 2 = 148 px.
            params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * The sort UI is set up synchronously here; the sections are filled by the load task
     * afterwards, with the spinner shown from onPreExecute until onPostExecute hides it.
     */
    private void initFilters() {
        restoreSortOrder();

        // -1 means no initial filter, so every section is offered with all categories; otherwise
        // the filter's conditions choose the sections and the layer getters narrow the categories.
        final int filterId = this.getActivity().getIntent().getIntExtra("EXTRA_INIT_FILTER_ID", -1);

        if (filterId > -1) {
            FilterGroup filter = infoClient.getFilterById(filterId);
            // filterBy must name a FilterType constant; valueOf throws otherwise.
            GCInitFilters.FilterType filterBy = GCInitFilters.FilterType.valueOf(filter.filterBy);
            // A filter by map hides the sort options; any other filter type shows them.
            if (filterBy == GCInitFilters.FilterType.map) {
                contentView.findViewById(R.id.sort_container).setVisibility(View.GONE);

            } else {
                contentView.findViewById(R.id.sort_container).setVisibility(View.VISIBLE);
            }
        }

        this.loadTask = new AsyncTask<Object, Void, Void>() {
            protected Void loadLayers(Object... params) {
                // Only sections named by a condition element are built: point builds the type
                // list, route builds the three route lists, any other element is ignored. Repeated
                // elements do nothing more because of the shown flags.
                if (filterId > -1) {
                    FilterGroup filter = infoClient.getFilterById(filterId);

                    for (FilterGroup.FilterCondition condition : filter.getConditions()) {
                        switch (condition.element) {
                            case "point" :
                                showTypeList();
                                break;
                            case "route" :
                                showRouteLists();
                                break;
                        }
                    }
                } else {
                    // With no initial filter both kinds of section are requested.
                    showTypeList();
                    showRouteLists();
                }

                return null;
            }

            protected void showResults(Void result) {
                contentView.findViewById(R.id.container).setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            protected Void doInBackground(Object[] params) {
                // loadLayers runs on the background thread; the section building it triggers is
                // posted to the UI thread.
                return loadLayers(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                showResults(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
                setLoadingProgress(20);
            }
        };

        infoClient.executeTask(this.loadTask);
        this.filtersLoaded = true;
    }

    /**
     * With no initial filter returns every known point type; otherwise looks up each id from
     * getFilteredIds in the point types, keeping that list's order.
     */
    private ArrayList<Category> getTypeLayers() {
        ArrayList<Category> pointLayers = null;
        int filterId = this.getActivity().getIntent().getIntExtra("EXTRA_INIT_FILTER_ID", -1);

        if (filterId == -1 ) {
            pointLayers = new ArrayList<Category>(infoClient.getPointTypes().values());
        } else {
            ArrayList<Integer> filteredIds = this.infoClient.getFilteredIds();
            pointLayers = new ArrayList<Category>(filteredIds.size());

            for (Integer id : filteredIds) {
                pointLayers.add(infoClient.getPointTypes().get(id));
            }
        }
        return pointLayers;
    }

    /**
     * Returns all route modalities with no initial filter; otherwise only the in-use ones that are
     * visible, logging and skipping null entries. getThematicLayers and getDifficultyLayers follow
     * the same rule for themes and difficulties. Order follows the HashMap's iteration, not the
     * keys.
     */
    private ArrayList<Category> getRouteLayers() {
        ArrayList<Category> modalityLayers = null;
        int filterId = this.getActivity().getIntent().getIntExtra("EXTRA_INIT_FILTER_ID", -1);

        if (filterId == -1 ) {
            modalityLayers = new ArrayList<Category>(infoClient.getRouteModalityTypes().values());
        } else {
            HashMap<Integer, Category> layers = this.infoClient.getRouteModalityTypesInUse();
            modalityLayers = new ArrayList<Category>();

            Category layer;
            for (Category l : layers.values()) {
                layer = l;
                if (layer == null) { Log.e("LayerControlFragment", "Layer is null"); continue; }
                if (layer.visible) modalityLayers.add(layer);
            }
        }
        return modalityLayers;
    }

    private ArrayList<Category> getThematicLayers() {
        ArrayList<Category> themeLayers = null;
        int filterId = this.getActivity().getIntent().getIntExtra("EXTRA_INIT_FILTER_ID", -1);

        if (filterId == -1 ) {
            themeLayers = new ArrayList<Category>(infoClient.getRouteThemeTypes().values());
        } else {
            HashMap<Integer, Category> layers = this.infoClient.getRouteThemeTypesInUse();
            themeLayers = new ArrayList<Category>();

            Category layer;
            for (Category l : layers.values()) {
                layer = l;
                if (layer == null) { Log.e("LayerControlFragment", "Layer is null"); continue; }
                if (layer.visible) themeLayers.add(layer);
            }
        }
        return themeLayers;
    }

    private ArrayList<Category> getDifficultyLayers() {
        ArrayList<Category> difficultyLayers = null;
        int filterId = this.getActivity().getIntent().getIntExtra("EXTRA_INIT_FILTER_ID", -1);

        if (filterId == -1 ) {
            difficultyLayers = new ArrayList<Category>(infoClient.getRouteDifficultyTypes().values());
        } else {
            HashMap<Integer, Category> layers = this.infoClient.getRouteDifficultyTypesInUse();
            difficultyLayers = new ArrayList<Category>();
            Category layer;

            for (Category l : layers.values()) {
                layer = l;
                if (layer == null) { Log.e("LayerControlFragment", "Layer is null"); continue; }
                if (layer != null && layer.visible) difficultyLayers.add(layer);
            }
        }
        return difficultyLayers;
    }

    /**
     * Checks the radio matching the EXTRA_SORT_METHOD index into AppUtils.SortMode.values(). A
     * missing extra (-1) selects distance; any mode other than distance selects alphabetical. An
     * index at or past the number of modes throws ArrayIndexOutOfBoundsException.
     */
    private void restoreSortOrder() {
        int sortMode = this.getActivity().getIntent().getIntExtra("EXTRA_SORT_METHOD", -1);
        AppUtils.SortMode sort = AppUtils.SortMode.distance;
        if (sortMode > -1) sort = AppUtils.SortMode.values()[sortMode];
        switch (sort) {
            case distance:
                ((RadioButton) contentView.findViewById(R.id.action_sort_position)).setChecked(true);
                break;
            default:
                ((RadioButton) contentView.findViewById(R.id.action_sort_alphabetically)).setChecked(true);
                break;
        }
        // Marks the sort as changed so applySelections reports at the next stop even if no row was
        // clicked.
        sortChanged = true;
    }

    /**
     * The activity must implement FilterCallbacks for points and MapFragmentListener for routes. A
     * section is reported only if it was built; a theme or difficulty section that was not built
     * reports no ids.
     */
    private void applySelections() {
        // Points are reported only for a built type section, and only if the sort was set or a
        // type row was clicked since onStart.
        if (typeAdded && (sortChanged || typeChanged))
            ((FilterCallbacks) getActivity()).onPointsChanged(typeAdapter.getCheckedIds());
        if (routesAdded && (sortChanged || routeChanged))
            ((MapFragmentListener) getActivity()).onFilterChanged(
                    routeAdapter.getCheckedIds(),
                    thematicAdapter == null ? new ArrayList<Integer>() : thematicAdapter.getCheckedIds(),
                    difficultyAdapter == null ? new ArrayList<Integer>() : difficultyAdapter.getCheckedIds());
    }

    /**
     * Requests the point-type section once. getTypeLayers and all view work run on the UI thread;
     * an empty list leaves the section unbuilt and typeAdded false.
     */
    public void showTypeList() {
        if (typeListShown) return;
        typeListShown = true;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Category> pointLayers = getTypeLayers();
                if (pointLayers.size() == 0) return;

                typeAdded = true;
                typeAdapter = new PointArrayAdapter(getActivity(), R.layout.row_type_adapter,
                        pointLayers);
                ListView typeListView = new ListView(getContext());

                // The header goes in before the list so it appears above it.
                addSectionHeader(R.string.punts_tipus, typeListView);

                LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.container);
                layout.addView(typeListView);

                // The list is attached to the container before fitListHeight so it has an adapter
                // and layout params to size.
                typeListView.setAdapter(typeAdapter);
                fitListHeight(typeListView);
                // A click flips the row's checkbox and stores its new state under the row id; the
                // listener drives the box rather than the box handling the tap itself.
                typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                            long id) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                        cb.toggle();
                        typeAdapter.setChecked(id, cb.isChecked());
                        typeChanged = true;
                    }
                });
            }
        });
    }

    /**
     * Sets the spinner progress directly, so it must run on the UI thread; initFilters calls it
     * from onPreExecute.
     */
    public void setLoadingProgress(int percentage) {
        ProgressBar progress = (ProgressBar) contentView.findViewById(R.id.loading_spinner);
        progress.setProgress(percentage);
    }

    /**
     * Requests the three route sections once: modality, theme and difficulty. Each is built by its
     * own runnable posted in that order, so they appear in the container in that order, each only
     * if its layer list is non-empty. Only the modality section sets routesAdded, so theme and
     * difficulty choices are reported only alongside modalities.
     */
    public void showRouteLists() {
        if (routesShown) return;
        routesShown = true;
        // Without a context no ListView can be created; routesShown is already set, so the
        // sections are not retried later.
        if (this.getContext() == null) return;

        // Shared by all three lists: it takes the adapter from the clicked AdapterView, so each
        // click updates its own section's adapter.
        AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                cb.toggle();
                CheckableItemAdapter adapter = (CheckableItemAdapter) adapterView.getAdapter();
                adapter.setChecked(id, cb.isChecked());
                routeChanged = true;
            }
        };

        final ListView routeModalityListView = new ListView(this.getContext());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Category> routeLayers = getRouteLayers();
                if (routeLayers.size() == 0) return;

                routesAdded = true;

                addSectionHeader(R.string.rutes_modalitats, routeModalityListView);

                routeAdapter = new CheckableItemAdapter(
                        getActivity(),
                        R.layout.row_type_adapter, routeLayers);
                LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.container);
                layout.addView(routeModalityListView);
                routeModalityListView.setAdapter(routeAdapter);
                fitListHeight(routeModalityListView);
                routeModalityListView.setOnItemClickListener(itemClickedListener);
            }
        });

        final ListView routeThematicListView = new ListView(this.getContext());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Category> routeLayers = getThematicLayers();
                // With no themes thematicAdapter stays null, and applySelections passes an empty
                // list in its place; difficulties below behave the same.
                if (routeLayers.size() == 0) return;

                addSectionHeader(R.string.rutes_tematiques, routeThematicListView);
                thematicAdapter = new CheckableItemAdapter(
                        getActivity(),
                        R.layout.row_type_adapter, routeLayers);

                ((LinearLayout) contentView.findViewById(R.id.container)).addView(routeThematicListView);
                routeThematicListView.setAdapter(thematicAdapter);
                fitListHeight(routeThematicListView);

                routeThematicListView.setOnItemClickListener(itemClickedListener);
            }
        });

        final ListView routeDifficultyListView = new ListView(this.getContext());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Category> routeLayers = getDifficultyLayers();
                if (routeLayers.size() == 0) return;
                addSectionHeader(R.string.rutes_dificultats, routeDifficultyListView);
                difficultyAdapter = new CheckableItemAdapter(
                        getActivity(),
                        R.layout.row_type_adapter, routeLayers);


                ((LinearLayout) contentView.findViewById(R.id.container)).addView(routeDifficultyListView);
                routeDifficultyListView.setAdapter(difficultyAdapter);
                fitListHeight(routeDifficultyListView);
                routeDifficultyListView.setOnItemClickListener(itemClickedListener);
            }
        });
    }

    /**
     * Makes the spinner's parent visible and resets progress to 0. The visibility change is
     * posted; the reset runs on the calling thread, which from onPreExecute is the UI thread.
     */
    protected void showLoading() {
        if (this.getActivity() == null) return;
        final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.loading_spinner);

        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((View) progressBar.getParent()).setVisibility(View.VISIBLE);
            }
        });
        progressBar.setProgress(0);
    }

    /**
     * Hides the spinner's parent; does nothing once the fragment has no activity.
     */
    protected void hideLoading() {
        if (this.getActivity() == null) return;
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((View) contentView.findViewById(R.id.loading_spinner).getParent()).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an InfoClient; every data lookup in this fragment goes
        // through it.
        this.infoClient = (InfoClient) getActivity().getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        // contentView is inflated only once per fragment instance and returned again on later view
        // creations, keeping the built sections; filtersLoaded then stops a second build.
        if (contentView == null) {
            contentView = (ScrollView) inflater.inflate(R.layout.fragment_element_filter, container, false);
        }

        return contentView;
    }

    @Override
    public void onStart() {
        // Clears click tracking so applySelections reacts only to clicks made since the fragment
        // last started.
        this.typeChanged = false;
        this.routeChanged = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        // Selections are reported on every stop, before the superclass's onStop runs.
        this.applySelections();
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initFilters needs contentView, so it runs here after onCreateView rather than in
        // onCreate.
        if (!this.filtersLoaded) initFilters();
    }

}
