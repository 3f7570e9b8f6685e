/*
 * Resolves the launcher class by name from the package's launch intent, so the test follows
 * whatever the manifest declares. setup then takes the activity through its start-up lifecycle.
 * Once the drawer, title, start button, fragment and data directory are checked, the laid-out
 * decor view is drawn into an ARGB bitmap and written as a PNG.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.kunpo88.baba2.say.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the manifest's launcher intent opens the main screen, which this test checks and
 * draws to target/screenshot-main.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherIntentOpensMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null here would mean the manifest declares no launcher activity for the package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible, so its views are
        // laid out before anything is checked.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity instanceof MainActivity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.action_settings));
        // The toolbar title starts as the title of the drawer's all-games filter item.
        assertEquals(nav.getMenu().findItem(R.id.game_list_filter_all).getTitle(),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_start).getVisibility());
        assertNotNull(((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_fragment));
        // The data directory must already be set once the main screen is up.
        assertNotNull(NativeLibrary.getDataDirectory());

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this step also requires that the
        // window was laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream fails if the target folder does not
        // exist.
        File out = new File(System.getProperty("user.dir"), "target/screenshot-main.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
