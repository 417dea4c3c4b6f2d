/*
 * Drives the app's first start through the harness. The privacy screen comes first, and its next
 * button stays disabled until the checkbox is ticked. Accepting leads home with the user icon
 * shown. A MainActivity built afterwards opens on home directly.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends AppHarness {
    @Test
    public void firstRunShowsPrivacyAndAcceptingItLeadsHomeNowAndAtNextStart() {
        launch();
        assertEquals(R.id.privacyFragment, destination());
        assertFalse(view(R.id.button_informativa_next).isEnabled());

        click(R.id.checkbox_informativa);
        assertTrue(((CheckBox) view(R.id.checkbox_informativa)).isChecked());
        click(R.id.button_informativa_next);
        assertEquals(R.id.homeFragment, destination());
        assertEquals(View.VISIBLE, view(R.id.toolbar_user_icon).getVisibility());

        // Building a second MainActivity in the same test stands for the next start. Landing on
        // home proves the acceptance was kept beyond the first activity.
        activity = Robolectric.buildActivity(calvidex.it.ersalute.ui.MainActivity.class).setup().get();
        idle();
        assertEquals(R.id.homeFragment, destination());
    }

    @Test
    public void nextDoesNothingUntilPrivacyIsAccepted() {
        launch();
        click(R.id.button_informativa_next);
        assertEquals(R.id.privacyFragment, destination());
    }

    @Test
    public void privacyPageOpens() {
        launch();
        click(R.id.text_checkbox_info);
        assertEquals(R.id.privacyWebViewFragment, destination());
    }
}
