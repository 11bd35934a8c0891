/*
 * Binds campaigns to list or grid cells, showing each campaign's shop name, its title as plain
 * text and an image fetched from the store URL. The constructor takes InfoClient from the
 * application context and creates a statistics tracker. getView reuses cells through a view holder
 * kept in each cell's tag, and it reports a campaign's impression the first time that campaign is
 * bound. getCount, getItem, getItemId and getView read the inherited items list, not the campaigns
 * field.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;

public class CampaignAdapter extends ElementAdapter {
    ArrayList<Campaign> campaigns;
    Context context;
    InfoClient client;

    private ImageLoader imageLoader;
    private GeoinstoreStatistics tracker;
    /**
     * Ids already reported as impressions. The list lives as long as this adapter, so a new
     * adapter reports every campaign again. contains is a linear scan, so the check in getView
     * grows with the number of campaigns seen.
     */
    private ArrayList<Integer> seenIds;

    public CampaignAdapter(Context context, int id, ArrayList objects) {
        super(context, id, objects);
        this.context = context;
        this.client = (InfoClient) context.getApplicationContext();
        this.campaigns = objects;
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        tracker = new GeoinstoreStatistics(client);

        seenIds = new ArrayList<>(campaigns.size());
    }

    @Override
    public Element getElement(int position) {
        // Positions at or past the end give null instead of throwing. For example, position 5 with
        // 5 items returns null.
        return items.size() <= position ? null : (Campaign) items.get(position);
    }

    /**
     * Appends the relative path to the configured store base string with no separator added, so
     * the path must fit the base as given.
     */
    public String getStoreUrl(String url) {
        String base = context.getString(R.string.geoinstore_url);
        return base + url;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getElement(position);
    }

    @Override
    public long getItemId(int position) {
        return getElement(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CampaignViewHolder campaignViewHolder;
        // A fresh cell is inflated and its holder stored in the tag. A recycled cell reuses the
        // stored holder, so the findViewById lookups run once per cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dialog_campaigns_item, parent, false);
            campaignViewHolder = new CampaignViewHolder(convertView);
            convertView.setTag(campaignViewHolder);
        } else {
            campaignViewHolder = (CampaignViewHolder) convertView.getTag();
        }
        Campaign campaign = (Campaign) this.items.get(position);

        String shopName = "";
        // Campaigns whose shop id is not a key in the shop map show an empty shop name.
        if (this.client.getPoints().containsKey(campaign.getShopId())) {
            shopName = this.client.getPoints().get(campaign.getShopId()).getName();
        }

        String title = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title = Html.fromHtml(campaign.getTitle(), Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            title = Html.fromHtml(campaign.getTitle()).toString();
        }


        // The title view shows the shop name, and the description view shows the campaign title.
        campaignViewHolder.titleView.setText(shopName);
        campaignViewHolder.descriptionView.setText(title);

        Glide.with(context).load(getStoreUrl(campaign.imageUrl)).centerCrop().into(campaignViewHolder
                .imageView);

        // Report each campaign's impression only once per adapter
        if (!seenIds.contains(campaign.getId())) {
            tracker.trackCampaignImpression(campaign.getShopId(), campaign.getId());
            seenIds.add(campaign.getId());
        }

        return convertView;
    }

    public static class CampaignViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView titleView;
        TextView descriptionView;
        ImageView imageView;

        CampaignViewHolder(View v) {
            super(v);
            this.card = (CardView) v.findViewById(R.id.item);
            this.titleView = (TextView) v.findViewById(R.id.title);
            this.descriptionView = (TextView) v.findViewById(R.id.description);
            this.imageView = (ImageView) v.findViewById(R.id.image);
        }
    }
}
