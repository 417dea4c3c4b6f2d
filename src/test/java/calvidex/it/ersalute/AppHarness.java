package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import calvidex.it.ersalute.ui.MainActivity;
import calvidex.it.ersalute.ui.adapters.HomeReservationAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs MainActivity under Robolectric against the stand-in server of stubs/server (started by the build on
 * localhost:8089), and lets a test act on the window as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHarness {
    protected MainActivity activity;

    protected MainActivity launch() {
        waitForServer();
        clearFileProviderRoots();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper has queued, past the 600 ms that single-click listeners ignore. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Idles until the condition holds, letting the server's answers reach the main looper (60 s at most). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.navigation_view);
    }

    protected int destination() {
        return nav().getCurrentDestination().getId();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        idle();
        view(id).performClick();
        idle();
    }

    /** First run: accepts the privacy screen, which leads to home, logged out. */
    protected void acceptPrivacy() {
        click(R.id.checkbox_informativa);
        click(R.id.button_informativa_next);
    }

    /** From home, logged out: the login chooser, the SPID page, signed in as the citizen CF, then home. */
    protected void loginAs(String cf) throws IOException {
        click(R.id.login_button);
        click(R.id.button_spid);
        signIn(cf);
        // Home loads the profile, then the reservations: once they are shown, no answer of that chain is left to
        // reach a later screen (settings would take a late profile as its own and open the profile page).
        waitUntil(() -> destination() == R.id.homeFragment
                && ((ViewPager2) view(R.id.viewPager)).getAdapter() instanceof HomeReservationAdapter);
    }

    /** The switch-user dialog (of home or the profile): picks the assisted person NAME, listed second, and confirms. */
    protected void switchToAssistedPerson(String name) {
        click(R.id.home_switch_user);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.group_select);
        waitUntil(() -> group.getChildCount() == 2);
        RadioButton person = (RadioButton) group.getChildAt(1);
        assertEquals(name, person.getText().toString());
        person.performClick();
        idle();
        dialog.findViewById(R.id.button_ok).performClick();
    }

    /**
     * Does the browser's part of the SPID sign-in, which a WebView under Robolectric can't: asks the stand-in's
     * sign-in page for the return URL of the citizen CF and hands it to the app's own WebViewClient.
     */
    protected void signIn(String cf) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                activity.getString(R.string.url_fse_auth) + "?codiceFiscale=" + cf).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location.startsWith("/")) location = activity.getString(R.string.base_url_trimmed) + location;
        WebView webView = view(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        idle();
    }

    /** The texts of the visible TextViews (buttons too) of the window, in layout order. */
    protected List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Leaves target/NAME.png and target/NAME.txt (the visible texts), so a person can see the screen. */
    protected void screenshot(String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, name + ".txt").toPath(),
                String.join("\n", visibleTexts()).getBytes(StandardCharsets.UTF_8));
    }

    /** FileProvider keeps, in a static cache, the roots of the first test's files dir; each Robolectric test has its own. */
    private static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForServer() {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", 8089)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("stub server not up on localhost:8089");
                try { Thread.sleep(250); } catch (InterruptedException ie) { throw new AssertionError(ie); }
            }
        }
    }
}
