/*
 * Drives the reservations area (list, detail, PDF reminder, payment, cancel and change) against
 * the reservations API, setting up data through the same API the app uses. The book helpers post
 * an availability request for a service and then book the first Encounter offered, using the
 * stored X-Auth token. Each test that books therefore works on a reservation made for it alone,
 * and listed() reads the patient's reservations back to check cancellations and changes. UI
 * lookups walk the live view tree: row() and slot() search the decor view, card() scrolls the list
 * one adapter position at a time, and dialogView() searches every fragment manager for a shown
 * DialogFragment.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import calvidex.it.ersalute.model.fhir.FHIRBundle;
import calvidex.it.ersalute.utils.AccountUtilsKt;
import calvidex.it.ersalute.utils.DateUtilsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;

import org.hl7.fhir.instance.model.InstantType;
import org.hl7.fhir.instance.model.Organization;
import org.junit.Test;

public class YourReservationsTest extends AppHarness {
    private static final String MARIO = "RSSMRA80C15A944A";
    private static final String FLU = "99.52";   // VACCINAZIONE ANTINFLUENZALE, regime 03: Bologna and Modena
    private static final String ECG = "89.52";   // ELETTROCARDIOGRAMMA, regime 01, to be paid: Bologna and Modena

    /**
     * Opens the reservations tab after signing in but not the list. Tests can then book first, and
     * the list loads the new reservation when opened.
     */
    private void openReservations(String cf) throws IOException {
        launch();
        acceptPrivacy();
        loginAs(cf);
        ((BottomNavigationView) view(R.id.bottomNavigationView)).setSelectedItemId(R.id.reservationFragment);
        idle();
    }

    /** Home ▸ Prenotazioni ▸ Le tue prenotazioni, logged in as CF. */
    private void openYourReservations(String cf) throws IOException {
        openReservations(cf);
        click(R.id.button_your_reservations);
        // row(r -> true) being non-null means at least one reservation card is laid out and
        // visible.
        waitUntil(() -> destination() == R.id.yourReservationsFragment && row(r -> true) != null);
    }

    /** The shown reservation card (a row of the current tab) that the test accepts, or null. */
    private View row(Predicate<View> test) {
        // A card is a view that contains a title_card, is a direct child of the recycler_list
        // RecyclerView and is shown. The first such view in depth-first order that also passes
        // TEST wins; the isShown check skips cards of pages not on screen.
        return find(activity.getWindow().getDecorView(), v -> v.findViewById(R.id.title_card) != null
                && v.getParent() instanceof RecyclerView && ((View) v.getParent()).getId() == R.id.recycler_list && v.isShown() && test.test(v));
    }

    /**
     * Depth-first pre-order search: a view is tested before its children, so a matching parent is
     * returned ahead of its descendants; null when nothing in the tree matches.
     */
    private static View find(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view ID of the dialog fragment shown now (app dialogs are DialogFragments, in any fragment manager), or null. */
    private View dialogView(int id) {
        DialogFragment dialog = dialog(activity.getSupportFragmentManager());
        // Null both when no dialog is added and when its view is not created yet, so callers can
        // poll it in waitUntil.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(id);
    }

    /**
     * Returns the first added DialogFragment found. Each fragment is checked before its child
     * fragment manager is searched, so a dialog shown from a nested fragment is still found.
     */
    private static DialogFragment dialog(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) return (DialogFragment) f;
            DialogFragment inner = dialog(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Idles before the lookup so a dialog just requested is attached, and after the click so its
     * effect is processed.
     */
    private void clickInDialog(int id) {
        idle();
        dialogView(id).performClick();
        idle();
    }

    /**
     * Casts the found view to TextView and reads its text; callers wait for the view first when it
     * may not exist yet.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Calls the stand-in's reservations API with the app's stored token; returns the body (error bodies too). */
    private String server(String method, String path, String body) throws IOException {
        // Targets base_url, the reservations service, whereas SettingsTest queries url_fse.
        HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.base_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Auth", AccountUtilsKt.getAccountData(activity, "authorization"));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Codes of 400 and above are read from the error stream, so failing calls still return
        // their body instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JsonObject book(String cf, String code) throws IOException {
        // Defaults to regime 03, the one the FLU constant's comment names.
        return book(cf, "03", code);
    }

    /**
     * Books for CF, through the stand-in's API, the first free slot of the service CODE (of REGIME) at the AUSL di Bologna, and returns
     * the booked Encounter: a reservation of this test only.
     */
    private JsonObject book(String cf, String regime, String code) throws IOException {
        // The patient is identified only by the fiscal code, under the mef.gov.it/cf system.
        String patient = "{\"resource\":{\"resourceType\":\"Patient\",\"identifier\":[{\"system\":\"http://mef.gov.it/cf\",\"value\":\"" + cf + "\"}]}}";
        // The order carries the regime as an extension and the service code inside a contained
        // DiagnosticOrder item.
        String order = "{\"resource\":{\"resourceType\":\"Order\",\"extension\":[{\"url\":\"http://progetto-sole.it/fhir/regime_erogazione\","
                + "\"valueCoding\":{\"code\":\"" + regime + "\"}}],\"contained\":[{\"resourceType\":\"DiagnosticOrder\",\"id\":\"d\",\"item\":[{\"code\":{\"coding\":"
                + "[{\"system\":\"http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione\",\"code\":\"" + code + "\"}]}}]}]}}";
        // The availability request bundles the patient, the organization with identifier 080105
        // and the order. The first Encounter of the reply is taken as the slot to book.
        JsonObject slots = JsonParser.parseString(server("POST", "disponibilita",
                "{\"resourceType\":\"Bundle\",\"entry\":[" + patient + ",{\"resource\":{\"resourceType\":\"Organization\",\"identifier\":"
                + "[{\"value\":\"080105\"}]}}," + order + "]}")).getAsJsonObject();
        String slot = encounter(slots).get("id").getAsString();
        // Booking sends back only the patient and the chosen Encounter id; the reply's Encounter
        // is the booked reservation with its identifiers.
        String booked = server("POST", "prenotazioni", "{\"resourceType\":\"Bundle\",\"entry\":[" + patient
                + ",{\"resource\":{\"resourceType\":\"Encounter\",\"id\":\"" + slot + "\"}}]}");
        return encounter(JsonParser.parseString(booked).getAsJsonObject());
    }

    private static JsonObject encounter(JsonObject bundle) {
        // Returns the first entry whose resource type is Encounter, and fails with the whole
        // bundle in the message otherwise.
        for (JsonElement e : bundle.getAsJsonArray("entry")) {
            JsonObject r = e.getAsJsonObject().getAsJsonObject("resource");
            if ("Encounter".equals(r.get("resourceType").getAsString())) return r;
        }
        throw new AssertionError("no Encounter in " + bundle);
    }

    private static String identifier(JsonObject encounter, String kind) {
        for (JsonElement i : encounter.getAsJsonArray("identifier")) {
            JsonObject id = i.getAsJsonObject();
            // Matches on the last path segment of the system URI. For kind codice_appuntamento, a
            // system ending in /codice_appuntamento_aziendale does not match, because endsWith
            // with the leading slash needs the whole segment.
            if (id.get("system").getAsString().endsWith("/" + kind)) return id.get("value").getAsString();
        }
        throw new AssertionError("no " + kind);
    }

    /** The reservations the stand-in lists for CF now. */
    private String listed(String cf) throws IOException {
        // Asks for regimes 03, 02 and 01 together, so a reservation of any of them is listed.
        return server("GET", "assistiti/" + cf + "/prenotazioni?regimiErogazione=03&regimiErogazione=02&regimiErogazione=01", null);
    }

    /** The reservation card of the current tab that the test accepts, scrolled into view; null if none. */
    private View card(Predicate<View> test) {
        // Takes the list from any visible card, so at least one card must be shown. It then
        // scrolls to each adapter position in turn, because a RecyclerView binds holders only near
        // its visible window, and idles so the holder exists before it is tested.
        RecyclerView list = (RecyclerView) row(r -> true).getParent();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A holder without a title_card is skipped, and the first holder that passes is
            // returned.
            if (holder != null && holder.itemView.findViewById(R.id.title_card) != null && test.test(holder.itemView)) return holder.itemView;
        }
        return null;
    }

    private void openDetail(JsonObject booked) throws IOException {
        openDetail(booked, "Centro vaccinale");
    }

    /** Opens, from the SSN tab of the list, the detail of the reservation BOOKED at the unit UNIT, and checks its number. */
    private void openDetail(JsonObject booked, String unit) throws IOException {
        // The start of the booked appointment, its first contained resource, is parsed as a FHIR
        // instant. It is then formatted as the card shows it: the app's default date format and
        // HH:mm hours in the default locale.
        Date start = new InstantType(((JsonObject) booked.getAsJsonArray("contained").get(0)).get("start").getAsString()).getValue();
        String date = DateUtilsKt.formatToDefaultString(start), hours = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start);
        // Date, hour and unit together single out this test's reservation among others of the same
        // service.
        View card = card(v -> text(v, R.id.date).equals(date) && text(v, R.id.hours).equals(hours)
                && text(v, R.id.description_card).contains(unit));
        assertNotNull(date + " " + hours + " " + booked, card);
        card.performClick();
        waitUntil(() -> destination() == R.id.reservationsDetailFragment && view(R.id.reservation_number_text) != null
                && text(R.id.reservation_number_text).length() > 0);
        // The detail's number must equal the codice_appuntamento_aziendale identifier;
        // codice_appuntamento is used only against the API.
        assertEquals(identifier(booked, "codice_appuntamento_aziendale"), text(R.id.reservation_number_text));
    }

    @Test
    public void listDetailPdfAndPayment() throws IOException {
        openYourReservations(MARIO);
        screenshot("your-reservations-list");
        // Relies on a VISITA CARDIOLOGICA reservation already listed for MARIO; this test books
        // nothing.
        View card = card(v -> text(v, R.id.description_card).contains("VISITA CARDIOLOGICA"));
        assertNotNull(card);
        String date = text(card, R.id.date), hours = text(card, R.id.hours);
        card.performClick();
        waitUntil(() -> destination() == R.id.reservationsDetailFragment && view(R.id.date_text) != null && text(R.id.date_text).length() > 0);
        screenshot("your-reservations-detail");
        assertEquals(date, text(R.id.date_text));
        assertEquals(hours, text(R.id.hour_text));
        assertTrue(text(R.id.performances_text).contains("VISITA CARDIOLOGICA"));

        // Any earlier promemoria.pdf is deleted so the wait below sees a file written by this
        // download, and storage permissions are granted so no prompt stops it.
        File pdf = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "promemoria.pdf");
        pdf.delete();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.download_pdf);
        waitUntil(pdf::exists);
        assertTrue(pdf.length() > 0);
        // After saving, the app is expected to start a viewer with ACTION_VIEW and the PDF MIME
        // type.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        assertEquals(View.VISIBLE, view(R.id.button_pay_online).getVisibility());
        click(R.id.button_pay_online);
        waitUntil(() -> destination() == R.id.paymentFragment && view(R.id.webView) != null);
        String page = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        // The payment page's URL must carry the fiscal code and a document code starting with INC.
        assertTrue(page, page.startsWith(activity.getString(R.string.url_pay) + "?codiceFiscale=" + MARIO + "&codiceDocumento=INC"));
    }

    @Test
    public void leaveTheListRightAfterItsOrganizationsLoad() throws Exception {
        openReservations(MARIO);
        view(R.id.button_your_reservations).performClick();
        // no time passes until the organizations are shown, so the spinner's delayed set-up is still due when the user goes back
        long end = System.currentTimeMillis() + 60_000;
        while ((view(R.id.spinner_selected_company) == null || ((Spinner) view(R.id.spinner_selected_company)).getAdapter() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        view(R.id.toolbar_back_icon).performClick();
        idle();
        // Going back must land on the reservations tab even with the spinner's delayed set-up
        // still pending.
        assertEquals(R.id.reservationFragment, destination());
    }

    @Test
    public void cancelFromTheList() throws IOException {
        openReservations(MARIO);
        JsonObject mine = book(MARIO, FLU);
        // codice_appuntamento is the identifier the API lists, checked before and after the
        // cancel.
        String code = identifier(mine, "codice_appuntamento");
        assertTrue(listed(MARIO).contains(code));
        // The list is opened only after booking, so its load includes the new reservation.
        click(R.id.button_your_reservations);
        waitUntil(() -> destination() == R.id.yourReservationsFragment && row(r -> true) != null);
        openDetail(mine);

        click(R.id.button_cancel);
        clickInDialog(R.id.confirm_button);
        // Either destination is accepted after cancelling; the deciding check is that the server
        // no longer lists the code.
        waitUntil(() -> destination() == R.id.yourReservationsFragment || destination() == R.id.reservationFragment);
        assertFalse(listed(MARIO).contains(code));
    }

    @Test
    public void changeOrganizationSlotAndContact() throws IOException {
        openReservations(MARIO);
        JsonObject mine = book(MARIO, FLU);
        String code = identifier(mine, "codice_appuntamento");
        click(R.id.button_your_reservations);
        waitUntil(() -> destination() == R.id.yourReservationsFragment && row(r -> true) != null);
        openDetail(mine);

        click(R.id.button_change);
        waitUntil(() -> destination() == R.id.stepModifyReservationFragment && view(R.id.text_edit_org) != null
                && ((Spinner) view(R.id.text_edit_org)).getCount() > 1);
        Spinner orgs = view(R.id.text_edit_org);
        int modena = -1;
        // Scans every entry for the organization whose first identifier is 080104; if several
        // matched, the last would be kept.
        for (int i = 0; i < orgs.getCount(); i++)
            if ("080104".equals(orgCode((Organization) ((FHIRBundle.FHIREntry) orgs.getItemAtPosition(i)).getResource()))) modena = i;
        // modena > 0 requires a match and rules out the first position.
        assertTrue(modena > 0);
        orgs.setSelection(modena);
        idle();
        click(R.id.button_step_next);
        // row(...) == null means the reservation cards are gone, so slot() cannot match a card of
        // the list still on screen.
        waitUntil(() -> row(v -> true) == null && view(R.id.availabilities_list) != null && slot() != null);
        screenshot("your-reservations-change-slots");
        View slot = slot();
        // The slot's hour is kept so it can be found again in the moved appointment's start.
        String newHour = text(slot, R.id.text_hour);
        slot.performClick();
        idle();
        click(R.id.button_step_next);
        typeContact("mario.nuovo@example.it");
        waitUntil(() -> view(R.id.text_fiscalcode) != null && text(R.id.text_fiscalcode).length() > 0);
        screenshot("your-reservations-change-recap");

        JsonObject moved = null;
        // The reservation is looked up in the server's list by its codice_appuntamento, which
        // stays the same through the change.
        for (JsonElement e : JsonParser.parseString(listed(MARIO)).getAsJsonObject().getAsJsonArray("entry")) {
            JsonObject r = e.getAsJsonObject().getAsJsonObject("resource");
            if ("Encounter".equals(r.get("resourceType").getAsString()) && code.equals(identifier(r, "codice_appuntamento"))) moved = r;
        }
        assertNotNull(moved);
        JsonObject appointment = moved.getAsJsonArray("contained").get(0).getAsJsonObject();
        assertTrue(appointment.toString().contains("Location/uni-0008"));   // Centro vaccinale, Ospedale Civile di Baggiovara
        // A slot shown as 09:30 must appear as T09:30 in the new start value.
        assertTrue(appointment.get("start").getAsString().contains("T" + newHour));
        // The e-mail typed in the contact step must be stored on the Encounter.
        assertTrue(moved.toString().contains("mario.nuovo@example.it"));
    }

    @Test
    public void changeAPaidReservationAndComeBackFromPayment() throws IOException {
        openReservations(MARIO);
        // Regime 01 with the ECG code gives a reservation to be paid, shown under the Cardiologia
        // unit.
        JsonObject mine = book(MARIO, "01", ECG);
        click(R.id.button_your_reservations);
        waitUntil(() -> destination() == R.id.yourReservationsFragment && row(r -> true) != null);
        openDetail(mine, "Cardiologia");
        click(R.id.button_change);
        waitUntil(() -> destination() == R.id.stepModifyReservationFragment && view(R.id.text_edit_org) != null
                && ((Spinner) view(R.id.text_edit_org)).getCount() > 1);
        // The organization is left as it is; only a new slot is picked.
        click(R.id.button_step_next);
        waitUntil(() -> row(v -> true) == null && view(R.id.availabilities_list) != null && slot() != null);
        slot().performClick();
        idle();
        click(R.id.button_step_next);
        typeContact("mario.rossi@example.it");
        clickInDialog(R.id.confirm_button);   // regime 01 asks for a confirmation
        waitUntil(() -> view(R.id.text_fiscalcode) != null && text(R.id.text_fiscalcode).length() > 0);

        // back from the payment page, the recap shows the changed reservation once
        click(R.id.button_pay_online);
        waitUntil(() -> view(R.id.webView) != null);
        // Back is pressed on the activity, as the system back button would be, to leave the
        // payment page.
        activity.onBackPressed();
        waitUntil(() -> view(R.id.card_header) != null && ((ViewPager2) view(R.id.card_header)).getAdapter() != null);
        // Exactly one header card shows the reservation was not added twice on the way back.
        assertEquals(1, ((ViewPager2) view(R.id.card_header)).getAdapter().getItemCount());
    }

    /** The contact step of a change: types EMAIL and a phone number, and goes on. */
    private void typeContact(String email) {
        // Waits for the contact step; text_number is expected to be present once text_email is.
        waitUntil(() -> view(R.id.text_email) != null);
        ((EditText) view(R.id.text_email)).setText(email);
        ((EditText) view(R.id.text_number)).setText("3330000000");
        click(R.id.button_step_next);
    }

    private static String orgCode(Organization o) {
        // Returns null when the organization has no identifier, so comparing a code with it fails
        // instead of throwing; otherwise the value of the first identifier.
        return o.getIdentifier().isEmpty() ? null : o.getIdentifier().get(0).getValue();
    }

    /** The first free slot offered on the availabilities step. */
    private View slot() {
        // Any shown direct child of a RecyclerView that contains a text_hour counts, and the first
        // one in depth-first order is taken.
        return find(activity.getWindow().getDecorView(), v -> v.findViewById(R.id.text_hour) != null
                && v.getParent() instanceof RecyclerView && v.isShown());
    }

    @Test
    public void cancelByCodeAndAnUnknownCode() throws IOException {
        openReservations(MARIO);
        JsonObject mine = book(MARIO, FLU);
        String code = identifier(mine, "codice_appuntamento");
        // The number shown to users, codice_appuntamento_aziendale, is what the cancel form
        // searches by.
        String number = identifier(mine, "codice_appuntamento_aziendale");

        click(R.id.button_cancel_reservation);
        waitUntil(() -> destination() == R.id.cancelReservationFragment);
        // Ticking SSN is expected to load the organizations and enable the form; both are awaited.
        click(R.id.checkbox_SSN);
        waitUntil(() -> ((Spinner) view(R.id.spinner_org)).getCount() > 1 && view(R.id.edit_email).isEnabled());
        idle();
        Spinner orgs = view(R.id.spinner_org);
        // Starts at 1, skipping the first entry, and selects the organization 080105 where book()
        // made the reservation.
        for (int i = 1; i < orgs.getCount(); i++)
            if ("080105".equals(orgCode((Organization) ((FHIRBundle.FHIREntry) orgs.getItemAtPosition(i)).getResource()))) orgs.setSelection(i);
        idle();
        ((EditText) view(R.id.edit_email)).setText("mario.rossi@example.it");
        ((EditText) view(R.id.edit_fiscalcode)).setText(MARIO);
        ((EditText) view(R.id.edit_reservazion_code)).setText("99999999");
        // The agreement box must be ticked before the search button is enabled.
        click(R.id.check_agreement);
        assertTrue(view(R.id.button_search).isEnabled());
        click(R.id.button_search);
        // An unknown code must bring up a dialog saying nothing was found while the screen stays
        // on the form; its confirm button closes it before the real search.
        waitUntil(() -> dialogView(R.id.alert_description) != null
                && ((TextView) dialogView(R.id.alert_description)).getText().toString().contains("Nessuna prenotazione trovata"));
        assertEquals(R.id.cancelReservationFragment, destination());
        clickInDialog(R.id.confirm_button);

        ((EditText) view(R.id.edit_reservazion_code)).setText(number);
        // The second search reuses the filled form with only the code changed to this booking's
        // number.
        click(R.id.button_search);
        waitUntil(() -> destination() == R.id.confirmCancelReservationFragment && text(R.id.reservation_number_text).length() > 0);
        screenshot("cancel-by-code-confirm");
        // The reservation found is the flu vaccination booked above.
        assertTrue(text(R.id.performances_text).contains("VACCINAZIONE ANTINFLUENZALE"));
        click(R.id.button_cancel_reservation);
        clickInDialog(R.id.confirm_button);
        // A confirmed cancel by code returns to the reservations tab.
        waitUntil(() -> destination() == R.id.reservationFragment);
        assertFalse(listed(MARIO).contains(code));
    }

    @Test
    public void aPaidReservationOffersNoPayment() throws IOException {
        openYourReservations(MARIO);
        Spinner orgs = view(R.id.spinner_selected_company);
        for (int i = 0; i < orgs.getCount(); i++)   // the AOU di Bologna, where the private visit seeded as paid is
            if ("080908".equals(orgCode((Organization) ((FHIRBundle.FHIREntry) orgs.getItemAtPosition(i)).getResource()))) orgs.setSelection(i);
        Predicate<View> paid = v -> text(v, R.id.description_card).contains("VISITA DERMATOLOGICA");
        waitUntil(() -> {   // the list is rebuilt when the AOU's reservations arrive: open the card once it is shown
            // Once the detail is open, the wait ends as soon as its date is shown. Until then,
            // each round reselects tab 1 and clicks the paid card if it is present, since
            // rebuilding the list can reset both.
            if (destination() != R.id.yourReservationsFragment) return view(R.id.date_text) != null && text(R.id.date_text).length() > 0;
            ((com.google.android.material.tabs.TabLayout) view(R.id.tabs_your_reservations)).getTabAt(1).select();   // libera professione
            if (row(paid) != null) row(paid).performClick();
            return false;
        });
        assertEquals(R.id.reservationsDetailFragment, destination());
        // A reservation already paid must not show the pay button.
        assertFalse(view(R.id.button_pay_online).isShown());
    }
}
