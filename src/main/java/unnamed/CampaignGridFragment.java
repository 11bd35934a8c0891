/*
 * Shows a grid of campaigns chosen by the fragment arguments and opens a campaign's detail
 * activity on tap. onCreate takes InfoClient and reads the mode, shop, filter and sort arguments.
 * onCreateView adds a coloured season header when the initial filter has a season condition.
 * onViewCreated builds the list through CampaignListProvider, then wires item clicks and a scroll
 * listener that shows the distance to the first visible campaign's shop. Search queries go to the
 * adapter's filter, so setQuery needs loadList to have run first.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.campaings.info.GCCampaignInfoActivity;

import java.util.ArrayList;

public class CampaignGridFragment extends BaseListFragment implements AdapterView.OnItemClickListener, SearchQueryListener {
    private String mode = "all";
    private int shopId = 0;
    private int initFilterId = 0;
    private ArrayList<String> filterIds = new ArrayList<>();
    private CampaignAdapter campaignAdapter;


    /**
     * Returns an empty string when there is no location or when the shop id is not in the point
     * map. Otherwise it returns the distance label, a space, the formatted distance and " km".
     */
    private String getDistanceText(int shopId) {
        String distance;
        if (getLocation() != null) {
            Point shop = infoClient.getPoints().get(shopId);
            if (shop == null) {
                distance = "";
            } else {

                String formated = AppUtils.formatDistance(getLocation(), shop.getLocation());
                distance = infoClient.getString(R.string.distance) + " " + formated + " km";
            }
        } else {
            // No location provided
            distance = "";
        }

        return distance;
    }

    /**
     * Opens the details screen of the given campaign.
     */
    private void openCampaign(Element campaign) {
        Intent intent = createIntent(campaign.getId(), GCCampaignInfoActivity.class);

        if (mode.equals("id_shop")) {
            intent.putExtra("FROM_SHOP", true);
        }

        startActivity(intent);
    }

    private void readArguments() {
        if (getArguments() != null) {
            shopId = getArguments().getInt("id_shop", 0);
            // Missing keys keep the defaults: shop 0, mode "all" and initial filter 0.
            mode = getArguments().getString("mode", mode);

            filterIds = getArguments().getStringArrayList("filter");
            initFilterId = getArguments().getInt("EXTRA_INIT_FILTER_ID", 0);

            // The stored ordinal indexes AppUtils.SortMode.values() and defaults to InfoClient's
            // current sort; an ordinal outside the enum's range throws. infoClient must be set
            // first, which onCreate does before calling this method.
            sortMethod = AppUtils.SortMode.values()[getArguments().getInt("EXTRA_SORT_METHOD", infoClient.getSortMethod().ordinal())];
        }
    }

    public void loadList() {
        CampaignListProvider dataSource = new CampaignListProvider(infoClient);
        setDataSource(dataSource);
        // Extras are set before loading because loadCampaigns reads the shop id and the type
        // filter from them.
        dataSource.setExtras(getArguments());
        ArrayList<? extends Element> campaigns = dataSource.loadCampaigns(mode, initFilterId);
        Log.d("CampaignListFragment", "Campaign list: " + campaigns);

        // A list of exactly one campaign opens that campaign straight away. The adapter is still
        // built and set below.
        if (campaigns.size() == 1) {
            openCampaign(campaigns.get(0));
        }

        campaignAdapter = new CampaignAdapter(getActivity(), R.layout.dialog_campaigns_item, campaigns);
        setAdapter(campaignAdapter);
        setCount(R.string.campaign_count, campaignAdapter.getCount());
    }


    @Override
    public void setQuery(String content) {
        campaignAdapter.getFilter().filter(content);
    }

    @Override
    public void onQueryChanged(String query) {
        setQuery(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoClient = (InfoClient) getActivity().getApplicationContext();
        readArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gridview, container, false);
        int filterId = getArguments().getInt("EXTRA_INIT_FILTER_ID", 0);

        if (filterId != 0) {
            // If is filtered by season, modify UI
            FilterGroup filter = infoClient.getFilterById(filterId);
            // Only the first season condition is used, and only its first allowed value, parsed as
            // an int season id.
            for (FilterGroup.FilterCondition cond : filter.getConditions()) {
                if (cond.filterValue.equals("season")) {
                    int seasonId = Integer.parseInt(cond.allowedValues.get(0));

                    SimpleRecord season = infoClient.getSeasons().get(seasonId);

                    if (season != null) {
                        rootView.findViewById(R.id.title_wrapper).setVisibility(View.VISIBLE);
                        // The season's url field is used as a hex colour without '#', so "FF8800"
                        // becomes "#FF8800". Color.parseColor throws on text that is not a colour.
                        rootView.findViewById(R.id.title_wrapper).setBackgroundColor(Color.parseColor("#" + season.url));
                        ((TextView) rootView.findViewById(R.id.title)).setText(season.name);
                    }

                    break;
                }
            }
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openCampaign(campaignAdapter.getElement(position));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadList();

        GridView listView = (GridView) rootView.findViewById(R.id.list);


        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll is also called when there are no items, so an empty grid is skipped.
                // Once a nonempty distance is found the info box stays visible, and later empty
                // distances leave the last text in place.
                if (totalItemCount != 0) {
                    Campaign camp = (Campaign) campaignAdapter.getElement(firstVisibleItem);
                    String distance = getDistanceText(camp.getShopId());

                    if (!distance.equals("")) {
                        rootView.findViewById(R.id.top_infobox).setVisibility(View.VISIBLE);

                        ((TextView) rootView.findViewById(R.id.top_infobox_text)).setText(distance);
                    }
                }
            }
        });
    }
}
