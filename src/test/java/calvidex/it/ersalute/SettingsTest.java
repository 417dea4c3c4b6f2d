/*
 * Exercises the logged-in settings area against the server. Each test launches, accepts privacy
 * and signs in through the harness, then drives the profile, notification, operations-log, help
 * and logout screens. Along the way it cross-checks what the UI shows with what the server reports
 * for the stored authorization token. token() and server() read that token and fetch a path under
 * the FSE base URL through LoginTest.get, so the UI and the server can be compared on the same
 * state. The two consent tests swap the stored token behind the app's back so that only the
 * sign-in session expires.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import calvidex.it.ersalute.utils.AccountUtilsKt;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile, notification preferences, operations log, settings pages and logout. */
public class SettingsTest extends AppHarness {
    /**
     * Fiscal codes used both to sign in and to query the server; ANNA is reached only as
     * Francesca's assisted person.
     */
    static final String MARIO = LoginTest.MARIO;
    static final String FRANCESCA = "SPSFNC88A41F839Q";
    static final String ANNA = "SPSNNA14B45A944Z";

    /**
     * Reads the stored authorization value; the logout tests expect it to become null.
     */
    private String token() {
        return AccountUtilsKt.getAccountData(activity, "authorization");
    }

    /**
     * Returns element 1 of LoginTest.get's result, which these tests read as the body (element 0
     * is compared with status codes such as "200" and "401"). An IOException becomes an
     * AssertionError, so callers such as the waitUntil condition of the notification test need no
     * throws clause.
     */
    private String server(String path) {
        try {
            return LoginTest.get(activity.getString(R.string.url_fse) + path, token())[1];
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Switches tabs by setting the bottom navigation's selected item, then idles so the settings
     * destination is in place before the next click.
     */
    private void settings() {
        ((BottomNavigationView) view(R.id.bottomNavigationView)).setSelectedItemId(R.id.settingsFragment);
        idle();
    }

    private void loggedInSettings() throws Exception {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        // The initials "MR" appearing is the sign that the signed-in user's data has loaded.
        waitUntil(() -> visibleTexts().contains("MR"));
        settings();
    }

    /** Francesca at home, with her ward Anna's consents missing (no test gives them). */
    private void francescaAtHomeWithAnnasConsentsMissing() throws Exception {
        launch();
        acceptPrivacy();
        loginAs(FRANCESCA);
        waitUntil(() -> visibleTexts().contains("FE"));
        // Checks on the server that Anna's consents are still missing; both consent tests rely on
        // the app then offering the consent screen.
        assertTrue(server("profilo/datiAssistito?codiceFiscale=" + ANNA).contains("\"consensiMancanti\":true"));
    }

    private void giveConsents() {
        // Both information boxes are ticked before button_complete, whose submission is the one
        // that meets the expired session.
        click(R.id.check_info1);
        click(R.id.check_info2);
        click(R.id.button_complete);
    }

    /**
     * The session the consent screens send with (the sign-in's token) expires on the server, while the app's other
     * calls go on with a fresh one: the consent change fails, the rest works.
     */
    private void expireTheSignInSession() throws Exception {
        // The sign-in token is kept so it can be logged out on the server at the end.
        String signIn = token();
        // An unauthenticated call; element 1 is used as a location string carrying a uidLogin
        // parameter.
        String location = LoginTest.get(activity.getString(R.string.url_fse_auth) + "?codiceFiscale=" + FRANCESCA, null)[1];
        // The regex keeps the value after uidLogin= up to the next ampersand, e.g.
        // "x?a=1&uidLogin=XYZ&b=2" gives "XYZ". That value is traded for a new session whose token
        // comes back in the X-Auth header.
        HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.url_fse) + "authentication/autorizzazione?loginUID="
                + location.replaceAll(".*uidLogin=([^&]*).*", "$1")).openConnection();
        assertEquals(200, c.getResponseCode());
        // From here the account store holds the new token, so the app's ordinary requests keep
        // succeeding.
        AccountUtilsKt.setData(activity, "authorization", c.getHeaderField("X-Auth"));
        c.disconnect();
        // Logging the old token out on the server must answer "200"; this is what makes the
        // consent submission fail.
        assertEquals("200", LoginTest.get(activity.getString(R.string.url_fse) + "authentication/logout", signIn)[0]);
    }

    @Test
    public void aConsentChangeFromHomeThatFailsOnAnExpiredSessionAsksForLoginAgain() throws Exception {
        francescaAtHomeWithAnnasConsentsMissing();
        switchToAssistedPerson("ANNA ESPOSITO");
        // Switching to Anna, whose consents are missing, routes home to the consent-giving
        // destination.
        waitUntil(() -> destination() == R.id.giveConsentHomeFragment);
        expireTheSignInSession();
        giveConsents();
        waitUntil(() -> destination() == R.id.chooseLoginFragment);
        // A null token shows the failure also cleared the stored account data and not only changed
        // the screen.
        assertNull(token());
    }

    @Test
    public void aConsentChangeFromTheProfileThatFailsOnAnExpiredSessionLogsOut() throws Exception {
        francescaAtHomeWithAnnasConsentsMissing();
        settings();
        click(R.id.button_settings_profile);
        waitUntil(() -> destination() == R.id.settingsProfileFragment && visibleTexts().contains("FRANCESCA ESPOSITO"));
        switchToAssistedPerson("ANNA ESPOSITO");
        waitUntil(() -> destination() == R.id.giveConsentProfileFragment);
        expireTheSignInSession();
        giveConsents();
        // The failure logs out (this screen itself stays until the profile reloads).
        waitUntil(() -> token() == null);
    }

    /**
     * Selects a tab of R.id.tabs by position and idles so its page is bound before lookups.
     */
    private void tab(int index) {
        ((TabLayout) view(R.id.tabs)).getTabAt(index).select();
        idle();
    }

    @Test
    public void profileShowsDataDoctorsConsentsDelegationsAndAChangedConsentReadsBackChanged() throws Exception {
        loggedInSettings();
        click(R.id.button_settings_profile);
        waitUntil(() -> destination() == R.id.settingsProfileFragment && visibleTexts().contains("mario.rossi@example.it"));
        assertTrue(visibleTexts().contains("MARIO ROSSI"));
        screenshot("jlogin-profile");
        tab(1);
        assertTrue(visibleTexts().toString(), visibleTexts().toString().contains("CONTI"));
        tab(2);
        ViewPager2 pager = view(R.id.view_pager);
        Switch consegna = pager.findViewById(R.id.switch_consent3);
        boolean before = consegna.isChecked();
        // The switch's starting state must match the server's consegnaFse consent, so the later
        // flip can be checked on both sides.
        assertEquals(server("profilo/datiAssistito?codiceFiscale=" + MARIO).contains("\"consegnaFse\":{\"consenso\":true"), before);
        ((CheckBox) pager.findViewById(R.id.check_info1)).setChecked(true);
        ((CheckBox) pager.findViewById(R.id.check_info2)).setChecked(true);
        // Both checkboxes are ticked first, since the save button is then expected to be enabled.
        consegna.performClick();
        idle();
        assertTrue(pager.findViewById(R.id.button_save).isEnabled());
        // The current adapter is kept so the wait below can tell when the pager has been rebuilt
        // with reloaded data.
        Object adapter = pager.getAdapter();
        pager.findViewById(R.id.button_save).performClick();
        waitUntil(() -> pager.getAdapter() != adapter && pager.findViewById(R.id.switch_consent3) != null);
        assertEquals(!before, ((Switch) pager.findViewById(R.id.switch_consent3)).isChecked());
        // After saving, the server's consent flag must also read the inverse of the starting
        // value.
        assertEquals(server("profilo/datiAssistito?codiceFiscale=" + MARIO).contains("\"consegnaFse\":{\"consenso\":true"), !before);

        // The delegations are checked on Sofia's profile, where Mario is expected to be listed.
        switchToAssistedPerson("SOFIA ROSSI");
        waitUntil(() -> visibleTexts().contains("SOFIA ROSSI"));
        tab(3);
        screenshot("jlogin-profile-delegations");
        assertTrue(visibleTexts().toString(), visibleTexts().contains("MARIO ROSSI"));
    }

    @Test
    public void notificationPreferencesAreListedAndAChangeReadsBackChanged() throws Exception {
        loggedInSettings();
        click(R.id.button_settings_notifications);
        // The list is expected to hold exactly four preference rows once loaded.
        waitUntil(() -> destination() == R.id.notificationListFragment
                && ((RecyclerView) view(R.id.list_notifications)).getChildCount() == 4);
        RecyclerView list = view(R.id.list_notifications);
        screenshot("jlogin-notifications");
        Switch first = list.getChildAt(0).findViewById(R.id.notification_switch);
        assertEquals("Nuovo documento disponibile nel Fascicolo", first.getText().toString());
        // The fourth preference's switch is expected to be disabled.
        assertTrue(!list.getChildAt(3).findViewById(R.id.notification_switch).isEnabled());
        boolean before = first.isChecked();
        first.performClick();
        // Waits until both the row's switch and the server's EMAIL channel selection for
        // NUOVO_DOCUMENTO read the flipped value. The string match depends on the exact order of
        // the JSON fields the server sends.
        waitUntil(() -> ((Switch) list.getChildAt(0).findViewById(R.id.notification_switch)).isChecked() == !before
                && server("notifiche/elencoNotificheConfigurabili?codiceFiscale=" + MARIO).contains("NUOVO_DOCUMENTO\",\"descrizione\":\"Nuovo documento disponibile nel Fascicolo\"},\"canali\":[{\"tipo\":\"EMAIL\",\"selezionato\":" + !before));
    }

    @Test
    public void operationsLogListsWhatWasDoneBefore() throws Exception {
        loggedInSettings();
        click(R.id.button_settings_operation_log);
        waitUntil(() -> destination() == R.id.operationsLogFragment
                && ((RecyclerView) view(R.id.list_operations)).getChildCount() > 0);
        screenshot("jlogin-operations");
        // "Accesso all'applicazione" is expected because the sign-in in loggedInSettings is itself
        // logged.
        assertTrue(visibleTexts().toString(), visibleTexts().contains("Accesso all'applicazione"));
    }

    @Test
    public void privacyGuideAndConsentPagesOpen() throws Exception {
        loggedInSettings();
        click(R.id.button_settings_privacy);
        assertEquals(R.id.privacyWebViewFragment, destination());
        // navigateUp returns to settings so the next button can be clicked; idle lets the back
        // navigation finish.
        nav().navigateUp();
        idle();
        click(R.id.button_settings_help);
        assertEquals(R.id.guideWebViewFragment, destination());
        nav().navigateUp();
        idle();
        click(R.id.button_settings_profile);
        waitUntil(() -> destination() == R.id.settingsProfileFragment && visibleTexts().contains("MARIO ROSSI"));
        tab(2);
        ((ViewPager2) view(R.id.view_pager)).findViewById(R.id.check_info1_desc).performClick();
        idle();
        assertEquals(R.id.consensiWebViewFragment, destination());
    }

    @Test
    public void logoutDropsTheTokenShowsTheLoggedOutHomeAndAsksForLoginAgain() throws Exception {
        loggedInSettings();
        String token = token();
        click(R.id.button_logout);
        // The logout asks for confirmation in a platform AlertDialog; the latest one shown is
        // confirmed with its positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> destination() == R.id.homeFragment);
        assertNull(token());
        // The old token is reused after logout and must be rejected with "401", proving the
        // session was ended on the server and not only forgotten locally.
        assertEquals("401", LoginTest.get(activity.getString(R.string.url_fse) + "profilo/datiAssistito?codiceFiscale=" + MARIO, token)[0]);
        assertEquals("Benvenuto!", ((TextView) view(R.id.home_user_name_value)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.login_button).getVisibility());
        screenshot("jlogin-logged-out");
        settings();
        click(R.id.button_settings_profile);
        // Without a token, opening the profile goes to the login chooser instead.
        assertEquals(R.id.chooseLoginFragment, destination());
    }
}
