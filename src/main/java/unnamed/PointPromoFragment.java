/*
 * Detail screen for one point, with a promotions button. onViewCreated sets the feature to punts,
 * loads the point named by the "id" argument, and shows its attributes, media, attachments,
 * description, contacts and extras. A promotions button appears when at least one campaign's shop
 * id equals the point id. A child fragment with the bottom buttons is added afterwards for the
 * same id.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.campaings.list.GCCampaignListActivity;

import java.util.HashMap;

public class PointPromoFragment extends PointInfoBaseFragment {

    private void addPromoButton(final int pointId) {
        ImageButton promoButton = (ImageButton) contentView.findViewById(R.id.but_promo_button);

        int countPromotions = countCampaigns(pointId);
        // With no campaigns the button's visibility is left as the layout defines it.
        if (countPromotions > 0) {
            promoButton.setVisibility(View.VISIBLE);
            promoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isFromCampaigns = getArguments().getBoolean("FROM_CAMPAIGN");

                    // When the screen was opened from the campaigns, the existing campaigns view
                    // is shown instead of starting a new list activity.
                    if (isFromCampaigns) {
                        showCampaigns();
                    } else {
                        Intent intent = new Intent(getActivity(), GCCampaignListActivity.class);
                        // The campaign list is told to filter by shop id, and this point's id is
                        // passed as that shop id.
                        intent.putExtra("mode", "id_shop");
                        intent.putExtra("id_shop", pointId);
                        intent.putExtra("EXTRA_INIT_FILTER_TITLE", getString(R.string.campaigns_received));

                        startActivity(intent);
                    }
                }
            });
        }
    }

    private int countCampaigns(int pointId) {
        HashMap<Integer, Campaign> campaignsHash = infoClient.getCampaigns();
        int numberCampaigns = 0;

        for (Integer index : campaignsHash.keySet()) {
            Campaign campaign = campaignsHash.get(index);

            // For example, campaigns with shop ids 7, 7 and 9 give a count of 2 for point 7.
            if (campaign.getShopId().intValue() == pointId) {
                numberCampaigns++;
            }
        }

        return numberCampaigns;
    }

    private void loadPointInfo() {
        int id = getArguments().getInt("id");
        Point point = infoClient.getPoints().get(id);

        // Ids below 1 are only logged, and nothing is shown.
        if (id < 1)
            Log.e("PointInfoFragment", "Wrong, no valid Punt id found");
        else {
            showAttributes(point.attributes);
            showMedia(point.media, point.getId(), InfoClient.SectionType.punts.toString());
            showAttachments(point.media, point.attributes);
            addPromoButton(point.id);

            // An empty description or the literal "false" takes the showNoDescription path instead of
            // showing text.
            if (point.description.isEmpty() || point.description.equals("false"))
                showNoDescription();
            else
                showDescription(point.description);

            showContacts(point);
            showExtras(point);
        }
    }

    protected void addBottomButtons() {
        int id = getArguments().getInt("id");

        PointBottomButtonsFragment fragment = new PointBottomButtonsFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);

        // The child fragment manager ties the bottom buttons to this fragment, placed in
        // fragment_bottom under the tag "bottom_buttons".
        FragmentTransaction tr = getChildFragmentManager().beginTransaction();
        tr.add(R.id.fragment_bottom, fragment, "bottom_buttons");
        tr.commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        feature = AppUtils.MapFeature.punts;

        loadPointInfo();
        addBottomButtons();
    }
}
