package unnamed;

/**
 * Implemented by the activities that host the campaign and preference fragments; the fragments
 * report their button actions through it.
 */
public interface CampaignActionListener {
    void onAction(String method, ParamMap args);
}
