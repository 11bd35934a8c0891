package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.WebViewer;

import java.util.ArrayList;

/**
 * Body of the point and route info tabs: description, attributes, contacts, media buttons,
 * attachments and links of one element.
 */
public class PointInfoBaseFragment extends BaseFragment {
    protected View contentView;
    protected InfoClient infoClient;
    protected AppUtils.MapFeature feature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is cast to InfoClient; showImage later uses it to build image addresses.
        infoClient = (InfoClient) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        contentView = inflater.inflate(R.layout.fragment_info_points, container, false);
        return contentView;
    }

    /**
     * Opened from a campaign: going back to it shows the campaigns again.
     */
    protected void showCampaigns() {
        // Finishing the activity returns to whichever screen lies below it in the back stack.
        getActivity().finish();
    }

    protected void showAttributes(ArrayList<PointAttribute> attributes) {
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.attributes_layout);
        for (PointAttribute attribute : attributes) {
            // Each attribute becomes a row with its name in bold, then its value, and no tap
            // target.
            addRow(layout, "<b>" + attribute.getName() + "</b> " + attribute.getValue(), null);
        }
    }

    /**
     * One button per kind of media; a button with several items asks which one to open.
     */
    protected void showMedia(final MediaCollection media, final int id, final String type) {
        // The gallery receives only the id and type, not the drawables themselves.
        if (!media.drawables.isEmpty()) {
            View camera = contentView.findViewById(R.id.but_camera_photo);
            camera.setVisibility(View.VISIBLE);
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gallery = new Intent(getActivity(), GalleryActivity.class);
                    gallery.putExtra("id", id);
                    gallery.putExtra("type", type);
                    startActivity(gallery);
                }
            });
        }
        // Only panoramas open full screen in WebViewer; every other kind goes to the app that
        // handles its URL.
        setupButton(media.panoramas, R.id.but_360, true);
        setupButton(media.videos, R.id.but_movie, false);
        setupButton(media.documents, R.id.but_notepad, false);
        setupButton(media.audios, R.id.but_sound_on, false);
        setupButton(media.links, R.id.but_link, false);
    }

    private void setupButton(final ArrayList<MediaCollection.MediaItem> items, int buttonId, final boolean fullScreen) {
        // An empty list leaves the button as the layout defines it, with no listener.
        if (items.isEmpty()) return;
        View button = contentView.findViewById(buttonId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single item opens at once, without a dialog.
                if (items.size() == 1) {
                    openItem(items.get(0), fullScreen);
                    return;
                }
                String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++) {
                    MediaCollection.MediaItem item = items.get(i);
                    // Labels fall back to the URL when a name is null or empty; names[i] matches
                    // items.get(i), which the dialog's which index relies on.
                    names[i] = item.name != null && !item.name.isEmpty() ? item.name : item.url;
                }
                new AlertDialog.Builder(getActivity())
                        .setItems(names, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                openItem(items.get(which), fullScreen);
                            }
                        })
                        .show();
            }
        });
    }

    private void openItem(MediaCollection.MediaItem item, boolean fullScreen) {
        // An item without a URL is ignored, whether it was chosen directly or from the dialog.
        if (item.url == null) return;
        Intent intent;
        if (fullScreen) {
            intent = new Intent(getActivity(), WebViewer.class);
            intent.putExtra("URL", item.url);
            intent.putExtra("FULL_SCREEN", true);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
        }
        startActivity(intent);
    }

    /**
     * The documents of the element, one row each.
     */
    protected void showAttachments(MediaCollection media, ArrayList<PointAttribute> attributes) {
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.attachments_layout);
        for (MediaCollection.MediaItem item : media.documents) {
            // The same documents list also feeds the notepad button in showMedia.
            addRow(layout, item.name != null && !item.name.isEmpty() ? item.name : item.url, item.url);
        }
    }

    protected void showNoDescription() {
        ((TextView) contentView.findViewById(R.id.description)).setText(R.string.info_no_description);
    }

    protected void showDescription(String description) {
        TextView text = (TextView) contentView.findViewById(R.id.description);
        // The text is parsed as HTML, and LinkMovementMethod makes the links inside it tappable.
        text.setText(Html.fromHtml(description));
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Phone, e-mail and WhatsApp contacts, each opening its app.
     */
    protected void showContacts(Point point) {
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.contacts_layout);
        // Contacts are looked up by fixed keys; a missing key adds no row, and rows keep the order
        // phone, e-mail, WhatsApp.
        PointAttribute phone = point.contacts.get("phone_number");
        if (phone != null) addRow(layout, "<b>" + phone.getName() + "</b> " + phone.getValue(), "tel:" + phone.getValue());
        PointAttribute email = point.contacts.get("email");
        if (email != null) addRow(layout, "<b>" + email.getName() + "</b> " + email.getValue(), "mailto:" + email.getValue());
        PointAttribute whatsapp = point.contacts.get("whatsapp");
        if (whatsapp != null) {
            addRow(layout, "<b>" + whatsapp.getName() + "</b> " + whatsapp.getValue(),
                    "https://wa.me/" + whatsapp.getValue().replaceAll("[^0-9]", ""));
        }
    }

    protected void showExtras(Point point) {
        if (point.url != null && !point.url.isEmpty() && !point.url.equals("false")) {
            addRow((LinearLayout) contentView.findViewById(R.id.links_layout), point.url, point.url);
        }
        showCopyright(point.copyright);
    }

    protected void setLinks(ArrayList<MediaCollection.MediaItem> links) {
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.links_layout);
        for (MediaCollection.MediaItem link : links) {
            addRow(layout, link.name != null && !link.name.isEmpty() ? link.name : link.url, link.url);
        }
    }

    /**
     * Distance and duration of the route.
     */
    protected void setRouteData(Route route) {
        ((TextView) contentView.findViewById(R.id.route_data)).setText(route.getFormattedInfo());
    }

    protected void setExtraInfo(Route route) {
        // A description that is null, empty or "false" shows the no-description text instead.
        if (route.description != null && !route.description.isEmpty() && !route.description.equals("false")) {
            showDescription(route.description);
        } else {
            showNoDescription();
        }
        showCopyright(route.copyright);
    }

    private void showCopyright(String copyright) {
        TextView text = (TextView) contentView.findViewById(R.id.txt_copyright);
        if (copyright != null && !copyright.isEmpty() && !copyright.equals("false")) {
            text.setVisibility(View.VISIBLE);
            text.setText("\u00a9 " + copyright);
        } else {
            text.setVisibility(View.GONE);
        }
    }

    protected void hideImage() {
        contentView.findViewById(R.id.image).setVisibility(View.GONE);
    }

    protected void showImage(String imageUrl) {
        ImageView image = (ImageView) contentView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        // getAbsoluteUrl turns imageUrl into the address Glide loads; Glide fetches it off the
        // main thread and centre-crops it to fill the view.
        Glide.with(this).load(infoClient.getAbsoluteUrl(imageUrl)).centerCrop().into(image);
    }

    /**
     * A row of HTML text; with a target, a tap opens it.
     */
    private void addRow(LinearLayout layout, String html, final String target) {
        TextView row = new TextView(getActivity());
        row.setText(Html.fromHtml(html));
        row.setPadding(0, dpToPx(4), 0, dpToPx(4));
        // Rows without a target, such as attributes, stay plain text.
        if (target != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW sends tel:, mailto: and https: targets to the app registered for
                    // that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                }
            });
        }
        layout.addView(row);
        // A list turns visible only when it gets a row, so a list that never gets one keeps the
        // visibility the layout gives it.
        layout.setVisibility(View.VISIBLE);
    }
}
