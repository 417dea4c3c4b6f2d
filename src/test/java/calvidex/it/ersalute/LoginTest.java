/*
 * Drives the app's sign-in flows end to end against the server its string resources point to, and
 * checks both the screens and what the server records. Each test launches the app, accepts the
 * privacy notice and signs in through inherited helpers, then waits on navigation destinations and
 * visible texts. The static get and authorization helpers query the server directly, without the
 * app, so a test can read registration and consent state before and after the app changes it.
 * Tests that change that server state skip themselves through assumptions once the state no longer
 * fits. The stored account token, read by token, tells whether the app holds a session.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import calvidex.it.ersalute.ui.MainActivity;
import calvidex.it.ersalute.utils.AccountUtilsKt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** SPID login, registration, consents, fingerprint, home, authorization errors. */
public class LoginTest extends AppHarness {
    /**
     * The citizen code most tests sign in with; its tests go straight to home, so it is expected
     * to be registered with consents given.
     */
    static final String MARIO = "RSSMRA80C15A944A";

    /** GET on the stand-in, with X-Auth when token is given: the HTTP code, then the body. */
    static String[] get(String url, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply keeps its Location header, which
        // authorization reads the login uid from.
        c.setInstanceFollowRedirects(false);
        if (token != null) c.setRequestProperty("X-Auth", token);
        int code = c.getResponseCode();
        // Replies of 400 and above carry their body on the error stream, where getInputStream
        // would throw instead.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // A missing stream gives an empty body rather than a null.
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // When the reply has a Location header, it takes the body's place in the second slot, so a
        // redirect yields its target.
        return new String[]{String.valueOf(code), location != null ? location : body};
    }

    /** What the server says of the citizen at sign-in (registratoFSE, consensiMancanti), without the app. */
    String authorization(String cf) throws IOException {
        // First call: the sign-in endpoint with only the fiscal code, expected to redirect, so
        // element 1 is the redirect target.
        String location = get(activity.getString(R.string.url_fse_auth) + "?codiceFiscale=" + cf, null)[1];
        // Keeps only the uidLogin query value, e.g. "...?uidLogin=a%2Bb&x=1" becomes "a%2Bb";
        // without a uidLogin the pattern doesn't match and the whole location passes on unchanged.
        String uid = location.replaceAll(".*uidLogin=([^&]*).*", "$1");
        // Second call asks the authorization endpoint about the decoded uid ("a%2Bb" becomes
        // "a+b"), and the tests then search its JSON body as plain text for flags such as
        // registratoFSE and consensiMancanti.
        return get(activity.getString(R.string.url_fse) + "authentication/autorizzazione?loginUID="
                + URLDecoder.decode(uid, "UTF-8"), null)[1];
    }

    String token() {
        // The tests treat null as "no session": they assert it after a relaunch and after an
        // authorization error.
        return AccountUtilsKt.getAccountData(activity, "authorization");
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void spidLoginShowsHomeAsTheUserWithTheirReservations() throws Exception {
        launch();
        acceptPrivacy();
        // A code the sign-in page doesn't know comes back with an error code: the app says so.
        click(R.id.login_button);
        click(R.id.button_spid);
        signIn("XXXXXX00A00A000X");
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error != null && error.isShowing());
        assertEquals("Si è verificato un errore", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // After the error, a proper sign-in on the same screens must still reach home.
        loginAs(MARIO);
        ViewPager2 pager = view(R.id.viewPager);
        // Home counts as loaded only when the initials show, the reservation pager has at least
        // one card and that card's hour is filled, so the assertions below don't read a
        // half-loaded page.
        waitUntil(() -> visibleTexts().contains("MR") && pager.getAdapter() != null && pager.getAdapter().getItemCount() >= 1
                && !((TextView) pager.findViewById(R.id.text_hour)).getText().toString().isEmpty());
        screenshot("jlogin-home");
        assertEquals("MARIO", text(R.id.home_user_name_value));
        assertTrue(visibleTexts().contains("Dettaglio"));
        // A successful sign-in leaves the authorization token in the account data.
        assertNotNull(token());

        click(R.id.home_button_monitoring);
        assertEquals(R.id.monitoringListFragment, destination());
    }

    @Test
    public void unregisteredCitizenRegistersThenGivesConsentsThenReachesHome() throws Exception {
        launch();
        acceptPrivacy();
        // This test registers the citizen, and the server keeps that, so the assumption skips the
        // test rather than failing it once registration has already happened.
        assumeTrue("Giulia is registered already on this server", authorization("BNCGLI92E48F257T").contains("\"registratoFSE\":false"));
        click(R.id.login_button);
        click(R.id.button_spid);
        signIn("BNCGLI92E48F257T");
        // The register screen counts as ready only once its fiscal code field has been filled in
        // from the sign-in.
        waitUntil(() -> destination() == R.id.registerUserFragment && text(R.id.edit_fiscalcode).length() > 0);
        assertEquals("BNCGLI92E48F257T", text(R.id.edit_fiscalcode));
        assertEquals("GIULIA BIANCHI", text(R.id.edit_name_lastname));
        // Next stays disabled until the email is typed and the agreement ticked.
        assertFalse(view(R.id.button_next).isEnabled());
        ((EditText) view(R.id.edit_email)).setText("giulia.b@example.it");
        click(R.id.check_agreement);
        screenshot("jlogin-register");
        click(R.id.button_next);

        waitUntil(() -> destination() == R.id.giveConsentFragment && text(R.id.text_name).contains("GIULIA"));
        // Complete stays disabled until both information checkboxes are ticked.
        assertFalse(view(R.id.button_complete).isEnabled());
        click(R.id.check_info1);
        click(R.id.check_info2);
        screenshot("jlogin-consents");
        click(R.id.button_complete);
        waitUntil(() -> destination() == R.id.homeFragment && visibleTexts().contains("GB"));
        assertEquals("GIULIA", text(R.id.home_user_name_value));
        // Asks the server directly, without the app, whether the registration, the consents and
        // the typed email were all saved.
        String now = authorization("BNCGLI92E48F257T");
        assertTrue(now, now.contains("\"registratoFSE\":true") && now.contains("\"consensiMancanti\":false")
                && now.contains("giulia.b@example.it"));
    }

    @Test
    public void missingConsentsShowTheConsentScreenThenHome() throws Exception {
        launch();
        acceptPrivacy();
        // Consents given once stay given on the server, hence the same skip as for registration.
        assumeTrue("Luca's consents were given already on this server", authorization("VRDLCU75T10A944M").contains("\"consensiMancanti\":true"));
        click(R.id.login_button);
        click(R.id.button_spid);
        signIn("VRDLCU75T10A944M");
        waitUntil(() -> destination() == R.id.giveConsentFragment && text(R.id.text_name).contains("LUCA"));
        click(R.id.check_info1);
        click(R.id.check_info2);
        click(R.id.button_complete);
        waitUntil(() -> destination() == R.id.homeFragment && visibleTexts().contains("LV"));
        assertTrue(authorization("VRDLCU75T10A944M").contains("\"consensiMancanti\":false"));
    }

    @Test
    public void anAssistedPersonWithMissingConsentsGivesThemFromHome() throws Exception {
        launch();
        acceptPrivacy();
        // The assumption checks the assisted person, yet the sign-in uses the other code, whose
        // own consents may or may not still be missing depending on which test ran first.
        assumeTrue("Marco's consents were given already on this server", authorization("VRDMRC12D05A944I").contains("\"consensiMancanti\":true"));
        click(R.id.login_button);
        click(R.id.button_spid);
        signIn("VRDLCU75T10A944M");
        // && binds tighter than ||, so this waits either for home or for the consent screen once
        // it names the signed-in citizen.
        waitUntil(() -> destination() == R.id.homeFragment
                || destination() == R.id.giveConsentFragment && text(R.id.text_name).contains("LUCA"));
        // The signed-in citizen's consents are given only when the server still asks for them, so
        // the test runs either way.
        if (destination() == R.id.giveConsentFragment) {
            click(R.id.check_info1);
            click(R.id.check_info2);
            click(R.id.button_complete);
        }
        waitUntil(() -> destination() == R.id.homeFragment && visibleTexts().contains("LV"));
        // Switching to an assisted person with missing consents opens the consent screen of home,
        // not the one of sign-in.
        switchToAssistedPerson("MARCO VERDI");
        waitUntil(() -> destination() == R.id.giveConsentHomeFragment && text(R.id.text_name).contains("MARCO"));
        click(R.id.check_info1);
        click(R.id.check_info2);
        screenshot("jconsent-home-consents");
        click(R.id.button_complete);
        waitUntil(() -> destination() == R.id.homeFragment && visibleTexts().contains("MV"));
        screenshot("jconsent-home-marco");
        assertEquals("MARCO", text(R.id.home_user_name_value));
        assertTrue(authorization("VRDMRC12D05A944I").contains("\"consensiMancanti\":false"));
    }

    /** Opens the chooser, presses the fingerprint button and lets the (shadowed) biometric prompt succeed. */
    private void fingerprint() {
        click(R.id.login_button);
        // Biometrics are reported as available before the button is pressed, so the app's check on
        // the click finds them.
        BiometricManager manager = activity.getSystemService(BiometricManager.class);
        ShadowBiometricManager shadowManager = Shadow.extract(manager);
        shadowManager.setCanAuthenticate(true);
        click(R.id.button_fingerprint);
        // Completes the prompt the click opened as successful; idle then runs whatever that posts
        // to the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    private void relaunch() {
        // Replaces the activity field with a freshly set-up MainActivity, so every later helper
        // acts on the new instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void fingerprintWithAStoredUnexpiredUidLogsInWithoutTheSignInPage() throws Exception {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        relaunch();
        // No token is held after the relaunch, so reaching home below shows that the fingerprint
        // path signed in again.
        assertNull(token());
        fingerprint();
        waitUntil(() -> destination() == R.id.homeFragment && visibleTexts().contains("MR"));
        assertNotNull(token());
    }

    @Test
    public void fingerprintWithAMissingOrExpiredUidSaysSo() throws Exception {
        launch();
        acceptPrivacy();
        // With no earlier SPID sign-in there is no stored uid, so the app stays on the chooser and
        // explains why in an alert.
        fingerprint();
        assertEquals(R.id.chooseLoginFragment, destination());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Per potere accedere all'app"));

        // Steps back from the chooser before the SPID sign-in.
        nav().navigateUp();
        idle();
        loginAs(MARIO);
        // Overwrites the stored uidExpiration so that the uid from this sign-in counts as expired,
        // which the session-expired message asserted below relies on.
        AccountUtilsKt.setData(activity, "uidExpiration", "20200101000000");
        relaunch();
        fingerprint();
        assertEquals(R.id.chooseLoginFragment, destination());
        assertEquals("Sessione scaduta. Effettuare nuovamente il login con SPID",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void switchingToTheAssistedPersonShowsTheirData() throws Exception {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        ViewPager2 pager = view(R.id.viewPager);
        waitUntil(() -> visibleTexts().contains("MR") && pager.getAdapter() != null && pager.getAdapter().getItemCount() >= 1);
        // Kept by reference so the wait below can tell that the pager got a new adapter for the
        // assisted person.
        RecyclerView.Adapter<?> mario = pager.getAdapter();
        switchToAssistedPerson("SOFIA ROSSI");
        waitUntil(() -> visibleTexts().contains("SR"));
        assertEquals("SOFIA", text(R.id.home_user_name_value));
        // A new adapter alone is not enough: its page must be bound too, which the organization
        // view being found shows.
        waitUntil(() -> pager.getAdapter() != mario && pager.findViewById(R.id.text_organization) != null);
        screenshot("jlogin-home-sofia");
        assertTrue(visibleTexts().toString(), visibleTexts().contains("Dettaglio"));
    }

    @Test
    public void anAuthorizationErrorDropsTheTokenAndGoesBackToTheLoginChooser() throws Exception {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        waitUntil(() -> visibleTexts().contains("MR"));
        // Logs the token out on the server directly, so the app still holds a token the server no
        // longer accepts.
        assertEquals("200", get(activity.getString(R.string.url_fse) + "authentication/logout", token())[0]);
        // The documents request then fails authorization, and the app must drop the token and
        // return to the login chooser.
        click(R.id.home_button_documents);
        waitUntil(() -> destination() == R.id.chooseLoginFragment);
        assertNull(token());
    }
}
