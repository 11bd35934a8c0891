/*
 * Settings screen with a language picker, a notifications switch shown only when isGeoinstore is
 * true, and a row that forwards the offline data action. The language buttons are built from the
 * client's parallel arrays of names and codes. Picking a language saves the locale to the default
 * shared preferences, applies it to the client and tells the host through listener.onAction.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talritro.Diba.R;

public class SettingsFragment extends BaseClientFragment {

    protected void setupLanguages() {

        // Names and codes are read in step by index, so languageCodes needs at least as many
        // entries as languageNames.
        final String[] languageNames = client.getLanguageNames();
        final String[] languageCodes = client.getLanguageCodes();

        final RadioGroup group = ((RadioGroup) rootView.findViewById(R.id.languages_container));

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        int index = 0;
        for (String name : languageNames) {
            final RadioButton langBtn = (RadioButton) inflater.inflate(R.layout.gc_preferences_row_lang, group, false);
            group.addView(langBtn);
            // Each button's id is its index, so checkedId in the listener indexes languageCodes
            // directly.
            langBtn.setId(index);
            langBtn.setText(name);

            // The button for the client's current language starts checked. This happens before the
            // listener is bound, so the initial check saves nothing.
            if (languageCodes[index].equals(client.getLanguage())) {
                langBtn.setChecked(true);
            }

            index++;
        }

        //bind the click
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (languageCodes[checkedId] != null) {

                    //Need to localize the client
                    final String code = languageCodes[checkedId];
                    // A code is read as two letters, a separator and two more letters, so "es_ES"
                    // gives "es" and "ES"; a code shorter than five characters throws here.
                    String languageLocale = code.substring(0, 2);
                    String countryLocale = code.substring(3, 5);

                    //Save to the preferences
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so both values are readable right after these calls.
                    prefs.edit().putString("language_locale", languageLocale).apply();
                    prefs.edit().putString("country_locale", countryLocale).apply();

                    //Apply the saved locale to the client
                    client.applySavedLocale();

                    // Tells the host that the language changed, passing an empty parameter map.
                    listener.onAction("INTERACTION_LANGUAGE_CHANGED", new ParamMap<>());

                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.gc_preferences_fragment_settings, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupLanguages();


        if (client.isGeoinstore()) {
            rootView.findViewById(R.id.ly_notifications_title).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ly_notifications).setVisibility(View.VISIBLE);

            //Checkbox de notificaciones activadas
            ((SwitchCompat) rootView.findViewById(R.id.checkbox_notifications)).setChecked(client.isNotificationsPreferenceOn());

            ((SwitchCompat) rootView.findViewById(R.id.checkbox_notifications))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is written back through the client; the switch starts from that
                    // same preference.
                    client.setNotificationsPreference(isChecked);
                }
            });

        } else {
            rootView.findViewById(R.id.ly_notifications_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.ly_notifications).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.offline_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline row only forwards the action; the host decides what to open.
                listener.onAction("INTERACTION_OFFLINE_DATA", new ParamMap<>());
            }
        });

    }
}
