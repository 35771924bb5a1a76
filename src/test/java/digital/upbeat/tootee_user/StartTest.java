/*
 * Robolectric tests of the launcher's routing: SplashScreen is built and set up, the activity it
 * starts is read with nextStarted, and follow() checks that the splash finished and launches that
 * activity. A first run with location permission lands on ShareLocation and is printed and saved
 * through show(); a later run opens HostPage on Home once the permission callback has run. show()
 * walks the visible view tree for its non-empty texts and draws the decor view into a PNG, which
 * needs the native graphics mode set on the class.
 */
package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.ShareLocation;
import digital.upbeat.tootee_user.activity.SplashScreen;
import digital.upbeat.tootee_user.fragment.Home;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: the start command runs firstRunLandsOnShareLocation): SplashScreen routes as
 * the launcher; the screen it lands on is printed with its visible texts and saved as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    /**
     * Reads the intent the source started, asserts the source is finishing, and launches the
     * target class with that same intent, so extras reach it.
     */
    private Activity follow(Activity from) {
        Intent next = nextStarted(from);
        assertTrue("SplashScreen finishes after routing", from.isFinishing());
        return launch(classOf(next), next);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunLandsOnShareLocation() throws Exception {
        // The permission is granted before the splash is built, so it routes without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity landed = follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals(ShareLocation.class, landed.getClass());
        show(landed, "start");
    }

    @Test
    public void laterStartOpensHome() {
        notFirstRun();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // no permission yet: the launcher asks, and routes whatever the answer
        shadowOf(splash).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the result callback directly, as the system would after the request; 0 in
        // grantResults is PackageManager.PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        HostPage host = (HostPage) follow(splash);
        assertTrue(shown(host) instanceof Home);
    }

    /** Prints the visible texts of the screen and saves it under target/screenshots/. */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE is skipped with its whole subtree,
     * and only TextViews with text add a line, indented by two spaces.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
