/*
 * Robolectric tests that drive the preferences screen and a route's elevation chart against the
 * local stub server. Each test starts the stub server and reaches the start menu through
 * StartTest.startMenu. It then either opens preferences through preferencesScreen or builds an
 * info activity directly by id. preferencesScreen opens filter 17 from the menu, skips started
 * intents until one targets GCPreferencesActivity, builds that activity and selects a tab, so
 * every preferences test depends on that filter leading there. Assertions read shared application
 * state through app(), such as the language, the stored e-mail, the favourites and the statistics
 * payload.
 */
package com.talritro.gtviewer;

import static com.talritro.gtviewer.StartTest.app;
import static com.talritro.gtviewer.StartTest.menuOf;
import static com.talritro.gtviewer.StartTest.startMenu;
import static com.talritro.gtviewer.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.talritro.Diba.R;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;
import com.talritro.gtviewer.polylines.info.GCPolylinesInfoActivity;
import com.talritro.gtviewer.preferences.GCPreferencesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.StubServer;
import unnamed.AppUtils;
import unnamed.Coordinates;
import unnamed.FilterGroup;
import unnamed.GeoinstoreStatistics;

/** The preferences screen opened from the start menu, and the route elevation chart. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Returns only the built activity, for tests that never need to drive its lifecycle; the
     * controller from preferencesScreen is dropped.
     */
    static GCPreferencesActivity openPreferences(GCInitFilters menu, int tab) throws Exception {
        return preferencesScreen(menu, tab).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can later run lifecycle steps
     * such as destroy on the same screen.
     */
    static ActivityController<GCPreferencesActivity> preferencesScreen(GCInitFilters menu, int tab) throws Exception {
        menu.openFilter(app().getFilterById(17));
        Intent intent;
        // Skips implicit intents, which have no component, and intents for other classes; if the
        // queue runs out first, getNextStartedActivity gives null and the test errors here.
        do intent = shadowOf(menu).getNextStartedActivity();
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(GCPreferencesActivity.class.getName()));
        // setup() takes the activity through create, start, resume and visible, so the tab layout
        // exists before a tab is selected.
        ActivityController<GCPreferencesActivity> screen = Robolectric.buildActivity(GCPreferencesActivity.class, intent).setup();
        ((TabLayout) screen.get().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        waitFor(() -> true);
        return screen;
    }

    @Test
    public void languageSwitchReloadsTheStartMenuInIt() throws Exception {
        StubServer.ensureStarted();
        GCInitFilters menu = startMenu();
        GCPreferencesActivity prefs = openPreferences(menu, 1);
        ViewGroup languages = prefs.findViewById(R.id.languages_container);
        String[] codes = app().getLanguageCodes();
        // One radio button per language code and in the same order, so child i stands for
        // codes[i].
        assertEquals(codes.length, languages.getChildCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i].equals(app().getLanguage()), ((RadioButton) languages.getChildAt(i)).isChecked());
        }
        // The click target is found by the position of es_ES in codes, which relies on the
        // one-to-one order checked just above.
        languages.getChildAt(java.util.Arrays.asList(codes).indexOf("es_ES")).performClick();
        // After the click the short code es is reported for the chosen es_ES entry.
        assertEquals("es", app().getLanguageCode());
        prefs.onBackPressed();
        // Leaving with back must set RESULT_OK, which is what the menu reacts to.
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        // The result is handed to the menu by calling onActivityResult directly with request code
        // 14 and the intent the preferences screen set.
        menu.onActivityResult(14, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
        ArrayList<String> started = new ArrayList<>();
        // Drains every started intent, recording each component as a string; implicit intents show
        // up as null.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; ) started.add(String.valueOf(next.getComponent()));
        // The message lists all started components, so a failure shows what was started in place
        // of the launcher.
        assertTrue(started.toString(), started.contains(new ComponentName(app(), GCInitFilters.class).toString()));
        // A fresh startMenu runs the whole load again, now in the chosen language.
        ExpandableListAdapter reloaded = menuOf(startMenu());
        ArrayList<String> names = new ArrayList<>();
        for (int g = 0; g < reloaded.getGroupCount(); g++) {
            names.add(((FilterGroup) reloaded.getGroup(g)).name);
        }
        assertTrue(names.toString(), names.contains("Configuración"));
    }

    @Test
    public void registersWithAnEmailAndShowsTheFormErrors() throws Exception {
        StubServer.ensureStarted();
        GCPreferencesActivity prefs = openPreferences(startMenu(), 0);
        prefs.findViewById(R.id.ly_register).performClick();
        waitFor(() -> prefs.getFragmentManager().findFragmentByTag("dialog_auth") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) prefs.getFragmentManager().findFragmentByTag("dialog_auth")).getDialog();
        // The register form is expected to hold exactly two fields.
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.fields_container)).getChildCount());
        EditText email = dialog.findViewById(R.id.editText);

        // A well-formed address with the terms box still unchecked is refused with the terms
        // toast, before the address itself matters.
        email.setText("someone@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(prefs.getString(R.string.geoinstore_register_dialog_error_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        // With the terms accepted, this address fails the e-mail check, and the dialog must stay
        // open for another try.
        email.setText("someone@example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(prefs.getString(R.string.geoinstore_register_dialog_error_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Spaces around the address are accepted; the stored e-mail checked below has them
        // trimmed.
        email.setText(" someone@example.org ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String success = prefs.getString(R.string.geoinstore_register_dialog_success);
        // Registering goes through the stub server, so the success toast is polled for instead of
        // read at once.
        waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertEquals("someone@example.org", app().getUserEmail());
        // The saved preferences JSON must hold exactly two keys after registering.
        assertEquals(2, new JSONObject(app().getUserPreferencesJson()).length());

        // the server keeps the e-mail for this device and hands it back
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove(AppUtils.defaultAccountKey).commit();
        app().saveEmail("");
        // Polled because the address comes back asynchronously from the stub server after the
        // local copy was cleared.
        waitFor(() -> app().getUserEmail().equals("someone@example.org"));
    }

    @Test
    public void profileShowsEveryFieldOfARegisteredUserAndATapSurvivesLeaving() throws Exception {
        StubServer.ensureStarted();
        GCInitFilters menu = startMenu();
        // registered before the first field was asked
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AppUtils.defaultAccountKey, "anna@example.org")
                .putString(AppUtils.userFormKey, "{\"2\":\"3\"}").commit();
        // The controller is kept so the screen can be destroyed right after the tap.
        ActivityController<GCPreferencesActivity> screen = preferencesScreen(menu, 0);
        LinearLayout values = screen.get().findViewById(R.id.ly_register_values);
        // Profile rows are filled in asynchronously, hence polling until there are three.
        waitFor(() -> values.getChildCount() == 3);

        values.getChildAt(0).performClick();
        screen.destroy();
        // 40 rounds of idling and 50 ms sleeps, about two seconds, give work started by the tap
        // time to run against the destroyed screen.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void profileCountsAFavouriteThatTheStatisticsSend() throws Exception {
        StubServer.ensureStarted();
        GCInitFilters menu = startMenu();
        // Takes the first point id in the map's iteration order; any loaded point serves.
        int id = app().getPoints().keySet().iterator().next();
        GCPointInfoActivity info = Robolectric.buildActivity(GCPointInfoActivity.class,
                new Intent(app(), GCPointInfoActivity.class).putExtra("id", id)).setup().get();
        waitFor(() -> info.findViewById(R.id.add_favorite) != null);
        info.findViewById(R.id.add_favorite).performClick();
        // The favourite is stored asynchronously, so its count is polled until it reaches one.
        waitFor(() -> app().countFavorites() == 1);

        TextView favourites = openPreferences(menu, 0).findViewById(R.id.txt_favorite_item);
        // The label is the favourites string followed by the count in parentheses, so one
        // favourite gives the string plus " (1)".
        assertEquals(app().getString(R.string.favorites_list) + " (1)", favourites.getText().toString());
        // Builds the statistics payload from local state and reads its shop_favorite events, which
        // must hold one event whose id_shop is the favourited point.
        JSONArray sent = new GeoinstoreStatistics(app()).buildFullPayload().getJSONObject("events").getJSONArray("shop_favorite");
        assertEquals(1, sent.length());
        assertEquals(id, sent.getJSONObject(0).getInt("id_shop"));
    }

    @Test
    public void elevationChartPlotsTheRouteHeights() throws Exception {
        StubServer.ensureStarted();
        startMenu();
        // Takes the first route id in the map's iteration order.
        int id = app().getRoutes().keySet().iterator().next();
        GCPolylinesInfoActivity info = Robolectric.buildActivity(GCPolylinesInfoActivity.class,
                new Intent(app(), GCPolylinesInfoActivity.class).putExtra("id", id)).setup().get();
        // The chart container and its GraphView child both appear asynchronously, so the test
        // waits until the container has a child.
        waitFor(() -> info.findViewById(R.id.chart) != null && ((ViewGroup) info.findViewById(R.id.chart)).getChildCount() > 0);
        GraphView chart = (GraphView) ((ViewGroup) info.findViewById(R.id.chart)).getChildAt(0);
        LineGraphSeries series = (LineGraphSeries) chart.getSeries().get(0);

        // Recomputes the expected values from getRouteHeights, where each Coordinates holds a
        // distance step in latitude, summed for the total, and a height in longitude; min and max
        // start at the extreme doubles so the first step sets both.
        double distance = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Coordinates step : app().getRouteHeights(id)) {
            distance += step.latitude;
            min = Math.min(min, step.longitude);
            max = Math.max(max, step.longitude);
        }
        // Distances are compared within 1 unit, heights within 0.01.
        assertEquals(distance, series.getHighestValueX(), 1);
        assertEquals(min, series.getLowestValueY(), 0.01);
        assertEquals(max, series.getHighestValueY(), 0.01);
        assertEquals(distance, chart.getViewport().getMaxX(false), 1);
        // The Y axis top is at least 800: a route whose highest point is 650 gives 800, and one
        // reaching 1200 gives 1200.
        assertEquals(Math.max(800, max), chart.getViewport().getMaxY(false), 0.01);
        // The max height label ends with the height truncated to an int plus " m", so 1234.7 gives
        // "1234 m".
        assertTrue(((TextView) info.findViewById(R.id.profile_height_string_max)).getText().toString().endsWith((int) max + " m"));
    }
}
