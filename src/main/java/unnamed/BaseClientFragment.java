/*
 * Base for fragments that use the application as an InfoClient and their host activity as a
 * CampaignActionListener; subclasses inflate their own rootView.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talritro.gtviewer.InfoClient;

public class BaseClientFragment extends BaseFragment {

    protected InfoClient client;
    protected CampaignActionListener listener;
    protected View rootView;


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // A host that does not implement CampaignActionListener throws here, so listener is
        // non-null once attached.
        if (ctx instanceof CampaignActionListener) {
            listener = (CampaignActionListener) ctx;
        } else {
            throw new RuntimeException(ctx.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the application class is not an InfoClient.
        client = (InfoClient) getActivity().getApplication();

    }
}
