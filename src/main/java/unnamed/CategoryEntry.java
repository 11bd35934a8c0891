package unnamed;

/**
 * A node of the shop category tree. hasPoints tells whether any loaded point belongs to it.
 */
public class CategoryEntry {

    public Integer id;
    public Integer parentId;
    public String name;
    public boolean hasPoints = false;

    public CategoryEntry(Integer id, Integer parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }
}
