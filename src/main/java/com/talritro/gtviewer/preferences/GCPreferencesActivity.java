/*
 * Shows profile, settings and about tabs and runs the offline downloads requested from those
 * screens. onAction receives keys: one opens a dialog offering a data or a multimedia download,
 * and the other records a language change so that leaving with back returns a RELOAD result. The
 * data path chains two InfoClient downloads through listeners and splits one progress dialog into
 * halves. The multimedia path runs FileLoader on a separate thread held in syncThread, which back
 * interrupts. infoClient is taken from the application object in onCreate before the tabs are
 * built.
 */
package com.talritro.gtviewer.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.List;

import unnamed.AboutFragment;
import unnamed.CampaignActionListener;
import unnamed.ElementPagerAdapter;
import unnamed.FileLoader;
import unnamed.ParamMap;
import unnamed.RegisterDialogFragment;
import unnamed.SettingsFragment;
import unnamed.TabbedActivity;
import unnamed.UserProfileFragment;

/**
 * Stand-alone window with Profile, Settings and About screens
 * 
 */
public class GCPreferencesActivity extends TabbedActivity implements CampaignActionListener {
    private PreferencesPagerAdapter preferencesPagerAdapter;
    private Thread syncThread;
    /**
     * Only the language-change action sets this, and nothing here clears it; when true, back sets
     * the reload result before finishing.
     */
    private boolean languageChanged = false;
    private InfoClient infoClient;

    /**
     * First half of the combined download: data progress is halved onto 0–50%, so a reported 80
     * shows "40%" and 99 shows 49 through integer division. On success it hands the same dialog to
     * the multimedia download instead of dismissing it; on error it dismisses the dialog and shows
     * the message.
     */
    private void downloadDataWithProgress(final ProgressDialog progressDialog) {
        infoClient.downloadData(new InfoClient.LoadListener() {
            @Override
            public void onProgress(final int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.wait) + " " + percent/2 + "%");
                    }
                });
            }

            @Override
            public void onFinished() {
                downloadMultimediaWithProgress(progressDialog);
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                Toast.makeText(GCPreferencesActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second half: progress maps onto 50–100%, so 80 becomes 40 + 50 = 90%. The dialog is
     * dismissed here on finish or on error, which ends the chain started by downloadOfflineData.
     */
    private void downloadMultimediaWithProgress(final ProgressDialog progressDialog) {
        infoClient.downloadMultimedia(new InfoClient.LoadListener() {
            @Override
            public void onProgress(final int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.wait) + " " + (percent/2 + 50) + "%");
                    }
                });
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }

            @Override
            public void onError(final String message) {
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GCPreferencesActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    // creates the arguments to be passed.
    private Bundle createFragmentArguments() {
        // Every tab receives a new empty Bundle, so no intent extras reach these fragments.
        return new Bundle();
    }

    private void showOfflineDataDialog() {
        final String[] items = {
                getString(R.string.pref_offline_data),
                getString(R.string.pref_offline_multimedia)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.offline_navigation))
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Positions follow the items array: 0 starts the data-then-multimedia
                        // chain, 1 starts the file download, and any other index does nothing.
                        switch (item) {
                            case 0:
                                // Info
                                downloadOfflineData();
                                break;
                            case 1:
                                // Media
                                downloadOfflineMultimedia();
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void downloadOfflineData() {
        // The dialog cannot be cancelled, so it stays up until the chained listeners dismiss it;
        // the download starts from the posted runnable after the dialog is shown.
        final ProgressDialog progressDialog = new ProgressDialog(GCPreferencesActivity.this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.downloading_data_to_mobile) + " " +
                        "(" + getString(R.string.it_can_take_a_few_minutes) + ")");
                progressDialog.show();
                downloadDataWithProgress(progressDialog);
            }
        });
    }

    private void downloadOfflineMultimedia() {

        // Unlike the data path, this dialog can be cancelled by the user, and the work runs on
        // syncThread rather than through InfoClient's listener chain.
        final ProgressDialog progressDialog = new ProgressDialog(GCPreferencesActivity.this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.downloading_data_to_mobile) + " " +
                        "(" + getString(R.string.it_can_take_a_few_minutes) + ")");
                progressDialog.show();
            }
        });
        syncThread = new Thread() {
            @Override
            public void run() {
                // The URL list is fetched on the background thread. Each progress or finish report
                // is posted to the UI thread before it touches the dialog.
                List<String> fileUrls = infoClient.getDownloadableFileUrls();
                FileLoader fl = new FileLoader();
                fl.loadFiles(fileUrls, infoClient, new FileLoader.ProgressListener() {
                    @Override
                    public void onProgress(final int percent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.setMessage(getString(R.string.loading) + " " + percent + "%");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinished(final int code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // A code above zero shows the connection error; zero or a negative
                                // code finishes silently.
                                if (code > 0) {
                                    Toast.makeText(GCPreferencesActivity.this, R.string.conexion_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                });

            }
        };
        syncThread.start();
    }

    /**
     * setResult has to come before finish for RESULT_OK and the RELOAD extra to reach the starting
     * activity.
     */
    private void setReloadResult() {
        Intent data = new Intent();
        data.putExtra("RELOAD", true);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onAction(String key, ParamMap params) {
        // Unknown keys are ignored. A language change only sets the flag, and its effect comes
        // when back is pressed.
        switch (key) {
            case "INTERACTION_OFFLINE_DATA":
                showOfflineDataDialog();
                break;
            case "INTERACTION_LANGUAGE_CHANGED":
                languageChanged = true;
                break;
        }
    }

    @Override
    public void setupTitle() {
        super.setupTitle();
        Intent intent = getIntent();
        String initFilterTitle = intent.getStringExtra("EXTRA_INIT_FILTER_TITLE");
        // The toolbar text becomes the preferences title only when the intent carries no initial
        // filter title; otherwise the text left by super.setupTitle stays.
        if (initFilterTitle == null) {
            TextView tvTitle = (TextView) findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
            tvTitle.setText(getString(R.string.pref_menu_title));
        }
    }

    @Override
    public void onBackPressed() {
        // The file-download thread is interrupted and its reference dropped before leaving,
        // whether or not the language changed.
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
        if (languageChanged) {
            setReloadResult();
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.gc_preferences);
        // Assigned before the tabs are set up, since the download paths and showRegisteredEmail
        // reached from this screen read it.
        infoClient = (InfoClient) getApplication();
        setupTitle();  // se establece el titulo
        setupTabs();
    }

    public void showRegisteredEmail() {
        // Requires ly_register_email in the current layout; otherwise findViewById returns null.
        TextView tv = (TextView) findViewById(R.id.ly_register_email);
        tv.setText(infoClient.getUserEmail());
    }

    @Override
    public void setupTabs() {
        preferencesPagerAdapter = new PreferencesPagerAdapter(getSupportFragmentManager(), getIntent());

        setupPager(preferencesPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab order must match the adapter positions: profile 0, settings 1, about 2.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pref_menu_tab_profile));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pref_menu_tab_settings));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pref_menu_tab_information));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        setupTabLayout(tabLayout);
    }

    /**
     * After the base submit, refreshes the email label. It casts getActivity, so it must be hosted
     * by GCPreferencesActivity.
     */
    public static class AccountFragment extends RegisterDialogFragment {
        @Override
        public void submit(String email) {
            super.submit(email);
            // update text label
            ((GCPreferencesActivity)getActivity()).showRegisteredEmail();
        }
    }
    // inner class
    class PreferencesPagerAdapter extends ElementPagerAdapter {

        public PreferencesPagerAdapter(FragmentManager fm, Intent intent) {
            super(fm, intent);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment currentFragment;

            // Nothing is cached here, so every call instantiates a new fragment. Position 0 and
            // any unexpected position both give the profile.
            switch (pos) {
            case 1: // settings
                currentFragment = Fragment.instantiate(getBaseContext(),
                        SettingsFragment.class.getName(), createFragmentArguments());
                break;
            case 2: // about
                currentFragment = Fragment.instantiate(getBaseContext(),
                        AboutFragment.class.getName(), createFragmentArguments());
                break;
            case 0: // profile
            default:
                currentFragment = Fragment.instantiate(getBaseContext(),
                        UserProfileFragment.class.getName(), createFragmentArguments());
            } 
            
            return currentFragment;
        }

        @Override
        public int getCount() {
            // Must match the three tabs added in setupTabs.
            return 3; // profile, settings, about
        }
    }

}
