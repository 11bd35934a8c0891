package unnamed;

/**
 * A page that receives the search text of its activity.
 */
public interface SearchQueryListener {
    /**
     * The text as it is being typed.
     */
    void onQueryChanged(String query);

    /**
     * The submitted (or cleared) text.
     */
    void setQuery(String query);
}
