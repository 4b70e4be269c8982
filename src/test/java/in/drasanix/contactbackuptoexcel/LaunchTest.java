/*
 * Builds the launcher activity through its full lifecycle and expects visible export and import
 * controls, an export progress text view, and a support action bar that shows a logo.
 */
package in.drasanix.contactbackuptoexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher activity, as README's launch command runs it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainScreenShowsItsControlsAndActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so the views are checked in their
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewExport).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewImport).getVisibility());
        assertNotNull(activity.findViewById(R.id.textViewExportProgress));
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // Masks the option bits: a non-zero result means DISPLAY_USE_LOGO is set, whatever other
        // options are on.
        assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO);
    }
}
