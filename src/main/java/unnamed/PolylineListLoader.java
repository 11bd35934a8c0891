/*
 * Builds the lists of routes that the route list screen shows, all taken from the client's route
 * map. filterByMode picks visible, category-filtered, favorite or viewed routes, keeps a sorted
 * copy in filtered and hands the list back. The constructor sets a distance comparator and a name
 * comparator for sorting. Favorite and viewed ids come from the client's database, opened before
 * the query and followed by doNothing.
 */
package unnamed;

import android.location.Location;

import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PolylineListLoader extends ElementDataSource {

    protected ArrayList<? extends Element> filtered;
    protected Location location;

    public PolylineListLoader(InfoClient client) {
        super(client);
        // Orders routes by their stored distance field, but only while a location is known.
        distanceComparator = new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByDistance((Element) obj1, (Element) obj2);
            }

            public int compareByDistance(Element item1, Element item2) {
                int res = 0;
                // With no location every pair compares equal, so a sort by distance leaves the
                // list in its incoming order.
                if (getLocation() != null) {
                    if (item1.distance > item2.distance) {
                        res = 1;
                    } else if (item1.distance < item2.distance) {
                        res = -1;
                    }
                }
                return res;
            }
        };

        alphabeticalComparator = new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByName((Element) obj1, (Element) obj2);
            }

            public int compareByName(Element item1, Element item2) {
                int res = 0;
                // A route whose name is null compares equal to any other, so it stays wherever the
                // sort leaves it.
                if (item1.name != null && item2.name != null) {
                    res = item1.name.compareTo(item2.name);
                }
                return res;
            }
        };
    }

    private ArrayList<Route> getVisiblePolylines() {
        HashMap<Integer, Route> routes = getElements();
        ArrayList<Route> aux = new ArrayList<Route>();
        // Routes are taken from HashMap values, so the order of this list is unspecified until it
        // is sorted.
        for (Route route : routes.values()) {
            if (route.isVisible()) {
                aux.add(route);
            }
        }
        return aux;
    }

    private ArrayList<Route> getFavoritePolylines() {
        HashMap<Integer, Route> routes = getElements();
        ArrayList<Integer> ids = getFavoriteIds();
        ArrayList<Route> aux = new ArrayList<Route>();
        for (Route route : routes.values()) {
            // ids.contains scans the list, so this loop costs the number of routes times the
            // number of favorites.
            if (ids.contains(route.getId())) {
                aux.add(route);
            }
        }
        return aux;
    }

    private ArrayList<Route> getViewedPolylines() {
        HashMap<Integer, Route> routes = getElements();
        ArrayList<Integer> ids = getViewedIds();
        ArrayList<Route> aux = new ArrayList<Route>();
        for (Route route : routes.values()) {
            if (ids.contains(route.getId())) {
                aux.add(route);
            }
        }
        return aux;
    }

    private ArrayList<Integer> getViewedIds() {
        TourDatabase database = infoClient.getDatabase();
        // The database is opened before the query, and doNothing is called after it, in that
        // order.
        database.open();
        ArrayList<Integer> viewedIds = (ArrayList<Integer>) database.getRouteClickedIds();
        database.doNothing();
        return viewedIds;
    }

    public ArrayList<Route> filterPolylines(ArrayList<Integer> moda, ArrayList<Integer> tema, ArrayList<Integer> difi) {
        HashMap<Integer, Route> routes = getElements();
        ArrayList<Route> aux = new ArrayList<Route>();
        for (Route route : routes.values()) {
            // Hidden routes are left out; a visible route needs a match on type, theme and
            // difficulty all three.
            if(route.isVisible()){
                if((route.matchesAny(moda,route.getTypes()))
                        && (route.matchesAny(tema,route.getThemes()))
                        && (route.matchesDifficulty(difi))){
                    aux.add(route);
                }
            }
        }
        return aux;
    }

    // Like filterPolylines, but an empty filter list matches nothing
    public ArrayList<Route> filterPolylinesStrict(ArrayList<Integer> moda, ArrayList<Integer> tema, ArrayList<Integer> difi) {
        HashMap<Integer, Route> routes = getElements();
        ArrayList<Route> aux = new ArrayList<Route>();
        for (Route route : routes.values()) {
            if(route.isVisible()){
               // Each empty list is checked before its match call, so with an empty moda, tema or
               // difi the route is skipped and that match call is never made.
               if (moda.size() != 0 && route.matchesAny(moda,route.getTypes())) {
                   if (tema.size() != 0 && route.matchesAny(tema,route.getThemes())) {
                        if (difi.size() != 0 && route.matchesDifficulty(difi)) {
                            aux.add(route);
                        }
                    }
                }
            }
        }
        return aux;
    }

    @Override
    public HashMap<Integer, Route> getElements() {
        return infoClient.getRoutes();
    }

    @Override
    protected Location getLocation() {
        // A null result is not kept, so the location is looked up again on each call until one is
        // found; after that the first one found is reused.
        if (location == null) {
            this.location = AppUtils.getLocation(infoClient);
        }
        return this.location;
    }

    public ArrayList<Route> filterByMode(String filterMode) {
        ArrayList<Route> filteredRoutes = new ArrayList<>();
        // A mode other than these four leaves filteredRoutes empty, so the list shows no routes.
        switch (filterMode) {
            case "all":
                filteredRoutes = getVisiblePolylines();
                break;
            case "filter":
                filteredRoutes = getFilteredPolylines();
                break;
            case "favorites":
                filteredRoutes = getFavoritePolylines();
                break;
            case "viewed":
                filteredRoutes = getViewedPolylines();
                break;
        }
        // The result of sortList is kept in filtered, while the caller gets filteredRoutes itself.
        filtered = sortList(filteredRoutes);
        return filteredRoutes;
    }

    // Filters by the selected modality, theme and difficulty categories
    public ArrayList<Route> getFilteredPolylines(){
        // For each of the three category maps, only the ids of selected categories go into the
        // filter lists passed on to filterPolylines.
        HashMap<Integer, Category> moda_array = infoClient.getRouteModalityTypes();
        ArrayList<Integer> modality_filter = new ArrayList<Integer>();
        for (Category item: moda_array.values()) {
            if (item.selected) {
                modality_filter.add(item.id);
            }
        }
        HashMap<Integer, Category> tema_array = infoClient.getRouteThemeTypes();
        ArrayList<Integer> theme_filter = new ArrayList<Integer>();
        for (Category item: tema_array.values()) {
            if (item.selected) {
                theme_filter.add(item.id);
            }
        }
        HashMap<Integer, Category> difi_array = infoClient.getRouteDifficultyTypes();
        ArrayList<Integer> difficulty_filter = new ArrayList<Integer>();
        for (Category item: difi_array.values()) {
            if (item.selected) {
                difficulty_filter.add(item.id);
            }
        }
        return filterPolylines(modality_filter,theme_filter,difficulty_filter);
    }

    public ArrayList<Integer> getFavoriteIds() {
        TourDatabase database = infoClient.getDatabase();
        database.open();
        ArrayList<Integer> favoriteIds = (ArrayList<Integer>) database.getRouteFavoriteIds();
        database.doNothing();
        return favoriteIds;
    }

}
