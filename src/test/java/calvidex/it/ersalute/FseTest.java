/*
 * Drives the health-record screens end to end on top of AppHarness. Each test launches the app,
 * accepts privacy and logs in as one of two citizens, then navigates and checks what the screens
 * show against what the server reports. The server is queried directly with the X-Auth token that
 * login stored in the account. Screen helpers switch tabs, reach the pager's pages, force rows
 * into layout, pick spinner entries and dates, and fill the upload form. Server helpers list
 * documents by menu, find one by id and insert one; they need a launched, logged-in activity
 * because they read the URL and token from it.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import calvidex.it.ersalute.model.fse.DocumentFSE;
import calvidex.it.ersalute.model.fse.response.CeliacLogResponse;
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse;
import calvidex.it.ersalute.model.fse.response.DocumentMenuFilterResponse;
import calvidex.it.ersalute.ui.adapters.CeliacLogAdapter;
import calvidex.it.ersalute.ui.adapters.ViewPagerFseAdapter;
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel;
import calvidex.it.ersalute.utils.AccountUtilsKt;
import calvidex.it.ersalute.utils.DateUtilsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The health record's documents, their changes and upload, drug prescriptions, celiac credit. */
public class FseTest extends AppHarness {
    /**
     * Citizen codes the server knows. Tests that change documents use FRANCESCA, while MARIO's
     * documents and prescriptions are only read.
     */
    private static final String MARIO = "RSSMRA80C15A944A";
    private static final String FRANCESCA = "SPSFNC88A41F839Q";

    @Test
    public void documentsAllFavouritesArchivedFilteredDetailAndFile() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        openDocuments();

        // Page 0 is the "all" tab; rows are keyed by title, so a later row with the same title
        // replaces an earlier one.
        Map<String, String> all = rows(page(0));
        assertTrue(all.toString(), all.containsKey("Referto di laboratorio"));
        // The radiology report is missing here but is found on the archived page (tab 2) below.
        assertFalse(all.containsKey("Referto di radiologia"));
        // The shape of prestazioni follows objectType: a list of strings for a report, of objects for a
        // specialist prescription.
        assertTrue(all.get("Referto di laboratorio"), all.get("Referto di laboratorio").contains("EMOCROMO"));
        assertTrue(all.get("Prescrizione specialistica dematerializzata").contains("VISITA CARDIOLOGICA"));
        screenshot("fse-documents");

        tab(1);
        Map<String, String> favourites = rows(page(1));
        assertTrue(favourites.toString(), favourites.containsKey("Referto di laboratorio"));
        assertFalse(favourites.containsKey("Certificato vaccinale"));
        tab(2);
        // Page 2 is only bound once its tab is selected, so `tab(2)` must come before `page(2)`.
        assertTrue(rows(page(2)).containsKey("Referto di radiologia"));

        click(R.id.toolbar_filter_icon);
        waitUntil(() -> destination() == R.id.fseDocumentsFilterFragment);
        RecyclerView list = view(R.id.recycler_document_list);
        // The list must be filled before the category changes, otherwise the checks below could
        // read an empty or unfiltered list.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Spinner menu = view(R.id.spinner_category);
        assertEquals("Tutti i documenti", ((DocumentMenuFilterResponse.Payload.Result) menu.getSelectedItem()).getDescrizione());
        select(menu, "Altri documenti");
        // Both conditions are needed: "Libretto sanitario" is already in the unfiltered list, so
        // only the missing laboratory report proves the filter was applied.
        waitUntil(() -> rows(list).containsKey("Libretto sanitario") && !rows(list).containsKey("Referto di laboratorio"));

        rowView(list, "Libretto sanitario").performClick();
        idle();
        assertEquals(R.id.fseDocumentDetailFragment, destination());
        assertEquals("Libretto sanitario", ((TextView) view(R.id.title_text)).getText().toString());
        // librettoSanitario: exemptions are a list of objects, the income band an object.
        String detail = ((TextView) view(R.id.description_text)).getText().toString();
        assertTrue(detail, detail.contains("031 Ipertensione arteriosa"));
        // The visibility spinner of this document is disabled.
        assertFalse(view(R.id.can_consult_text).isEnabled());
        screenshot("fse-document-detail");

        click(R.id.button_download_document);
        // The download is asynchronous; the view intent is started only after the file has been
        // written.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is found in the cache dir under the last path segment of the intent's URI.
        File file = new File(activity.getCacheDir(), open.getData().getLastPathSegment());
        assertTrue(file.getName(), file.getName().startsWith("02_") && file.getName().endsWith(".pdf"));
        // ISO-8859-1 maps each byte to one char, so the first four bytes read as the PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void documentMadeFavouriteArchivedHiddenAndAnUploadedOneDeleted() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(FRANCESCA);
        // Inserted before the screen opens, so the app's listing already contains it.
        long mine = insertDocument(FRANCESCA, "da_eliminare.pdf");
        // The first document not uploaded by the user, in the server's order; the later steps
        // change its favourite, visibility and archived flags.
        JsonObject doc = serverDocs(FRANCESCA, "TUTTI").stream().filter(d -> !"USER".equals(str(d, "origine"))).findFirst().get();
        long id = doc.get("id").getAsLong();
        String title = doc.getAsJsonObject("tipoDocumento").get("descrizione").getAsString();
        // Read before the toggle, so the check below expects the opposite value.
        boolean favourite = doc.get("preferito").getAsBoolean();
        openDocuments();

        openDetail(title, 0);
        click(R.id.toolbar_favorite_icon);
        // Each change on the detail closes it and returns to the documents list; the test waits
        // for that before reading the server.
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
        assertEquals(!favourite, serverDoc(FRANCESCA, id).get("preferito").getAsBoolean());
        // the favourite's change sent no visibility write, whose late answer would close the next detail by itself
        assertNull(new ViewModelProvider(activity).get(DocumentsViewModel.class).getModifyVisibilityDocumentState().getValue());

        openDetail(title, 0);
        // Read from the server before the change, so the expected new value can be derived.
        String visibility = serverDoc(FRANCESCA, id).getAsJsonObject("visibilita").get("codice").getAsString();
        Spinner consult = view(R.id.can_consult_text);
        // Idling first lets the spinner settle on its current value before the test's selection
        // reaches it.
        idle();
        // Index 1 is chosen when the document is open to all, else 0. As the assertion below
        // shows, a document at "TUTTI" is set to index 1 and ends at "NULL", and any other ends at
        // "TUTTI".
        consult.setSelection("TUTTI".equals(visibility) ? 1 : 0);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
        assertEquals("TUTTI".equals(visibility) ? "NULL" : "TUTTI",
                serverDoc(FRANCESCA, id).getAsJsonObject("visibilita").get("codice").getAsString());

        openDetail(title, 0);
        // The archive button reads "Archivia" for an active document and "Ripristina" for an
        // archived one, and toggles the server's archiviato flag.
        assertEquals("Archivia", ((TextView) view(R.id.button_archive_document)).getText().toString());
        click(R.id.button_archive_document);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
        assertTrue(serverDoc(FRANCESCA, id).get("archiviato").getAsBoolean());
        tab(2);
        assertTrue(rows(page(2)).containsKey(title));
        openDetail(title, 2);
        assertEquals("Ripristina", ((TextView) view(R.id.button_archive_document)).getText().toString());
        click(R.id.button_archive_document);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
        assertFalse(serverDoc(FRANCESCA, id).get("archiviato").getAsBoolean());

        tab(0);
        // Counted before deletion. The detail opened next is the first row with this title, and
        // the assertions expect it to be the document inserted above.
        long shown = titles(page(0)).stream().filter("Fotografia o immagine"::equals).count();
        openDetail("Fotografia o immagine", 0);
        assertEquals("Caricato da me", ((TextView) view(R.id.uploaded_from_text)).getText().toString());
        // The delete button is checked as visible on a document marked "Caricato da me".
        assertEquals(View.VISIBLE, view(R.id.button_delete_document).getVisibility());
        click(R.id.button_delete_document);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
        assertTrue(serverDocs(FRANCESCA, "TUTTI").stream().noneMatch(d -> d.get("id").getAsLong() == mine));
        assertEquals(shown - 1, titles(page(0)).stream().filter("Fotografia o immagine"::equals).count());

        // a page bound empty hides its empty text again once documents arrive
        ViewPagerFseAdapter pages = (ViewPagerFseAdapter) ((ViewPager2) view(R.id.view_pager)).getAdapter();
        // The three-list overload binds every page empty; the other overload then gives page 0 one
        // blank document.
        pages.updateDataset(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        idle();
        pages.updateDataset(false, new ArrayList<>(List.of(new DocumentFSE())), 1);
        idle();
        // The empty-state text sits beside the page's list, so it is reached through the list's
        // parent.
        assertEquals(View.GONE, ((View) page(0).getParent()).findViewById(R.id.empty_state_text).getVisibility());
    }

    @Test
    public void documentUploadedWithEachFormThenListed() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(FRANCESCA);
        openDocuments();

        // Each call fills the card of one category; the Map.of order does not matter because the
        // fields are independent.
        upload("PRESCRIZIONE", "Prescrizione specialistica cartacea", Map.of(
                R.id.performances_prescription_text, "VISITA DERMATOLOGICA",
                R.id.healthcare_company_prescription_text, "Poliambulatorio Navile",
                R.id.doctor_prescription_text, "Dott. Rossi"));
        // The card fields land in the server's document as strutturaErogante, medicoRefertante and
        // a prestazioni array of strings.
        JsonObject d = newest("Prescrizione specialistica cartacea");
        assertEquals("Poliambulatorio Navile", str(d, "strutturaErogante"));
        assertEquals("Dott. Rossi", str(d, "medicoRefertante"));
        assertEquals("VISITA DERMATOLOGICA", d.getAsJsonArray("prestazioni").get(0).getAsString());

        upload("RICOVERO", "Documentazione di ricovero", Map.of(
                R.id.doctor_recovery_text, "Dott.ssa Verdi",
                R.id.discharge_department_recovery_text, "Ortopedia"));
        d = newest("Documentazione di ricovero");
        assertEquals("Ortopedia", str(d, "strutturaErogante"));
        assertEquals("Dott.ssa Verdi", str(d, "medicoRefertante"));

        upload("REFERTO", "Referto", Map.of(
                R.id.performances_report_text, "ECOGRAFIA ADDOME",
                R.id.surgery_report_text, "Ambulatorio 3",
                R.id.doctor_report_text, "Dott. Neri"));
        d = newest("Referto");
        assertEquals("Ambulatorio 3", str(d, "strutturaErogante"));
        assertEquals("ECOGRAFIA ADDOME", d.getAsJsonArray("prestazioni").get(0).getAsString());

        upload("VACCINAZIONE", "Certificato vaccinale", Map.of(
                R.id.healthcare_company_vaccination_text, "Centro vaccinale Navile",
                R.id.date_vaccination_text, "2030-06-15"));
        d = newest("Certificato vaccinale");
        assertEquals("Centro vaccinale Navile", str(d, "strutturaErogante"));
        // The date picked on the vaccination card is stored as dataScadenza, at midnight.
        assertEquals("2030-06-15T00:00:00", str(d, "dataScadenza"));

        upload("ALTRO", "Documento generico", Map.of(R.id.date_other_text, "2031-01-31"));
        d = newest("Documento generico");
        assertEquals("2031-01-31T00:00:00", str(d, "dataScadenza"));
        // `upload` types "Azienda USL di prova" into text_azienda, and the server reports it as
        // the emittente's description.
        assertEquals("Azienda USL di prova", d.getAsJsonObject("emittente").get("descrizione").getAsString());
        // The date `upload` picks (2025, month 2, day 7) becomes dataEmissione; months are
        // zero-based, so 2 is March.
        assertEquals("2025-03-07T00:00:00", str(d, "dataEmissione"));
        assertEquals("USER", str(d, "origine"));
        assertTrue(rows(page(0)).containsKey("Documento generico"));
        screenshot("fse-upload-listed");
    }

    @Test
    public void uploadWithRequiredFieldsEmptyIsRefused() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(FRANCESCA);
        openDocuments();
        // The server's count before the attempt; after the refused upload it must be the same.
        int before = serverDocs(FRANCESCA, "TUTTI").size();
        click(R.id.toolbar_upload_icon);
        assertEquals(R.id.fseLoadDocumentsFragment, destination());
        waitUntil(() -> ((Spinner) view(R.id.spinner_category)).getCount() > 1);
        // Only category, type and company are set; the attachment and the date stay empty.
        select(view(R.id.spinner_category), "REFERTO");
        select(view(R.id.spinner_type), "Referto");
        ((EditText) view(R.id.text_azienda)).setText("Azienda USL di prova");
        click(R.id.button_upload_document);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message names exactly those two, so the REFERTO card's own empty fields are not
        // required.
        assertEquals("I seguenti campi sono obbligatori: \n-Allegato\n-Data",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog leaves the form open.
        assertEquals(R.id.fseLoadDocumentsFragment, destination());
        assertEquals(before, serverDocs(FRANCESCA, "TUTTI").size());
    }

    @Test
    public void drugPrescriptionsShownWithBarcodes() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        // fseFragment is both the bottom navigation item clicked here and the destination it
        // opens.
        click(R.id.fseFragment);
        click(R.id.button_fse_drugs);
        waitUntil(() -> destination() == R.id.fsePrescriptionsFragment);
        idle();
        assertEquals(MARIO, ((TextView) view(R.id.text_fiscalcode)).getText().toString());
        LinearLayout userBarcode = view(R.id.barcode_user);
        // The citizen's barcode is the first child of barcode_user and holds a bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) userBarcode.getChildAt(0)).getDrawable()).getBitmap());

        ViewPager2 pager = view(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        screenshot("fse-prescriptions");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(i, false);
            idle();
            // A ViewPager2's only child is its internal RecyclerView, which holds each page as a
            // view holder.
            View card = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) card.findViewById(R.id.prescription_name)).getText().toString());
            assertTrue(((TextView) card.findViewById(R.id.prescription_date)).getText().toString().startsWith("Da utilizzare entro il: "));
            ViewGroup barcodes = card.findViewById(R.id.card_barcode);
            assertTrue(barcodes.getChildCount() >= 1);
            assertNotNull(((ImageView) barcodes.getChildAt(0)).getDrawable());
        }
        // Each drug line of a prescription ends with a newline, so a two-drug prescription gives
        // two lines in one name.
        assertTrue(names.toString(), names.contains("OMEPRAZOLO 20MG 14 CPS\n"));
        assertTrue(names.toString(), names.contains("RAMIPRIL 5MG 28 CPR\nAMLODIPINA 10MG 28 CPR\n"));
    }

    @Test
    public void celiacCreditCodeNewCodeAndPurchases() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(FRANCESCA);   // home has loaded her profile: the FSE screen reads its celiaco flag
        click(R.id.fseFragment);
        assertEquals(View.VISIBLE, view(R.id.button_fse_celiac).getVisibility());
        click(R.id.button_fse_celiac);
        waitUntil(() -> destination() == R.id.celiacFragment);
        // The server's current celiac data is the reference for the code and the credit shown.
        JsonObject info = serverGet("celiachia/recuperoDati?codiceFiscale=" + FRANCESCA).getAsJsonObject("payload");
        String code = ((TextView) view(R.id.code_text)).getText().toString();
        assertEquals(info.get("codice").getAsString(), code);
        assertEquals("Credito mensile: 90,0€", ((TextView) view(R.id.monthly_credit)).getText().toString());
        // The expected text is formatted with the Italian locale: for example 1234.5 becomes
        // "1.234,5", followed by "€".
        assertEquals("Credito residuo: " + String.format(java.util.Locale.ITALIAN, "%,.1f",
                info.get("creditoDisponibileMeseCorrente").getAsDouble()) + "€",
                ((TextView) view(R.id.actual_credit)).getText().toString());
        screenshot("fse-celiac");

        click(R.id.regenerates_code_button);
        // The old code on screen is replaced only when the regeneration answer arrives.
        waitUntil(() -> !((TextView) view(R.id.code_text)).getText().toString().equals(code));
        // The new code is read from the server again and must match the screen.
        String newCode = serverGet("celiachia/recuperoDati?codiceFiscale=" + FRANCESCA).getAsJsonObject("payload").get("codice").getAsString();
        assertEquals(newCode, ((TextView) view(R.id.code_text)).getText().toString());

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));   // the history opens under a locale of other digits
        click(R.id.historical_supply_button);
        waitUntil(() -> destination() == R.id.celiacHistoryFragment);
        // Restored once the history screen has opened, so the rest of the test formats with the
        // usual locale.
        Locale.setDefault(locale);
        RecyclerView history = view(R.id.list_storico);
        List<String> shops = new ArrayList<>();
        // `row` forces each position into layout before its shop text is read.
        for (int i = 0; i < history.getAdapter().getItemCount(); i++) {
            shops.add(((TextView) row(history, i).findViewById(R.id.text_shopping_point)).getText().toString());
        }
        assertTrue(shops.toString(), shops.contains("Farmacia Centrale"));
        assertTrue(shops.toString(), shops.contains("Supermercato Bio Navile"));
        screenshot("fse-celiac-history");

        // paged back, the window before the last 60 days holds none of her purchases
        RecyclerView.Adapter<?> shown = history.getAdapter();
        click(R.id.button_date_prev);
        // The previous-period button installs a new adapter, so the test waits for the adapter to
        // change.
        waitUntil(() -> history.getAdapter() != shown);
        assertEquals(0, history.getAdapter().getItemCount());
        // a purchase with no date shows today's
        history.setAdapter(new CeliacLogAdapter(List.of(new CeliacLogResponse.Payload.Result())));
        assertEquals(DateUtilsKt.formatToDefaultString(new Date()),
                ((TextView) row(history, 0).findViewById(R.id.text_data)).getText().toString());

        // back on the card, the regenerated code is still the one shown
        nav().navigateUp();
        idle();
        assertEquals(R.id.celiacFragment, destination());
        assertEquals(newCode, ((TextView) view(R.id.code_text)).getText().toString());
    }

    // ---- the screens ----

    private void openDocuments() {
        // The FSE screen is reached from the bottom navigation, then its documents button opens
        // the list.
        click(R.id.fseFragment);
        assertEquals(R.id.fseFragment, destination());
        click(R.id.button_fse_documents);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
    }

    /**
     * Clicks the tab's own view, as a tap would, rather than selecting the tab in code.
     */
    private void tab(int index) {
        TabLayout tabs = view(R.id.tabs);
        tabs.getTabAt(index).view.performClick();
        idle();
    }

    /** The list of the documents screen's page INDEX. */
    private RecyclerView page(int index) {
        // Throws if the requested page has no view holder, so the page must already be bound.
        ViewPager2 pager = view(R.id.view_pager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.recycler_list);
    }

    /** Title to description of each document row of LIST, scrolling through it. */
    private Map<String, String> rows(RecyclerView list) {
        Map<String, String> rows = new LinkedHashMap<>();
        // A list without an adapter gives an empty map, so a wait on `rows` keeps polling until
        // the list is filled.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View row = row(list, i);
            // Rows whose root is not visible are skipped.
            if (row.findViewById(R.id.constraint_root).getVisibility() != View.VISIBLE) continue;
            rows.put(((TextView) row.findViewById(R.id.title_card)).getText().toString(),
                    ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        return rows;
    }

    /**
     * Unlike `rows`, keeps duplicate titles and hidden rows, so it can count how many rows share
     * one title.
     */
    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title_card)).getText().toString());
        }
        return titles;
    }

    private View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a scroll; measuring and laying out at the current size
        // binds the row at once, so its holder can be found.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the first row with this title, scanning from the top.
     */
    private View rowView(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.title_card)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * The idle before looking up the page lets a pending list update finish first.
     */
    private void openDetail(String title, int page) {
        idle();
        rowView(page(page), title).performClick();
        idle();
        assertEquals(R.id.fseDocumentDetailFragment, destination());
    }

    /** Selects the spinner's entry whose text (as its adapter shows it) is TEXT, as a tap on it would. */
    private void select(Spinner spinner, String text) {
        // Each entry's view is built fresh through the adapter with no recycled view, and its
        // texts are matched wherever they sit in the item layout; setSelection then fires the
        // listener once the looper runs.
        idle();
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, spinner);
            List<String> texts = new ArrayList<>();
            collectTexts(item, texts);
            if (texts.contains(text)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /**
     * Unlike the harness's visible-text walk, this keeps empty and hidden TextViews; only a match
     * on the wanted text matters.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * From the documents screen: the upload form of CATEGORY with type TYPE, the common fields, FIELDS of the
     * category's card (a date field gets its date through its picker), the date 2025-03-07 and a file the picker
     * hands back; sent, and back on the documents screen.
     */
    private void upload(String category, String type, Map<Integer, String> fields) throws IOException {
        click(R.id.toolbar_upload_icon);
        assertEquals(R.id.fseLoadDocumentsFragment, destination());
        waitUntil(() -> ((Spinner) view(R.id.spinner_category)).getCount() > 1);
        select(view(R.id.spinner_category), category);
        select(view(R.id.spinner_type), type);
        ((EditText) view(R.id.text_azienda)).setText("Azienda USL di prova");
        ((EditText) view(R.id.text_description)).setText("Caricato dal test");
        // Month 2 is March, because DatePicker months are zero-based.
        pickDate(R.id.text_date, 2025, 2, 7);
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            View v = view(field.getKey());
            // Fields that are not EditTexts are date fields given as "yyyy-mm-dd". For example,
            // "2030-06-15" is picked as year 2030, month index 5 (June) and day 15.
            if (v instanceof EditText) {
                ((EditText) v).setText(field.getValue());
            } else {
                String[] ymd = field.getValue().split("-");
                pickDate(field.getKey(), Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            }
        }

        // The file is written to the cache dir and handed back through the app's FileProvider
        // authority (package name + ".provider").
        File picked = new File(activity.getCacheDir(), category.toLowerCase() + ".pdf");
        Files.write(picked.toPath(), ("%PDF-1.4 " + category).getBytes(StandardCharsets.ISO_8859_1));
        click(R.id.button_open_file);
        // Takes the chooser that the open-file button started for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Delivers the file's content URI as if the user had picked it in the chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", picked)));
        idle();
        // The form shows the picked file's name once the result is handled.
        assertEquals(picked.getName(), ((TextView) view(R.id.label_file)).getText().toString());

        click(R.id.button_upload_document);
        waitUntil(() -> destination() == R.id.fseDocumentsFragment);
    }

    private void pickDate(int id, int year, int month, int day) {
        click(id);
        // The date field's click opens a DatePickerDialog, which is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- the stand-in, asked directly with the app's token ----

    private JsonObject newest(String title) throws IOException {
        // Returns the first user-uploaded document with this type description, in the server's
        // order.
        for (JsonObject d : serverDocs(FRANCESCA, "TUTTI")) {
            if ("USER".equals(str(d, "origine")) && title.equals(d.getAsJsonObject("tipoDocumento").get("descrizione").getAsString())) return d;
        }
        throw new AssertionError("not uploaded: " + title);
    }

    private JsonObject serverDoc(String cf, long id) throws IOException {
        // Archived documents are listed under ARCHIVIATI, so both menus are searched; the id is
        // found whether or not the document is archived.
        for (String menu : new String[]{"TUTTI", "ARCHIVIATI"}) {
            for (JsonObject d : serverDocs(cf, menu)) if (d.get("id").getAsLong() == id) return d;
        }
        throw new AssertionError("no document " + id);
    }

    private List<JsonObject> serverDocs(String cf, String menu) throws IOException {
        // Asks for positions 1 to 100, enough for every document these tests see.
        JsonArray results = serverGet("documenti/elenco?codiceFiscale=" + cf + "&from=1&to=100&idMenu=" + menu)
                .getAsJsonObject("payload").getAsJsonArray("results");
        List<JsonObject> docs = new ArrayList<>();
        for (JsonElement e : results) docs.add(e.getAsJsonObject());
        return docs;
    }

    private static String str(JsonObject o, String key) {
        // Gives null both for a missing key and for an explicit JSON null.
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** Adds a document of the citizen's own, as another device of theirs would; returns its id. */
    private long insertDocument(String cf, String name) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("codiceFiscale", cf);
        // The file is sent inline as Base64 text.
        body.addProperty("file", Base64.getEncoder().encodeToString("%PDF-1.4 mine".getBytes(StandardCharsets.ISO_8859_1)));
        body.addProperty("nomeFile", name);
        body.addProperty("codiceTipoDocumento", "F2");
        body.addProperty("data", "2025-01-10T00:00:00.00");
        body.addProperty("azienda", "AUSL di Bologna");
        // The ids listed before the POST; the new document is the one id absent from this list
        // afterwards.
        List<Long> before = new ArrayList<>();
        for (JsonObject d : serverDocs(cf, "TUTTI")) before.add(d.get("id").getAsLong());
        HttpURLConnection c = connection("documenti/inserisci");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Fails the test unless the server accepts the insert with status 200.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        for (JsonObject d : serverDocs(cf, "TUTTI")) if (!before.contains(d.get("id").getAsLong())) return d.get("id").getAsLong();
        throw new AssertionError("not inserted");
    }

    private JsonObject serverGet(String path) throws IOException {
        HttpURLConnection c = connection(path);
        // Asserts status 200 before reading, so an error answer fails here instead of in JSON
        // parsing.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection connection(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.url_fse) + path).openConnection();
        // The token the app stored in its account at login; without a login the server calls have
        // no token to send.
        c.setRequestProperty("X-Auth", AccountUtilsKt.getAccountData(activity, "authorization"));
        return c;
    }
}
