/*
 * Shows one campaign's details and runs its in-shop validation flow through a chain of dialogs.
 * The host activity must implement CampaignActionListener, which receives an action name and
 * parameters for shop clicks, validation starts and cancels. onViewCreated reads the arguments,
 * fills in the title, description and image, and wires the validation button. That button shows a
 * shop-only dialog for shops without beacons; otherwise it shows a validate dialog that leads to
 * validate and startScan. startScan sets validating and arms a 30-second timeout, and the public
 * onScan result methods clear validating and dismiss the progress dialog, so the timeout only acts
 * when no result arrived first.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

public class CampaignDetailFragment extends Fragment {
    /**
     * Progress dialog shown while a scan runs. The scan result methods dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * True from startScan until a result method clears it. The timeout runnable checks it to know
     * whether a result already arrived.
     */
    boolean validating;
    /**
     * Incremented by each retry from the not-found dialog and never reset in this class. After one
     * retry, every later not-found result for this fragment shows the almost-success dialog
     * instead of offering another retry.
     */
    int retryCount = 0;

    /**
     * Carries the pending scan timeout. It is replaced on each scan and cleared on detach.
     */
    Handler handler;
    private CampaignActionListener listener;
    private InfoClient client;

    /**
     * These values come from the arguments. campaignId is also the key into InfoClient's campaign
     * map used by getCampaign.
     */
    private int campaignId;
    private String title;
    private String description;
    private String imageUrl;

    private void populateDetails(View v) {
        TextView titleView = (TextView) v.findViewById(R.id.title);
        titleView.setText(title);
        titleView.setSelected(true);

        // Font tags, opening and closing, are removed and the description is wrapped in a minimal
        // HTML page. The lazy pattern stops at the first '>', so "<font color='red'>Hi</font>"
        // becomes "Hi".
        String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head><body" +
                " style='text-align:justify;'>" +
                description.replaceAll("<\\/{0,1}font.*?>", "");
        html += " </body></html>";

        TextView descriptionView = (TextView) v.findViewById(R.id.description);
        // The flags overload exists from API 24 and is used in legacy mode. Either way the result
        // is flattened to plain text, so formatting is lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString());
        } else {
            descriptionView.setText(Html.fromHtml(html).toString());
        }
    }

    private void loadImage(View v) {
        ImageView image = (ImageView) v.findViewById(R.id.image);
        // The image loader singleton is initialised with default settings from the activity before
        // the image is requested.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        ImageLoader.getInstance().displayImage(imageUrl, image);
    }

    private void setupValidateButton(View v) {
        View validateButton = v.findViewById(R.id.button_validation);
        // Campaigns without a shop have no shop to validate in.
        if (getShopInfo() == null) {
            validateButton.setVisibility(View.GONE);
            return;
        }
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shops without beacons get the plain dialog that only links to the shop.
                Point p = getShopInfo();
                Dialog dialog;
                if (!p.hasBeacons()) {
                    dialog = buildViewDialog();
                } else {
                    dialog = buildValidateDialog();
                }
                dialog.show();
            }
        });
    }

    /**
     * Returns null when campaignId is not a key in InfoClient's campaign map.
     */
    private Campaign getCampaign() {
        return client.getCampaigns().get(Integer.valueOf(campaignId));
    }

    /**
     * Returns the campaign's shop from InfoClient's point map. It returns null when the shop id is
     * not a key there, and setupValidateButton then hides the button.
     */
    private Point getShopInfo() {
        Campaign c = getCampaign();

        return client.getPoints().get(c.getShopId());
    }

    private void readArguments() {
        // Without arguments every field keeps its default: campaignId 0 and null texts.
        if (getArguments() != null) {
            this.campaignId = getArguments().getInt("id");
            this.title = getArguments().getString("title");
            this.imageUrl = getArguments().getString("imageUrl");
            this.description = getArguments().getString("description");

            // The title may contain HTML. It is decoded to plain text once here, so
            // populateDetails can set it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                title = Html.fromHtml(title).toString();
            }
        }
    }

    private Dialog buildViewDialog() {
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage(R
                .string.dialog_campaigns_simple_message).setPositiveButton(R.string.campaign_view_button_view_punt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Parameters are built at click time from the current campaign's shop id.
                ParamMap<String, Object> params = new ParamMap();
                params.put("id_shop", getCampaign().getShopId());
                listener.onAction("INTERACTION_BUTTON_SHOP_CLICK", params);
                dialog.dismiss();
            }
        }).create();
        // The no-title feature has to be requested before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private Dialog buildValidateDialog() {
        // Built once when the dialog is created and shared by the shop button's click handler.
        final ParamMap<String, Object> params = new ParamMap();
        params.put("id_shop", getCampaign().getShopId());
        Spanned text;

        // The message resource is parsed as HTML and kept as a Spanned, so its formatting
        // survives. The title and description, by contrast, are flattened to strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(getString(R.string.dialog_campaigns_validate_message), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(getString(R.string.dialog_campaigns_validate_message));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage(text)
                .setNegativeButton(R.string.campaign_view_button_view_punt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onAction("INTERACTION_BUTTON_SHOP_CLICK", params);
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.dialog_campaigns_validation_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validate();
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void validate() {
        // With Bluetooth already on, the scan starts at once. Otherwise a dialog asks to enable
        // it: only its OK button reports the validation click and starts the scan, while Cancel
        // ends the flow with no action report.
        if (client.isBluetoothEnabled()) {
            listener.onAction("INTERACTION_BUTTON_VALIDATION_CLICK", new ParamMap());
            startScan();
            return;
        }
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage
                (getString(R.string.dialog_campaigns_no_bluetooth)).setNegativeButton(R.string.cancel, new
                DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                client.enableBluetooth();
                listener.onAction("INTERACTION_BUTTON_VALIDATION_CLICK", new ParamMap());
                startScan();
                dialog.dismiss();
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private void startScan() {
        final ParamMap<String, Object> params = new ParamMap();
        params.put("id_shop", getCampaign().getShopId());
        // Cancelling by touching outside or pressing back is disabled, so only a result method or
        // the timeout removes this dialog.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.dialog_campaigns_scan), true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        validating = true;
        // Pending callbacks from an earlier scan are removed, so a stale timeout cannot end this
        // scan early.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The new Handler posts on the looper of the calling thread. startScan runs from dialog
        // click listeners, so the timeout runs on the UI thread.
        handler = new Handler();
        // After 30000 ms, that is 30 seconds, a scan still marked validating is reported as
        // cancelled and treated as not found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (validating) {
                    listener.onAction("INTERACTION_BUTTON_VALIDATION_CANCEL_CLICK", params);
                    progressDialog.dismiss();
                    onScanNotFound();
                }
            }
        }, 30000);
    }

    public void onScanNotFound() {
        // Once a retry has been made, a further not-found result is shown as almost successful
        // rather than offering another retry.
        if (this.retryCount > 0) {
            onScanAlmostSuccess();
            return;
        }
        final ParamMap<String, Object> params = new ParamMap();
        params.put("id_shop", getCampaign().getShopId());
        // progressDialog stays null until the first scan, hence the check.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        validating = false;
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage
                (getString(R.string.dialog_campaigns_scan_not_found)).setPositiveButton(R.string.retry, new
                DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry reports a new validation click with the shop id and starts a fresh scan
                // with its own timeout.
                retryCount++;
                listener.onAction("INTERACTION_BUTTON_VALIDATION_CLICK", params);
                startScan();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onAction("INTERACTION_BUTTON_VALIDATION_CANCEL_CLICK", params);
                dialog.dismiss();
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Ends a scan with the success dialog. Clearing validating makes the pending timeout do
     * nothing when it fires.
     */
    public void onScanSuccess() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.validating = false;
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage
                (getString(R.string.dialog_campaigns_success)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Ends a scan the same way as onScanSuccess but with the already-validated message. With a
     * null listener, the OK button just closes the dialog.
     */
    public void onScanAlreadyValidated() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.validating = false;
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage
                (getString(R.string.dialog_campaigns_already_validated)).setPositiveButton(R.string.ok, null).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Reached directly or from onScanNotFound after a retry. It shows the almost-success message
     * and ends the scan.
     */
    public void onScanAlmostSuccess() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.validating = false;
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.GCTheme_Dialog)).setMessage
                (getString(R.string.dialog_campaigns_almost_success)).setPositiveButton(R.string.ok, new
                DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CampaignActionListener fails at attach time with a
        // RuntimeException.
        if (context instanceof CampaignActionListener) {
            this.listener = (CampaignActionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to InfoClient, and every campaign and shop lookup in this
        // fragment goes through it.
        this.client = (InfoClient) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campaign, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing pending callbacks stops the scan timeout, which calls the listener, from
        // running after the listener is cleared.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.listener = null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Arguments must be read before the details are filled in. getCampaign requires campaignId
        // to be in the campaign map.
        readArguments();
        populateDetails(v);
        setupValidateButton(v);
        loadImage(v);
        // Each time the view is created, a campaign view is recorded with the shop id and campaign
        // id as ints.
        GeoinstoreStatistics gt = new GeoinstoreStatistics(getActivity());
        Campaign campaign = getCampaign();
        gt.trackCampaignView(campaign.getShopId().intValue(), campaign.id.intValue());
    }
}
