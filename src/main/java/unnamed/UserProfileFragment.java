/*
 * Profile screen that shows the user's activity counts, rows that open the favorites, viewed-items
 * and campaign lists, and, when isGeoinstore and isRegistrationActive are both true, either a
 * register row or the saved account details. The details are built asynchronously: the client
 * fetches the consumer field definitions, each field's stored value is read from the user
 * preferences JSON, and a title/value row for each field is added on the UI thread. Tapping the
 * register row or any profile row fetches the same definitions and opens an account dialog with
 * them.
 */
package unnamed;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.campaings.list.GCCampaignListActivity;
import com.talritro.gtviewer.list.GCListPolylinesPointsActivity;
import com.talritro.gtviewer.points.list.GCListPointsActivity;
import com.talritro.gtviewer.preferences.GCPreferencesActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseClientFragment {

    /**
     * Inflates one title/value row, appends it to container and makes it open the account dialog
     * when tapped.
     */
    private View addProfileRow(LinearLayout container, String sTitle, String sValue) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.gc_preferences_fragment_profile_form_value, null, false);

        TextView txtVwTitle = (TextView) view.findViewById(R.id.title);
        txtVwTitle.setText(sTitle);

        TextView txtVwValue = (TextView) view.findViewById(R.id.value);
        txtVwValue.setText(sValue);

        container.addView(view);
        bindAuthClick(view);

        return view;
    }

    private void loadRegisterFields() {

        // The title shows in both branches; only the register row or the value list below it
        // differs.
        rootView.findViewById(R.id.ly_register_title).setVisibility(View.VISIBLE);

        //Vamos a mostrar los datos del usuario si lo hay

        if (client.getUserEmail().equals("")) {
            // An empty email counts as not registered, so the register row is shown instead of
            // values.
            rootView.findViewById(R.id.ly_register).setVisibility(View.VISIBLE);
            bindAuthClick(rootView.findViewById(R.id.ly_register));

        } else {

            final LinearLayout values = (LinearLayout) rootView.findViewById(R.id.ly_register_values);
            values.setVisibility(View.VISIBLE);

            // The email row is added at once; the field rows follow when the fetch returns.
            addProfileRow(values, getString(R.string.geoinstore_register_email), client.getUserEmail());

            //Buscamos los datos de cada campo rellenado
            client.fetchConsumerFields(new ConsumerFieldsListener() {
                @Override
                public void onResult(Object json) {

                    // A null result, or a screen already left, adds no field rows.
                    if (json != null && getActivity() != null) {
                        try {
                            //Leemos los datos guardados del usuario
                            JSONObject userManager = new JSONObject(client.getUserPreferencesJson());

                            // The callback result is cast to String, so the listener must deliver
                            // raw JSON text. A field missing "id", "name" or "function" throws
                            // JSONException, which ends the loop and keeps any rows already
                            // posted.
                            JSONObject jsonObject = new JSONObject((String) json);
                            JSONArray consumerFields = jsonObject.getJSONArray("consumer_fields");

                            //Generamos un string de datos para cada campo
                            for (int i = 0; i < consumerFields.length(); i++) {

                                JSONObject elem = consumerFields.getJSONObject(i);

                                String id = elem.getString("id");

                                final String sTitle = elem.getString("name") + ":";
                                String sValue = "";

                                String function = elem.getString("function");
                                // For "select", the stored value is an option key that is looked
                                // up in the field's options: a stored "2" with options mapping "2"
                                // to "Blue" shows "Blue". Any other function shows the stored
                                // value as is, and optString gives "" for a missing key.
                                switch (function) {
                                    case "select":
                                        JSONObject opts = elem.getJSONObject("options");
                                        // A field the user has no value for shows empty.
                                        String optKey = userManager.optString(id);

                                        sValue = opts.optString(optKey);

                                        break;
                                    default:
                                        sValue = userManager.optString(id);
                                        break;
                                }

                                // Copied into a final local so the Runnable can capture it.
                                final String finalValue = sValue;
                                // Rows are added through runOnUiThread, so views are touched on
                                // the UI thread whatever thread delivers onResult.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        addProfileRow(values, sTitle, finalValue);
                                    }
                                });

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


        }
    }


    private void bindAuthClick(View linkView) {
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                client.fetchConsumerFields(new ConsumerFieldsListener() {
                    @Override
                    public void onResult(Object json) {
                        // A fetch that returns after the fragment has left its activity shows no
                        // dialog.
                        if (getActivity() == null) {
                            return;
                        }

                        FragmentManager fm = getActivity().getFragmentManager();
                        // The dialog is created as GCPreferencesActivity.AccountFragment, gets the
                        // fetched JSON under "json_data", and is shown with the platform
                        // FragmentManager, not the support one.
                        RegisterDialogFragment authDialog = new GCPreferencesActivity.AccountFragment();

                        Bundle args = new Bundle();
                        args.putString("json_data", (String) json);
                        authDialog.setArguments(args);

                        authDialog.show(fm, "dialog_auth");
                    }
                });





            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.gc_preferences_fragment_profile, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        // The counts are refreshed on every resume, so changes made in the list screens show when
        // the user returns.
        super.onResume();

        ((TextView) rootView.findViewById(R.id.txt_clicked_item))
                .setText(getString(R.string.consulted_list) + " (" + client.countVisited() + ")");

        ((TextView) rootView.findViewById(R.id.txt_favorite_item))
                .setText(getString(R.string.favorites_list) + " (" + client.countFavorites() + ")");

        ((TextView) rootView.findViewById(R.id.txt_received_discounts))
                .setText(getString(R.string.campaigns_received) + " (" + client.countCampaignsReceived() + ")");


        ((TextView) rootView.findViewById(R.id.txt_campaigns_validated))
                .setText(getString(R.string.campaigns_validated) + " (" + client.countCampaignValidations()+ ")");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView.findViewById(R.id.ly_favorite_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open favorites fragment list

                Class targetListActivity;

                // If there are any route lines, the combined routes-and-points list opens;
                // otherwise the points-only list opens.
                if (client.getRouteLines().size() > 0) {
                    targetListActivity = GCListPolylinesPointsActivity.class;
                } else {
                    targetListActivity = GCListPointsActivity.class;
                }

                Intent detailIntent = new Intent(getActivity(), targetListActivity);

                detailIntent.putExtra("EXTRA_INIT_FILTER_TITLE", getString(R.string.favorites_list));
                // The "mode" extra selects which set the list shows, and the filter title labels
                // it.
                detailIntent.putExtra("mode", "favorites");

                startActivity(detailIntent);

            }
        });

        rootView.findViewById(R.id.ly_clicked_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open clicked items list

                Class targetListActivity;

                if (client.getRouteLines().size() > 0) {
                    targetListActivity = GCListPolylinesPointsActivity.class;
                } else {
                    targetListActivity = GCListPointsActivity.class;
                }

                Intent detailIntent = new Intent(getActivity(), targetListActivity);

                detailIntent.putExtra("EXTRA_INIT_FILTER_TITLE", getString(R.string.consulted_list));
                detailIntent.putExtra("mode", "viewed");

                startActivity(detailIntent);

            }
        });

        // The campaign rows are clickable only when both isGeoinstore and isBeaconsEnabled are
        // true; otherwise both rows are hidden.
        if (client.isGeoinstore() && client.isBeaconsEnabled()) {
            rootView.findViewById(R.id.ly_received_discounts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent detailIntent = new Intent(getActivity(), GCCampaignListActivity.class);
                    detailIntent.putExtra("mode", "received");
                    detailIntent.putExtra("EXTRA_INIT_FILTER_TITLE", getString(R.string.campaigns_received));

                    startActivity(detailIntent);

                }
            });

            rootView.findViewById(R.id.ly_campaigns_validated).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent detailIntent = new Intent(getActivity(), GCCampaignListActivity.class);
                    detailIntent.putExtra("mode", "validated");
                    detailIntent.putExtra("EXTRA_INIT_FILTER_TITLE", getString(R.string.campaigns_validated));

                    startActivity(detailIntent);

                }
            });

        } else {
            rootView.findViewById(R.id.ly_received_discounts).setVisibility(View.GONE);
            rootView.findViewById(R.id.ly_campaigns_validated).setVisibility(View.GONE);

        }



        //Data about user
        if (client.isGeoinstore() && client.isRegistrationActive()) {
            // Registration details load last, after every row listener is bound.
            loadRegisterFields();
        }

    }


}
