/*
 * Robolectric UI tests that open item cards, the web screen and the legacy comments screen from
 * the start menu that StartTest builds, against the stub server. Before each test, a registered
 * account is stored before the menu starts, and the first loaded point id is taken as the subject.
 * Links go through AppUtils.openLink, and the activity intent it starts is used to build the
 * target screen. Popups are found through the shadow window manager, and dialogs through
 * ShadowDialog.
 */
package com.talritro.gtviewer;

import static com.talritro.gtviewer.StartTest.app;
import static com.talritro.gtviewer.StartTest.startMenu;
import static com.talritro.gtviewer.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.list.Comments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;
import unnamed.AppUtils;
import unnamed.Comment;
import unnamed.MediaCollection;
import unnamed.Point;
import unnamed.TourDatabase;

@RunWith(RobolectricTestRunner.class)
public class ItemCardTest {
    /**
     * The start menu activity, the context used for openLink and for the intents that screens are
     * built from.
     */
    GCInitFilters menu;
    /**
     * Id of the first loaded point, used by the comment tests.
     */
    int pointId;

    @Before
    public void start() throws Exception {
        StubServer.ensureStarted();
        // a registered user: the profile and the comments are kept under the account
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AppUtils.defaultAccountKey, "anna@example.org").commit();
        // startMenu comes from StartTest, which also provides app and waitFor.
        menu = startMenu();
        pointId = app().getPoints().keySet().iterator().next();
    }

    /** The newest popup window of the card that shows the given view id. */
    static View popup(GCViewInfo card, int id) {
        View found = null;
        // Scans every view attached to the shadow window manager and keeps the last one that shows
        // the id. A popup opened later therefore wins, and null means no such popup is visible.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(card.getWindowManager())).getViews()) {
            if (v.findViewById(id) != null && v.findViewById(id).isShown()) found = v;
        }
        return found;
    }

    @Test
    public void cardFromALinkAddsARatedCommentThatIsShownOnReopen() throws Exception {
        // The link names the item through type_ref and id. openLink starts an activity, and its
        // intent is taken from the shadow and used to build the card.
        AppUtils.openLink(menu, "http://app-host.example/app?type_ref=punts&id=" + pointId, true);
        Intent link = shadowOf(menu).getNextStartedActivity();
        GCViewInfo card = Robolectric.buildActivity(GCViewInfo.class, link).setup().get();
        // The nanoTime suffix tells this comment apart from earlier ones on the same point.
        String text = "Great views " + System.nanoTime();

        card.seeComments(null);
        waitFor(() -> popup(card, R.id.ly_add_comment) != null);
        popup(card, R.id.ly_add_comment).findViewById(R.id.ly_add_comment).performClick();
        View add = popup(card, R.id.input_comment);
        ((EditText) add.findViewById(R.id.input_comment)).setText(text);
        ((RatingBar) add.findViewById(R.id.rating)).setRating(4);
        add.findViewById(R.id.btn_accept).performClick();
        // The input popup closing shows that the comment was accepted.
        waitFor(() -> popup(card, R.id.input_comment) == null);

        card.seeComments(null);
        // Reopens the comments and polls until the list holds the new text. A match with any
        // rating other than 4 returns false, so the wait times out and the test fails.
        waitFor(() -> {
            View list = popup(card, R.id.list);
            ListAdapter comments = list == null ? null : ((ListView) list.findViewById(R.id.list)).getAdapter();
            if (comments == null) return false;
            for (int i = 0; i < comments.getCount(); i++) {
                Comment c = (Comment) comments.getItem(i);
                if (text.equals(c.text)) return c.rating == 4.0;
            }
            return false;
        });
    }

    @Test
    public void routeCardShowsTheDurationInHours() {
        AppUtils.openLink(menu, "http://app-host.example/app?type_ref=rutas&id=201", true);
        GCViewInfo card = Robolectric.buildActivity(GCViewInfo.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Everything up to "Km " is removed, so only the duration in brackets is compared. Route
        // 201 is expected to show three hours.
        assertEquals("(3 h)", ((TextView) card.findViewById(R.id.info_elem)).getText().toString().replaceAll(".*Km ", ""));
    }

    @Test
    public void linkToAnUnknownItemOpensTheWebScreen() {
        // The id is not among the loaded points, so the link opens WebViewer with the same href as
        // its URL extra.
        String href = "http://app-host.example/app?type_ref=punts&id=987654";
        AppUtils.openLink(menu, href, true);
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals(href, web.getStringExtra("URL"));
    }

    @Test
    public void legacyCommentsListsWhatWasAdded() throws Exception {
        Intent intent = new Intent(menu, Comments.class).putExtra("type", "punts").putExtra("id", pointId);
        Comments comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        // The add button becomes visible once the comments have loaded, so the count is read only
        // after that.
        waitFor(() -> comments.findViewById(R.id.button_add).getVisibility() == View.VISIBLE);
        int before = comments.getListAdapter().getCount();
        comments.findViewById(R.id.button_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.addcomment_author)).setText("Anna");
        ((EditText) add.findViewById(R.id.addcomment_email)).setText("anna@example.org");
        ((EditText) add.findViewById(R.id.addcomment_body)).setText("Lovely walk");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // while it is sent, a notification that leads back into the app
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs at most 20 main looper tasks until a notification is posted. That notification must
        // carry a content intent.
        for (int i = 0; i < 20 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).contentIntent);

        // Each poll builds a new Comments screen and waits for it to load, until the list has one
        // more comment than before.
        waitFor(() -> {
            Comments again = Robolectric.buildActivity(Comments.class, intent).setup().get();
            waitFor(() -> again.findViewById(R.id.button_add).getVisibility() == View.VISIBLE);
            return again.getListAdapter().getCount() == before + 1;
        });
    }

    /**
     * Builds a media item whose URL is the test host followed by the name.
     */
    static MediaCollection.MediaItem media(TourDatabase.AttachmentType type, String name) {
        MediaCollection.MediaItem item = new MediaCollection.MediaItem();
        item.type = type;
        item.name = name;
        item.url = "http://app-host.example/" + name;
        return item;
    }

    /**
     * First entry of the list in the newest dialog, which is the chooser opened last.
     */
    static Object firstChoice() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0);
    }

    @Test
    public void mediaChooserListsTheTappedButtonsItems() {
        // two links and two panoramas: each button opens the chooser with its own list
        MediaCollection media = ((Point) app().getPoints().get(101)).media;
        media.links.add(media(TourDatabase.AttachmentType.link, "Map"));
        media.panoramas.add(media(TourDatabase.AttachmentType.pan_360, "Tower"));
        media.panoramas.add(media(TourDatabase.AttachmentType.pan_360, "Cloister"));
        AppUtils.openLink(menu, "http://app-host.example/app?type_ref=punts&id=101", true);
        GCViewInfo card = Robolectric.buildActivity(GCViewInfo.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        card.findViewById(R.id.but_link).performClick();
        // The first entry of the link chooser is expected to be "Web", not the added "Map".
        assertEquals("Web", firstChoice().toString());
        // Dismissed so that the next newest dialog is the panorama chooser.
        ShadowDialog.getLatestDialog().dismiss();
        card.findViewById(R.id.but_360).performClick();
        // The panorama chooser lists the first added panorama first.
        assertEquals("Tower", firstChoice().toString());
    }

    @Test
    public void webScreenReloadsAFailedPageOnceAndAnswersAlerts() {
        AppUtils.openLink(menu, "http://app-host.example/app?type_ref=punts&id=987654", true);
        WebViewer web = Robolectric.buildActivity(WebViewer.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.webkit);
        String url = shadowOf(page).getLastLoadedUrl();
        // offline: the reload fails the same way
        for (int i = 0; i < 3; i++) {
            // The same load error is reported three times, and the page must be reloaded only
            // once.
            shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        }
        assertEquals(1, shadowOf(page).getReloadInvocations());

        boolean[] answered = {false};
        // The receiver runs only when the alert's result is confirmed or cancelled, so answered
        // shows that the web screen closed the alert.
        shadowOf(page).getWebChromeClient().onJsAlert(page, url, "Saved", new JsResult(result -> answered[0] = true));
        assertTrue(answered[0]);
    }

    @Test
    public void legacyCommentsSayWhatTheServerDidNotTake() throws Exception {
        Intent intent = new Intent(menu, Comments.class).putExtra("type", "punts").putExtra("id", pointId);
        // With the server stopped, the comments screen must show its empty view. The finally block
        // restarts the server for the rest of this test and for other tests.
        StubServer.stop();
        try {
            Comments offline = Robolectric.buildActivity(Comments.class, intent).setup().get();
            waitFor(() -> offline.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        } finally {
            StubServer.ensureStarted();
        }
        // a comment without text is refused: the user is told so and offered a retry
        Comments comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        waitFor(() -> comments.findViewById(R.id.button_add).getVisibility() == View.VISIBLE);
        comments.findViewById(R.id.button_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = comments.getString(R.string.comment_error);
        // The test waits until the newest alert shows the comment_error text.
        waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
