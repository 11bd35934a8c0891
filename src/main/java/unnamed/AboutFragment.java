/*
 * Fills the about screen once its view exists: onCreateView inflates the layout into rootView,
 * then onViewCreated shows the app version, shows or hides the information image from a boolean
 * resource, and wires rows that open links in another app. All three setup steps read rootView, so
 * they only work after inflation.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talritro.Diba.R;

public class AboutFragment extends BaseClientFragment {

    protected void showVersion() {
        try {
            // The version name comes from the package manager's record of this app; a
            // NameNotFoundException is only logged, and the version text keeps whatever the layout
            // sets.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            final TextView textViewToChange = (TextView) rootView.findViewById(R.id.version_string);
            textViewToChange.setText(getString(R.string.version)+" "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void showInformationImage() {

        // Visibility is set in both branches, so the image follows the resource rather than the
        // layout default.
        if (getResources().getBoolean(R.bool.has_information_image)) {
            rootView.findViewById(R.id.information_image).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.information_image).setVisibility(View.GONE);
        }

    }

    protected void setupLinks() {

        rootView.findViewById(R.id.client_info_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.about_client_link);

                // An ACTION_VIEW intent with the URL as data lets the system pick an app, such as
                // a browser, to open it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

        final View viewLink = rootView.findViewById(R.id.client_terms_row);

        final String termsLink = getString(R.string.about_client_terms_link);
        // An empty terms link hides both the title and the row, so no row can open a blank URL.
        if (termsLink.equals("")) {
            rootView.findViewById(R.id.client_terms_title).setVisibility(View.GONE);
            viewLink.setVisibility(View.GONE);
        } else {
            viewLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(termsLink));
                    startActivity(i);
                }
            });
        }

        rootView.findViewById(R.id.info_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = getString(R.string.sitem_web);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The helper methods read rootView, so it must be assigned here; attachToRoot is false
        // because the fragment machinery adds the view to the container itself.
        rootView = inflater.inflate(R.layout.gc_preferences_fragment_information, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // These run after onCreateView, when rootView is already set.
        showVersion();
        showInformationImage();
        setupLinks();

    }
}
