/*
 * Books reservations end to end through each kind of new-reservation wizard: SSN prescription, SSN
 * free access, private service by search, sport medicine with its follow-up, and private visit
 * with a chosen practitioner. Each run signs in, opens the wizard, walks its inner navigation with
 * next and the row helpers, takes the first slot and waits for the recap card. bookedReservation
 * then fetches the booking from the server's reservation list by the appointment code the recap
 * shows, so the test can check the order codes the server stored, and checkPdf checks the saved
 * reminder PDF. One more test checks slot text built directly from HAPI FHIR model objects.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos;
import calvidex.it.ersalute.ui.reservations.newReservation.NewReservationViewModel;
import calvidex.it.ersalute.utils.AccountUtilsKt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.hl7.fhir.instance.model.Basic;
import org.hl7.fhir.instance.model.Encounter;
import org.hl7.fhir.instance.model.Patient;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Booking from the Prenotazioni tab through the StepFragment wizard, then recap, PDF and payment. */
public class NewReservationTest extends AppHarness {
    private static final String MARIO = "RSSMRA80C15A944A";

    @Test
    public void bookWithSsnPrescriptionThenPdfAndPayment() throws Exception {
        startNewReservation();
        // This card opens the wizard on its order step, which is ready once the prescription list
        // has rows.
        click(R.id.card_order_SSN);
        waitUntil(() -> destination() == R.id.step_fragment && rows(R.id.order_list) > 0);
        assertEquals(R.id.orderSsnStep1Order, innerDestination());
        // The first line of the order row is the prescription number, which must reach the booked
        // reservation.
        String nre = ((TextView) row(R.id.order_list, 0).findViewById(R.id.order_id)).getText().toString().split("\n")[0];
        clickRow(R.id.order_list, 0);
        next();
        waitUntil(() -> innerDestination() == R.id.orderSsnStep2Organization);
        next();
        // More than one row is needed, because row 0 holds the filters and any further row is a
        // slot.
        waitUntil(() -> innerDestination() == R.id.orderSsnStep3Availabilities && rows(R.id.availabilities_list) > 1);
        screenshot("newres-ssn-avail");
        // A new email and phone are typed here, and the booked reservation is expected to contain
        // them.
        takeFirstSlot(R.id.orderSsnStep4Contact, R.id.orderSsnStep5Recap, "mario.nuovo@example.it", "3479876543");
        screenshot("newres-ssn-recap");

        JsonObject booked = bookedReservation();
        // the contact typed on the contact step reaches the server, in the prescription's contained Patient
        assertTrue(booked.toString(), booked.toString().contains("mario.nuovo@example.it") && booked.toString().contains("3479876543"));
        // modulistica 1 and regime 01 come from the chosen SSN prescription, which the booking carries
        assertEquals("1", orderCode(booked, "modulistica_prescrittiva"));
        assertEquals("01", orderCode(booked, "regime_erogazione"));
        assertTrue(booked.toString().contains(nre));
        checkPdf();

        // The payment code printed on the recap, which must start with INC, becomes the document
        // code in the payment URL.
        String paymentCode = ((TextView) recapCard().findViewById(R.id.text_payment_code)).getText().toString();
        assertTrue(paymentCode.startsWith("INC"));
        recapCard().findViewById(R.id.button_pay_online).performClick();
        idle();
        assertEquals(R.id.orderSsnStep6Payment, innerDestination());
        String url = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        // The URL joins the payment base, the citizen's code, the payment code and w_page=1 with
        // the account's email, not the one typed on the contact step.
        assertEquals(activity.getString(R.string.url_pay) + "?codiceFiscale=" + MARIO + "&codiceDocumento=" + paymentCode
                + "&w_page=1&email=mario.rossi@example.it", url);
        screenshot("newres-ssn-payment");

        cancelOnServer(booked);   // gives the prescription back for the next run
    }

    @Test
    public void bookSsnServiceInFreeAccessWithLocationFilterAndSlotRequired() throws Exception {
        startNewReservation();
        click(R.id.card_LA_SSN);
        waitUntil(() -> destination() == R.id.step_fragment && rows(R.id.service_list) > 0);
        next();   // no service chosen yet: the step stays
        assertEquals(R.id.serviceStep1Service, innerDestination());
        clickRow(R.id.service_list, 0);
        next();
        waitUntil(() -> innerDestination() == R.id.serviceStep2Organization);
        next();
        waitUntil(() -> innerDestination() == R.id.serviceStep3Availabilities && rows(R.id.availabilities_list) > 1);
        next();   // no slot chosen yet: the step stays
        assertEquals(R.id.serviceStep3Availabilities, innerDestination());

        // the Struttura filter keeps only the slots of the chosen structure
        Spinner structures = row(R.id.availabilities_list, 0).findViewById(R.id.spinner_location);
        // Reads the label of the spinner's item 1 through its adapter, before selecting it, to
        // compare with each slot's text.
        String structure = ((TextView) structures.getAdapter().getView(1, null, structures).findViewById(R.id.text_spinner)).getText().toString();
        structures.setSelection(1);
        idle();
        assertTrue(rows(R.id.availabilities_list) > 1);
        // Every slot row from 1 on must begin with "presso", the chosen structure and a newline.
        for (int i = 1; i < rows(R.id.availabilities_list); i++) {
            assertTrue(((TextView) row(R.id.availabilities_list, i).findViewById(R.id.text_services)).getText().toString()
                    .startsWith("presso " + structure + "\n"));
        }
        screenshot("newres-la-avail-filtered");
        takeFirstSlot(R.id.serviceStep4Contact, R.id.serviceStep5Recap);
        screenshot("newres-la-recap");

        JsonObject booked = bookedReservation();
        // Free access books with modulistica 5 and regime 01, where the prescription booking had 1
        // and 01.
        assertEquals("5", orderCode(booked, "modulistica_prescrittiva"));
        assertEquals("01", orderCode(booked, "regime_erogazione"));
        checkPdf();
    }

    @Test
    public void bookPrivateServiceFoundBySearch() throws Exception {
        startNewReservation();
        click(R.id.card_service_LP);
        waitUntil(() -> destination() == R.id.step_fragment);
        ((EditText) view(R.id.edit_service)).setText("cardio");
        // The list stays empty until the typed text is searched.
        click(R.id.search_services);
        waitUntil(() -> rows(R.id.service_list) > 0);
        clickRow(R.id.service_list, 0);
        next();
        // Private services add a confirmation step, where the service is picked again from the
        // same list id.
        assertEquals(R.id.serviceLpStep2Confirm, innerDestination());
        clickRow(R.id.service_list, 0);
        next();
        waitUntil(() -> innerDestination() == R.id.serviceLpStep3Organization);
        next();
        waitUntil(() -> innerDestination() == R.id.serviceLpStep4Availabilities && rows(R.id.availabilities_list) > 1);
        takeFirstSlot(R.id.serviceLpStep5Contact, R.id.serviceLpStep6Recap);
        screenshot("newres-lp-recap");

        JsonObject booked = bookedReservation();
        // A private service is booked with modulistica 2 and regime 02.
        assertEquals("2", orderCode(booked, "modulistica_prescrittiva"));
        assertEquals("02", orderCode(booked, "regime_erogazione"));
        checkPdf();
        // The private booking has its own payment step.
        recapCard().findViewById(R.id.button_pay_online).performClick();
        idle();
        assertEquals(R.id.serviceLpStep7Payment, innerDestination());
    }

    @Test
    public void bookSportMedicineVisit() throws Exception {
        startNewReservation();
        click(R.id.card_sport_SSN);
        waitUntil(() -> destination() == R.id.step_fragment && rows(R.id.service_list) > 0);
        assertEquals(R.id.sportStep1Service, innerDestination());
        clickRow(R.id.service_list, 0);
        next();
        waitUntil(() -> innerDestination() == R.id.sportStep2Organization);
        // a certificate that expires within 30 days: the search starts today, as the start field shows
        Calendar expiry = Calendar.getInstance();
        // Twenty days ahead falls inside the 30-day window named above.
        expiry.add(Calendar.DATE, 20);
        click(R.id.text_edit_date_ms);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Days are compared as yyyyMMdd strings, so the time of day inside the stored date doesn't
        // matter.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
        // The search start is read from the view model scoped to the activity, where the step
        // keeps it.
        Date searchFrom = new ViewModelProvider(activity).get(NewReservationViewModel.class).getSelectedDate().getValue();
        assertEquals(day.format(new Date()), day.format(searchFrom));
        next();
        waitUntil(() -> innerDestination() == R.id.sportStep3Availabilities && rows(R.id.availabilities_list) > 1);
        takeFirstSlot(R.id.sportStep4Contact, R.id.sportStep5Recap);
        screenshot("newres-sport-recap");

        JsonObject booked = bookedReservation();
        // Sport medicine books with modulistica 11 and regime 01.
        assertEquals("11", orderCode(booked, "modulistica_prescrittiva"));
        assertEquals("01", orderCode(booked, "regime_erogazione"));
        checkPdf();

        // the sport medicine centre offers the follow-up visit at the same organization, from the booked date
        click(R.id.button_med_sport);
        // The follow-up restarts the same wizard at its service step.
        waitUntil(() -> innerDestination() == R.id.sportStep1Service && rows(R.id.service_list) > 0);
        clickRow(R.id.service_list, 0);
        next();
        waitUntil(() -> innerDestination() == R.id.sportStep2Organization);
        // The organization field stays locked to the one of the first visit.
        assertFalse(view(R.id.text_edit_org).isEnabled());
        next();
        waitUntil(() -> innerDestination() == R.id.sportStep3Availabilities && rows(R.id.availabilities_list) > 1);
        takeFirstSlot(R.id.sportStep4Contact, R.id.sportStep5Recap);
        screenshot("newres-sport-followup-recap");
        JsonObject followUp = bookedReservation();
        // Compared by the full appointment code that bookedReservation adds, the two bookings must
        // be different reservations.
        assertNotEquals(booked.get("code"), followUp.get("code"));
        assertEquals("11", orderCode(followUp, "modulistica_prescrittiva"));
    }

    @Test
    public void bookPrivateVisitWithChosenPractitioner() throws Exception {
        startNewReservation();
        click(R.id.card_pract_LP);
        waitUntil(() -> destination() == R.id.step_fragment && innerDestination() == R.id.practLpStep1Search);
        ((EditText) view(R.id.edit_surn)).setText("Bianchini");
        // Searches practitioners by the surname typed above.
        next();
        waitUntil(() -> innerDestination() == R.id.practLpStep2Practitioner && rows(R.id.practitioner_list) > 0);
        clickRow(R.id.practitioner_list, 0);
        // The first tap chooses service 0 of the first practitioner.
        tapService(0);
        // a second service chosen and dropped again: the first one stays chosen
        tapService(1);
        tapService(1);
        screenshot("newres-pract-choose");
        next();
        waitUntil(() -> innerDestination() == R.id.practLpStep3Availabilities && rows(R.id.availabilities_list) > 1);
        takeFirstSlot(R.id.practLpStep4Contact, R.id.practLpStep5Recap);
        screenshot("newres-pract-recap");

        JsonObject booked = bookedReservation();
        assertEquals("02", orderCode(booked, "regime_erogazione"));
        assertTrue(booked.toString().contains("Practitioner/prc-0001"));   // dott. Marco Bianchini
        // Only the first service may be booked, not the one chosen and dropped.
        assertTrue(booked.toString().contains("VISITA CARDIOLOGICA") && !booked.toString().contains("ECOGRAFIA"));
        checkPdf();
    }

    @Test
    public void slotWithoutPatientNameOrServiceDisplayShowsNoNull() {
        // Builds a slot by hand the way the search returns it, with no network involved.
        AvailabilitiesInfos slot = new AvailabilitiesInfos();
        slot.setDisponibilita(new Encounter());   // as the search returns it: no patient
        Basic service = new Basic();
        // The service has a code but no display, so the slot's service text must not print the
        // missing display as "null".
        service.getCode().addCoding().setSystem("http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione").setCode("89.7A.3");
        slot.setListaPrestazioni(List.of(service));
        // With no contained Patient the assisted name is empty.
        assertEquals("", slot.getAssisted());
        assertFalse(slot.getListServices().contains("null"));
        Patient onlyGiven = new Patient();
        onlyGiven.addName().addGiven("Mario");
        slot.getDisponibilita().getContained().add(onlyGiven);
        // A Patient with only a given name shows that name alone.
        assertEquals("Mario", slot.getAssisted());
    }

    // --- helpers ---

    private void startNewReservation() throws IOException {
        // Each booking test starts from a fresh launch, signed in with the MARIO code, on the
        // new-reservation screen of the reservations tab.
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        click(R.id.reservationFragment);
        click(R.id.button_new_reservation);
        waitUntil(() -> destination() == R.id.newReservationFragment);
    }

    /** The wizard's inner NavController (StepFragment's NavHostFragment). */
    private NavController inner() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_view);
        Fragment step = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // The outer host's primary fragment is the wizard, whose child NavHostFragment tagged
        // "test" runs the steps; outside the wizard this throws on a null.
        return ((NavHostFragment) step.getChildFragmentManager().findFragmentByTag("test")).getNavController();
    }

    private int innerDestination() {
        return inner().getCurrentDestination().getId();
    }

    private void takeFirstSlot(int contactStep, int recapStep) {
        // With no email or phone, the contact step keeps what it already shows.
        takeFirstSlot(contactStep, recapStep, null, null);
    }

    /**
     * The slots step: takes the first slot (row 0 holds the filters), types EMAIL and PHONE on the contact step
     * when given, confirms it, waits for the recap.
     */
    private void takeFirstSlot(int contactStep, int recapStep, String email, String phone) {
        // Row 1 is the first slot, since row 0 holds the filters.
        clickRow(R.id.availabilities_list, 1);
        next();
        waitUntil(() -> innerDestination() == contactStep);
        if (email != null) {
            ((EditText) view(R.id.text_email)).setText(email);
            ((EditText) view(R.id.text_number)).setText(phone);
        }
        confirmContact();
        // The recap step can show before the booking has answered, so the wait also needs the
        // recap card.
        waitUntil(() -> innerDestination() == recapStep && recapCard() != null);
    }

    /** The contact step: ticks the warning's checkbox when the slot has one, then confirms. */
    private void confirmContact() {
        // Not every slot carries the warning, so its checkbox is ticked only when it is shown.
        if (view(R.id.checkbox_informativa).isShown()) click(R.id.checkbox_informativa);
        next();
    }

    /** Taps the I-th service under the first practitioner listed (it toggles the service). */
    private void tapService(int i) {
        ((ViewGroup) row(R.id.practitioner_list, 0).findViewById(R.id.subItems)).getChildAt(i).performClick();
        idle();
    }

    private void next() {
        click(R.id.button_step_next);
    }

    private int rows(int recyclerId) {
        RecyclerView list = view(recyclerId);
        // Gives 0 while the list or its adapter doesn't exist yet, so waitUntil can poll before
        // the step has loaded.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private View row(int recyclerId, int position) {
        RecyclerView list = view(recyclerId);
        // Scrolling first gets the row bound; for an unbound position
        // findViewHolderForAdapterPosition returns null, and reading itemView would throw.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickRow(int recyclerId, int position) {
        // Idles before, so the row is read from a settled list, and after, so the click's effects
        // have run.
        idle();
        row(recyclerId, position).performClick();
        idle();
    }

    /** The first card of the recap pager, once the booking has answered. */
    private View recapCard() {
        ViewPager2 pager = view(R.id.card_header);
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getItemCount() == 0) return null;
        // A ViewPager2 holds its pages in an internal RecyclerView as its first child, and
        // position 0 there is the first card; null until that card is bound.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /** The reservation the recap shows, as the stand-in lists it for Mario (its Encounter). */
    private JsonObject bookedReservation() throws IOException {
        // The recap shows only the tail of the appointment code.
        String shown = ((TextView) recapCard().findViewById(R.id.text_appo)).getText().toString();
        assertFalse(shown.isEmpty());
        // Asks for all three regimes, so every booking kind in these tests is listed.
        JsonObject bundle = JsonParser.parseString(get("/cup/assistiti/" + MARIO
                + "/prenotazioni?regimiErogazione=01&regimiErogazione=02&regimiErogazione=03")).getAsJsonObject();
        for (JsonElement entry : bundle.getAsJsonArray("entry")) {
            JsonObject resource = entry.getAsJsonObject().getAsJsonObject("resource");
            if (!"Encounter".equals(resource.get("resourceType").getAsString())) continue;
            for (JsonElement id : resource.getAsJsonArray("identifier")) {
                String value = id.getAsJsonObject().get("value").getAsString();
                // The full code has a prefix and a dot before the part the recap shows, so the
                // value "A.123" matches a shown "123"; only identifiers whose system ends with
                // codice_appuntamento count.
                if (id.getAsJsonObject().get("system").getAsString().endsWith("/codice_appuntamento")
                        && value.endsWith("." + shown)) {
                    // The full code is added as a "code" property, which cancelOnServer and the
                    // follow-up comparison read.
                    resource.addProperty("code", value);
                    return resource;
                }
            }
        }
        // Fails the test when no listed Encounter carries the code shown on the recap.
        throw new AssertionError("reservation " + shown + " not listed by the server");
    }

    /** The code of the contained Order's extension (modulistica_prescrittiva or regime_erogazione). */
    private static String orderCode(JsonObject encounter, String extension) {
        // Looks through every contained Order and returns the code of the first extension whose
        // url ends with the name given.
        for (JsonElement contained : encounter.getAsJsonArray("contained")) {
            JsonObject o = contained.getAsJsonObject();
            if (!"Order".equals(o.get("resourceType").getAsString())) continue;
            for (JsonElement e : o.getAsJsonArray("extension")) {
                if (e.getAsJsonObject().get("url").getAsString().endsWith("/" + extension)) {
                    return e.getAsJsonObject().getAsJsonObject("valueCoding").get("code").getAsString();
                }
            }
        }
        // No match gives null, which then fails the caller's assertEquals.
        return null;
    }

    /** Opens the recap's PDF: the promemoria is saved and handed to a PDF viewer. */
    private void checkPdf() throws Exception {
        // Storage permissions are granted before the click, so the PDF can be written where the
        // test then reads it.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        recapCard().findViewById(R.id.button_open_pdf).performClick();
        // The viewer intent is polled for, since it starts only after the file is written.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file sits under a fixed name in the app's external Downloads directory.
        File pdf = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "promemoria.pdf");
        // ISO-8859-1 maps each byte to one char, so binary content decodes without errors and the
        // first four chars are the %PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /**
     * Sends the stored token as X-Auth to the trimmed base URL plus the path.
     */
    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                activity.getString(R.string.base_url_trimmed) + path).openConnection();
        connection.setRequestProperty("X-Auth", AccountUtilsKt.getAccountData(activity, "authorization"));
        // For a status of 400 or above getInputStream throws, which fails the calling test with an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void cancelOnServer(JsonObject encounter) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.base_url_trimmed)
                + "/cup/prenotazioni/" + encounter.get("code").getAsString() + "?codiceFiscale=" + MARIO + "&canale=ONLINE").openConnection();
        // Deleted by the full appointment code, for the MARIO code on the ONLINE channel.
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("X-Auth", AccountUtilsKt.getAccountData(activity, "authorization"));
        // getResponseCode sends the request; its status is not checked.
        connection.getResponseCode();
        connection.disconnect();
    }
}
