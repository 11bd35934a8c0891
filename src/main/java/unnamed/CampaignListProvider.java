/*
 * Builds the campaign list for a given mode from InfoClient's campaign data: all campaigns, those
 * of one shop, or the ids stored in the received or validated history. loadCampaigns then narrows
 * the list by the filter group's campaign rules and sorts it through the inherited sortList.
 * Finally it keeps only campaigns whose type is in the extras' filter list. Two comparators are
 * installed for sorting: one by shop distance, reading the distances that computeDistances stores
 * on the shop points, and one by title. Extras must be set before loadCampaigns, which reads the
 * shop id and the type filter from them.
 */
package unnamed;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CampaignListProvider extends ElementDataSource {
    public CampaignListProvider(InfoClient infoClient) {
        super(infoClient);
        this.distanceComparator = new Comparator() {
            public int compareDistance(Element obj, Element campaignItem) {
                Campaign camp = (Campaign) obj;
                Campaign camp2 = (Campaign) campaignItem;
                // Campaigns compare as equal when there is no location, when either shop id is not
                // positive, or when either shop is missing from the point map. Otherwise the
                // shops' distances are copied onto the campaigns and ordered ascending: 120
                // against 80 returns 1, so the nearer campaign comes first.
                if (getLocation() != null && camp.getShopId().intValue() > 0 && camp2.getShopId().intValue() > 0) {
                    Point point1 = CampaignListProvider.this.infoClient.getPoints().get(camp.getShopId());
                    Point point2 = CampaignListProvider.this.infoClient.getPoints().get(camp2.getShopId());
                    if (!(point1 == null || point2 == null)) {
                        camp.distance = point1.distance;
                        camp2.distance = point2.distance;
                        if (camp.distance > camp2.distance) {
                            return 1;
                        }
                        if (camp.distance < camp2.distance) {
                            return -1;
                        }
                    }
                }
                return 0;
            }

            @Override
            public int compare(Object obj, Object obj2) {
                return compareDistance((Element) obj, (Element) obj2);
            }
        };
        this.alphabeticalComparator = new Comparator() {
            public int compareTitle(Element obj, Element campaignItem) {
                int compareCampTo = 0;
                Campaign camp = (Campaign) obj;
                Campaign camp2 = (Campaign) campaignItem;
                // A null title on either side compares equal. compareTo orders by UTF-16 code
                // units, so it is case-sensitive: "Zeta" sorts before "alpha".
                if (!(camp.title == null || camp2.title == null)) {
                    compareCampTo = camp.title.compareTo(camp2.title);
                }
                return compareCampTo;
            }

            @Override
            public int compare(Object obj, Object obj2) {
                return compareTitle((Element) obj, (Element) obj2);
            }
        };
    }

    /**
     * The order follows the map's iteration order; sorting happens later in loadCampaigns.
     */
    private ArrayList<Campaign> getCampaignsByShop(int i) {
        Map<Integer, Campaign> shopCampaigns = this.infoClient.getCampaignsByShop(i);
        ArrayList<Campaign> campList = new ArrayList();
        for (Map.Entry<Integer, Campaign> entry : shopCampaigns.entrySet()) {
            campList.add(entry.getValue());
        }
        return campList;
    }

    private ArrayList<Campaign> filterByCampaignRule(ArrayList<Campaign> arrayList, int i) {
        // An unknown filter id leaves the list unchanged.
        FilterGroup group = this.infoClient.getFilterById(i);
        if (group != null) {
            ArrayList<Campaign> res = new ArrayList();
            // Each campaign condition appends its matches to the result, so conditions combine as
            // a union and a campaign matching two conditions appears twice. A group with no
            // campaign conditions yields an empty list. Ids are compared as strings, so sector 7
            // matches the allowed values "3" and "7".
            for (FilterGroup.FilterCondition cond : group.getConditions()) {
                if (cond.element.equals("campaign")) {
                    if (cond.filterValue.equals("none")) {
                        res.addAll(arrayList);
                    } else if (cond.filterValue.equals("sector")) {
                        for (Campaign cmp : arrayList) {
                            if (cond.allowedValues.contains(String.valueOf(cmp.getSectorId()))) {
                                res.add(cmp);
                            }
                        }
                    } else if (cond.filterValue.equals("season")) {
                        for (Campaign cmp : arrayList) {
                            if (cond.allowedValues.contains(String.valueOf(cmp.getSeasonId()))) {
                                res.add(cmp);
                            }
                        }
                    }
                }
            }
            arrayList = res;
        }
        return arrayList;
    }

    private ArrayList<Campaign> filterByIds(ArrayList<? extends Element> campaigns, ArrayList<String> ids) {
        // An empty id list returns the input unchanged. Otherwise a campaign is kept when its type
        // is one of the ids.
        if (ids.size() == 0) {
            return (ArrayList<Campaign>) campaigns;
        }

        ArrayList<Campaign> accepted = new ArrayList<Campaign>();
        for(int i=0; i< campaigns.size(); i++) {
            Campaign campaign = (Campaign)campaigns.get(i);

            if (ids.contains(campaign.getType())) {
                accepted.add(campaign);
            }
        }
        return accepted;
    }

    private ArrayList<Campaign> getAllCampaigns() {
        Map<Integer, Campaign> campaigns = getElements();
        ArrayList<Campaign> campList = new ArrayList();
        for (Map.Entry<Integer, Campaign> entry : campaigns.entrySet()) {
            campList.add(entry.getValue());
        }
        return campList;
    }

    private ArrayList<Campaign> getReceivedCampaigns() {
        Map<Integer, Campaign> campaigns = getElements();
        // The keys of the stored received history are campaign ids as strings. A non-numeric key
        // makes parseInt throw NumberFormatException.
        Iterator<String> it = new JsonHistoryManager().loadObject(this.infoClient, "CAMPAIGNS_RECEIVED").keys();
        ArrayList<Campaign> campList = new ArrayList();
        while (it.hasNext()) {
            int campId = Integer.parseInt(it.next());
            Campaign c = campaigns.get(campId);
            // Ids that are no longer in the campaign map are skipped.
            if (c != null) {
                campList.add(c);
            }
        }
        return campList;
    }

    private ArrayList<Campaign> getValidatedCampaigns() {
        Map<Integer, Campaign> campaigns = getElements();
        Iterator<String> it = new JsonHistoryManager().loadObject(this.infoClient, "CAMPAIGNS_VALIDATED").keys();
        ArrayList<Campaign> campList = new ArrayList();
        while (it.hasNext()) {
            int campId = Integer.parseInt(it.next());
            Campaign c = campaigns.get(campId);
            // As in getReceivedCampaigns, ids that are not in the campaign map are skipped.
            if (c != null) {
                campList.add(c);
            }
        }
        return campList;
    }

    @Override
    public String getEmptyText(String mode) {
        // Unknown modes keep the default empty text. "all" and "id_shop" share the same message.
        String campaign_list_empty = getDefaultEmptyText();

        switch (mode) {
            case "all":
                campaign_list_empty = this.infoClient.getString(R.string.campaign_list_empty);
                break;
            case "received":
                campaign_list_empty = this.infoClient.getString(R.string.campaign_received_empty);
                break;
            case "validated":
                campaign_list_empty = this.infoClient.getString(R.string.campaign_validated_empty);
                break;
            case "id_shop":
                campaign_list_empty = this.infoClient.getString(R.string.campaign_list_empty);
                break;
            default:
                break;
        }
        return campaign_list_empty;
    }

    public ArrayList<? extends Element> loadCampaigns(String mode, int filterId) {
        ArrayList<Campaign> camps = new ArrayList();

        // An unknown mode leaves camps empty, and the empty list then passes through filtering and
        // sorting.
        switch (mode) {
            case "validated":
                camps = getValidatedCampaigns();
                break;
            case "received":
                camps = getReceivedCampaigns();
                break;
            case "all":
                camps = getAllCampaigns();
                break;
            case "id_shop":
                // Campaigns of the shop given in the extras
                camps = getCampaignsByShop(getExtras().getInt("id_shop"));
                break;
            default:
                break;
        }
        ArrayList<? extends Element> campaigns = filterByCampaignRule(camps, filterId);

        ArrayList<? extends Element> sorted = sortList(campaigns);
        ArrayList<String> filterIds = getExtras().getStringArrayList("filter");
        // Type filtering runs last, and only when the extras carry a non-empty filter list.
        return filterIds != null && !filterIds.isEmpty() ? this.filterByIds(sorted, filterIds) : sorted;
    }

    @Override
    protected HashMap<Integer, Campaign> getElements() {
        return this.infoClient.getCampaigns();
    }

    @Override
    public void computeDistances(ArrayList<? extends Element> list) {
        // Without a location nothing changes, so the points keep any distances from earlier calls.
        // Each campaign with a positive shop id present in the point map updates its shop's
        // distance to lastLocation, so a shop with several campaigns is recomputed once per
        // campaign.
        if (getLocation() != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Campaign camp = (Campaign) it.next();
                if (camp.getShopId().intValue() > 0) {
                    if (this.infoClient.getPoints().containsKey(camp.getShopId())) {
                        Point point = this.infoClient.getPoints().get(camp.getShopId());
                        point.distance = point.getLocation().distanceTo(this.lastLocation);
                    }
                }
            }
        }
    }
}
