package unnamed;

/**
 * Holds one filter's display texts, sort order and score; for a map subscription also its id,
 * price and periods.
 */
public class FilterInfo {
    public int order;
    public String title;
    public String subtitle;
    public String description;
    public double score;
    public int id;
    public double price;
    public String period;
    public String subscriptionId;
    public String trialPeriod;
}
