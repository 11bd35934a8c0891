package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A zone (city) of an editorial, with the maps it holds. Two zones are equal when their ids match.
 */
public class FilterValue {

    public int id;
    public String name;
    public String urlName;
    public List<MapInfo> maps = new ArrayList<MapInfo>();

    public FilterValue(int id) {
        this.id = id;
    }

    public FilterValue(int id, String name, String urlName) {
        this.id = id;
        this.name = name;
        this.urlName = urlName;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FilterValue) && ((FilterValue) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
