package unnamed;

/**
 * A page that may consume Back itself, e.g. by clearing its selection.
 */
public interface BackPressHandler {
    /**
     * Returns true when the press was consumed.
     */
    boolean handleBackPressed();
}
