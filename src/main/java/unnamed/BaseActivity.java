/*
 * Stores the InfoClient in onCreate and leaves most hooks empty for subclasses to fill in.
 * onResume runs resumeViews, and initViews, initToolbar and afterContentLoaded all end in
 * setupTitle. Up is routed from onOptionsItemSelected through handleUp and close to finish, and
 * location updates go through requestLocation when fine permission is missing.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.Locale;

/**
 * Base of the app's screens: holds the InfoClient, the toolbar title, the progress hooks and the
 * location requests of the fragments.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set only in onCreate, so subclasses must call super.onCreate before using it.
     */
    protected InfoClient infoClient;
    protected Context context = this;
    /**
     * Never assigned in this class.
     */
    protected Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoClient = (InfoClient) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeViews();
    }

    public void setupActivity() {
        loadLanguage();
    }

    public void resumeViews() {
    }

    public void loadLanguage() {
    }

    protected void setLocale(Locale locale) {
        // The current configuration object is changed in place and then pushed back to the
        // resources.
        applyLocaleConfig(locale, getResources().getConfiguration());
    }

    protected void applyLocaleConfig(Locale locale, Configuration config) {
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public void setupToolbar() {
    }

    public void setupTitle() {
        // Nothing changes if the extra is absent or the layout has no toolbar_title view.
        String title = getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
        if (title != null && tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setupProgressBar() {
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    public void afterContentLoaded() {
        setupTitle();
    }

    public void returnToCampaign() {
        // Returning to the campaign here simply closes this screen.
        finish();
    }

    public void requestLocation() {
        // Request code 3 identifies this request in the permission result callback.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
    }

    public void onLocationUnavailable() {
        // Only asks for the permission again.
        requestLocation();
    }

    public void showFragment(int containerId, Fragment fragment) {
        // commit() throws if the activity state was already saved.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /**
     * Makes the layout's toolbar the action bar when the window has none, and shows the filter
     * title in it.
     */
    public void initToolbar() {
        Toolbar toolbar = getToolbar();
        // An action bar supplied by the theme is kept, and its title setting is left as it is.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The Up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTitle();
    }

    public void initTabs() {
    }

    public void initViews() {
        initToolbar();
    }

    public void onLocationUpdated() {
    }

    /**
     * Starts the location tracker, whose fixes arrive as LOCATION_UPDATED_ACTION broadcasts.
     * Without the permission it is asked for first.
     */
    public void startLocationUpdates() {
        // Only fine location counts; coarse alone leads to the permission request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            return;
        }
        // The application's own ServiceManager, so only one tracker runs.
        infoClient.reinitBeacons();
    }

    public void handleBack() {
        finish();
    }

    public void handleUp() {
        close();
    }

    public void close() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            handleUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
