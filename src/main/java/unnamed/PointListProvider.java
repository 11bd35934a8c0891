/*
 * Supplies lists of points taken from the application's point map. getPointsByFilter chooses
 * visible points, points of the selected categories, favorites or viewed points, then sorts them.
 * Favorite and viewed ids each come from a query wrapped in db.open and db.doNothing. The
 * constructor installs a distance comparator and a name comparator for the base class to use.
 */
package unnamed;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PointListProvider extends ElementDataSource {
	
    public PointListProvider(InfoClient app) {
        super(app);

        // Comparators to order the points by distance and by name
        distanceComparator = new Comparator() {
            public int compareDistance(Element item1,
                                       Element item2) {
                Point point1 = (Point) item1;
                Point point2 = (Point) item2;
                int result = 0;

                if(getLocation() == null) {
                    return result;
                }

                if (point1.distance > point2.distance)
                    result = 1;
                else if (point1.distance < point2.distance)
                    result = -1;
                return result;
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareDistance((Element) object1, (Element) object2);
            }
        };

        // compareTo is case-sensitive, so "Zoo" sorts before "apple". If either name is null the
        // pair compares equal.
        alphabeticalComparator = new Comparator() {
            public int compareAlphabetically(Element item1, Element item2) {
                Point point1 = (Point) item1;
                Point point2 = (Point) item2;
                int result = 0;

                if (point1.name != null && point2.name != null)
                    result = point1.name.compareTo(point2.name);

                return result;
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareAlphabetically((Element) object1, (Element) object2);
            }
        };
    }

    private ArrayList <Point> getVisiblePoints() {    	
        HashMap<Integer, Point> points = getElements();
        ArrayList<Point> visiblePoints = new ArrayList <>();

        // HashMap iteration order is unspecified, so the result is unordered until it is sorted.
        for (Point point : points.values()) {
            if (point.isVisible()) { // check visibility of point
                visiblePoints.add(point);
            }
        }

        return visiblePoints;
    }

    private ArrayList <Point> getFavoritePoints() {
    	HashMap<Integer, Point> points = getElements();
    	ArrayList<Integer> favoriteIds = getFavoriteIds();
    	
        ArrayList<Point> favorites = new ArrayList<Point>();
        for (Point point : points.values()) {
        	// A linear contains for each point, so the cost grows with points times favorites.
        	if (favoriteIds.contains(point.getId())) {
        		favorites.add(point);
        	}
        }
        return favorites;
    }

    private ArrayList <Point> getViewedPoints() {
    	HashMap<Integer, Point> points = getElements();
    	ArrayList<Integer> viewedIds = getViewedIds();
    	
        ArrayList<Point> viewedPoints = new ArrayList<Point>();
        for (Point point : points.values()) {
        	if (viewedIds.contains(point.getId())) {
        		viewedPoints.add(point);
        	}
        }
        
        return viewedPoints;
    }    
    
    private ArrayList <Point> getFilteredPoints() {
    	// The category ids currently selected in the application.
    	ArrayList <Integer> shopIds = infoClient.getSelectedPointTypes();

        return getPointsByIds(shopIds);
    }
    
    private ArrayList <Integer> getViewedIds() {
        TourDatabase db = infoClient.getDatabase();
        db.open();
        ArrayList<Integer> clickedIds = (ArrayList<Integer>) db.getPointClickedIds();
        db.doNothing();

        return clickedIds;
    }
    
    @Override
    public String getEmptyText(String mode) {
    	// Unknown modes keep the default text; "filter" and "all" share the same message.
    	String text = getDefaultEmptyText();
     	
     	switch (mode) {
     		case "favorites":
     			text = infoClient.getString(R.string.points_favorites_empty);
     			break;
     		case "filter":
     			text = infoClient.getString(R.string.list_empty);
     			break;
     		case "viewed":
     			text = infoClient.getString(R.string.points_viewed_empty);
     			break;
            case "all":
                text = infoClient.getString(R.string.list_empty);
                break;
     	}
     	
     	return text;
     }
    
    @Override
    protected HashMap<Integer, Point> getElements() {
    	return infoClient.getPoints();
    }
    
    public ArrayList<Point> getPointsByFilter(String mode) {
        ArrayList <Point> points = new ArrayList <Point> ();

        // An unknown mode leaves the empty list, which is still passed through sortList.
        switch (mode){
        	case "all":
        		points = getVisiblePoints();
        		break;
        	case "filter":
        		points = getFilteredPoints();
        		break;
        	case "favorites":
        		points = getFavoritePoints();
        		break;
        	case "viewed" :
        	    points = getViewedPoints();
        	    break;
        }
        return sortList(points);
    }
    
	/**
	 * Despite the parameter name, these are category ids; a point is kept when it is visible and
	 * its category is in the list.
	 */
	public ArrayList<Point> getPointsByIds(ArrayList<Integer> shopIds) {
		ArrayList<Point> points = new ArrayList<Point> ();
		boolean isShopPresent;
		
		for (Point point : getElements().values()) {
			isShopPresent = point.containsShopId(shopIds);
			if (point.isVisible()  && isShopPresent) {
				points.add(point);
			}
		}
		
		return points;
	}
	
    public ArrayList <Integer> getFavoriteIds() {
        TourDatabase db = infoClient.getDatabase();
        db.open();
        ArrayList<Integer> pointIds = (ArrayList<Integer>) db.getPointFavoriteIds();
        db.doNothing();
        
        return pointIds;
    }
    
    public ArrayList <Integer> getShopIds() {
    	// The points already belong to the selected categories, so the result is the selected ids
    	// that have at least one visible point, in first-seen order.
    	ArrayList <Point> points = getPointsByIds(infoClient.getSelectedPointTypes());
        ArrayList <Integer> uniqueShopIds = new ArrayList <Integer> ();
        
        for (Point point : points) {
        	if (!uniqueShopIds.contains(point.shop.id)) {
        		uniqueShopIds.add(point.shop.id);
        	}
        }
        
        return uniqueShopIds;
    }
}
