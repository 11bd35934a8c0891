package unnamed;

/**
 * Holds one filter's display texts, sort order and score.
 */
public class FilterInfo {
    public int order;
    public String title;
    public String subtitle;
    public String description;
    public double score;
}
