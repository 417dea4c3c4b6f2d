/*
 * Walks the COVID self-monitoring flow: the detections list, the four-step new-detection wizard,
 * and sending the detection to the server. The wizard runs in its own nested navigation, which
 * step reaches through the outer host's current fragment, while destination reports the outer
 * screen. Scan and camera results are injected through Robolectric's activity shadow, and the date
 * and time pickers are driven through the latest dialog. Around the send, lastOperationId and
 * operations read the server's operation list directly with the stored token, so the test can
 * check that a new operation was recorded.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import calvidex.it.ersalute.ui.MainActivity;
import calvidex.it.ersalute.ui.monitoring.SerologicalTestViewModel;
import calvidex.it.ersalute.utils.AccountUtilsKt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** COVID self-monitoring, the saved detections and a new one sent to the stand-in. */
public class MonitoringTest extends AppHarness {
    /**
     * The citizen who signs in and sends the detection.
     */
    private static final String MARIO = "RSSMRA80C15A944A";
    /**
     * The code the faked scan returns, which the detection is then filed under.
     */
    private static final String SOFIA = "RSSSFO15H60A944Q";

    @Test
    public void newDetectionThroughItsStepsIsSentStoredAndListed() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        click(R.id.home_button_monitoring);
        assertEquals(R.id.monitoringListFragment, destination());
        assertEquals(View.VISIBLE, view(R.id.empty_state_text).getVisibility());
        assertEquals(View.GONE, view(R.id.recycler_list_detections).getVisibility());

        // Left within half a second of opening: the first step's delayed spinner set-up finds no view of its own.
        idle();
        view(R.id.insert_detection).performClick();
        // Advances the paused main looper by only 100 ms, short of the half second, so the delayed
        // set-up is still pending when back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.id.detectionFragment, step());
        activity.onBackPressed();
        idle();
        assertEquals(R.id.monitoringListFragment, destination());

        // Opened again for the full run, now letting the first step finish its set-up.
        click(R.id.insert_detection);
        assertEquals(R.id.NewDetectionFragment, destination());
        assertEquals(R.id.detectionFragment, step());

        // The scan: ZXing's capture activity hands back the code it read.
        click(R.id.icon_scan);
        // The scan button must start an activity for result with the ZXing scan action; the test
        // then answers that request itself through receiveResult.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", SOFIA).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        idle();
        assertEquals(SOFIA, ((EditText) view(R.id.edit_fiscalcode)).getText().toString());
        ((EditText) view(R.id.edit_phone_number)).setText("3331234567");
        Spinner company = view(R.id.edit_healthcare_company);
        // Item 8 is "Nessuna delle precedenti", which the summary later prints as a dash for the
        // healthcare company.
        company.setSelection(8);
        idle();
        assertEquals("Nessuna delle precedenti", company.getSelectedItem());
        screenshot("monitoring-detection");
        click(R.id.button_step_next);
        assertEquals(R.id.medicalHistoryDataFragment, step());

        // Turning the first switch on reveals the last-month symptoms group, which has to be
        // visible before its radio can be clicked.
        click(R.id.serological_test_switch_1);
        assertEquals(View.VISIBLE, view(R.id.group_sintomi_mese).getVisibility());
        click(R.id.radio_ultimo_mese_yes);
        click(R.id.switch_covid1);
        click(R.id.text_edit_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 2 is the third month and the summary
        // prints it as 03.
        date.updateDate(2025, 2, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.button_step_next);
        assertEquals(R.id.serologicalTestFragment, step());

        click(R.id.text_edit_date_relevation);
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The same zero-based month as above, for the test date the summary prints.
        date.updateDate(2025, 2, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.text_edit_date_2_relevation);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 and minute 30 come back zero-padded as 09:30 in the summary.
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The radio indexes map onto the summary values asserted below: validation 1 to VALIDO,
        // IgG 1 to POSITIVO, IgM 0 to NEGATIVO.
        click(R.id.radio_group_validation_1);
        click(R.id.radio_group_igg_1);
        click(R.id.radio_group_igm_0);
        // The camera: granted, present, and handing back its photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An implicit ACTION_IMAGE_CAPTURE intent resolves only to an activity whose filter lists
        // that action with CATEGORY_DEFAULT, so one is registered with the package manager before
        // the button is pressed.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        click(R.id.button_take_a_picture);
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // A small solid bitmap comes back in the "data" extra, where a capture activity puts its
        // thumbnail.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        idle();
        // The view model holds the picture at 640 pixels wide, ten times the 64 handed back, so
        // the app resizes it before keeping it.
        assertEquals(640, new ViewModelProvider(activity).get(SerologicalTestViewModel.class).getImageState().getValue().getValue().getWidth());
        click(R.id.button_step_next);
        assertEquals(R.id.summaryFragment, step());

        // Each summary line mirrors one input from the steps; the message argument prints the
        // whole summary when a check fails.
        String summary = ((TextView) view(R.id.summary)).getText().toString();
        assertTrue(summary, summary.contains("Codice fiscale: " + SOFIA));
        assertTrue(summary, summary.contains("Azienda sanitaria: -"));
        assertTrue(summary, summary.contains("Febbre: SI"));
        assertTrue(summary, summary.contains("Tosse: NO"));
        assertTrue(summary, summary.contains("Sintomi nell'ultimo mese: SI"));
        assertTrue(summary, summary.contains("Date di esposizione: 2025-03-03"));
        assertTrue(summary, summary.contains("Data del test: 2025-03-10"));
        assertTrue(summary, summary.contains("Ora del test: 09:30"));
        assertTrue(summary, summary.contains("Esito del test: VALIDO"));
        assertTrue(summary, summary.contains("IgG: POSITIVO"));
        assertTrue(summary, summary.contains("IgM: NEGATIVO"));
        assertTrue(summary, summary.contains("Foto del test: PRESENTE"));
        screenshot("monitoring-summary");

        // Read before sending, so the new operation can be told from every earlier one by a larger
        // id.
        int lastOperation = lastOperationId(SOFIA);
        // On the summary step this button sends the detection; the wait holds until the
        // confirmation dialog is laid out with its button.
        click(R.id.insert_detection);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Rilevazione inviata", ((TextView) confirm.findViewById(R.id.alert_title)).getText().toString());
        // Index 0 is the entry lastOperationId compared against, so after the send it must be the
        // new one.
        JsonObject op = operations(SOFIA).get(0).getAsJsonObject();
        assertTrue(op.get("id").getAsInt() > lastOperation);
        assertEquals("MONITORAGGIO", op.get("tipo").getAsString());
        assertEquals("Trasmissione di una rilevazione (COVID-19)", op.get("azione").getAsString());
        confirm.findViewById(R.id.confirm_button).performClick();
        idle();

        // Backs out at most five times until the list shows, so an unexpected stack of screens
        // cannot loop forever.
        for (int i = 0; i < 5 && destination() != R.id.monitoringListFragment; i++) {
            activity.onBackPressed();
            idle();
        }
        assertEquals(R.id.monitoringListFragment, destination());
        RecyclerView list = view(R.id.recycler_list_detections);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(SOFIA, ((TextView) row.findViewById(R.id.fiscal_code)).getText().toString());
        // The row's year label is expected to be the current year in the default locale.
        assertEquals(new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date()),
                ((TextView) row.findViewById(R.id.year_label)).getText().toString());
        screenshot("monitoring-list");
    }

    @Test
    public void aRecreatedScreenKeepsTheWizardOnItsStep() throws IOException {
        launch();
        acceptPrivacy();
        loginAs(MARIO);
        click(R.id.home_button_monitoring);
        click(R.id.insert_detection);
        click(R.id.button_step_next);
        assertEquals(R.id.medicalHistoryDataFragment, step());
        activity.recreate();
        idle();
        // recreate replaces the activity and the field would still point at the destroyed one, so
        // the resumed instance is taken from the lifecycle registry; the wizard must come back on
        // its second step.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertEquals(R.id.medicalHistoryDataFragment, step());
    }

    /** The destination of the new-detection wizard's own navigation. */
    private int step() {
        // The outer host's primary navigation fragment is the screen on show, and its child host
        // tagged newDetection runs the wizard; outside the wizard this chain throws on a null.
        Fragment outer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_view)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        NavHostFragment inner = (NavHostFragment) outer.getChildFragmentManager().findFragmentByTag("newDetection");
        return inner.getNavController().getCurrentDestination().getId();
    }

    private int lastOperationId(String cf) throws IOException {
        com.google.gson.JsonArray ops = operations(cf);
        // The first listed operation counts as the latest; an empty list gives 0, so any positive
        // new id passes.
        return ops.size() == 0 ? 0 : ops.get(0).getAsJsonObject().get("id").getAsInt();
    }

    private com.google.gson.JsonArray operations(String cf) throws IOException {
        // Asks for only the first five operations, and callers treat the first entry as the
        // newest.
        HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.url_fse)
                + "notifiche/elencoOperazioni?codiceFiscale=" + cf + "&from=1&to=5").openConnection();
        c.setRequestProperty("X-Auth", AccountUtilsKt.getAccountData(activity, "authorization"));
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return body.getAsJsonObject().getAsJsonObject("payload").getAsJsonArray("results");
        } finally {
            // Disconnects after the stream has been closed, also when parsing throws.
            c.disconnect();
        }
    }
}
