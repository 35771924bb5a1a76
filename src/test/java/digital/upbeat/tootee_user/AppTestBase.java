package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;
import digital.upbeat.tootee_user.helper.APIURL;
import digital.upbeat.tootee_user.helper.GlobalData;
import digital.upbeat.tootee_user.helper.PreferencesHelper;
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse;
import digital.upbeat.tootee_user.model_classes.CartDetails.Data;
import digital.upbeat.tootee_user.model_classes.LogIn.User;
import digital.upbeat.tootee_user.stubserver.ApiServer;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared set-up for the job tests: the API stand-in runs in this JVM, the app points at it, and the
 * helpers below type, tap and wait as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppTestBase.GeocoderAnswer.class)
public abstract class AppTestBase {
    /**
     * The device's geocoding service answers the app's look-ups. (ShadowGeocoder keeps its answer per
     * instance, and PickLocation makes a new Geocoder for each look-up.)
     */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        static List<Address> answer = List.of();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return answer;
        }
    }

    protected ApiServer server;
    private static ApiServer current;
    protected ApiStore store;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() {
        server = current = ApiServer.start();
        store = server.store();
        APIURL.INSTANCE.setBaseUrl(server.baseUrl());
        // every phone has one; Robolectric's is unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // a phone starts the providers its manifest declares; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "digital.upbeat.tootee_user.com.squareup.picasso");
        // GlobalData is process-wide memory: a new process starts with these values.
        GlobalData.INSTANCE.setCartDetailsResponse(new CartDetailsResponse(
                new Data("", "", "", "", new ArrayList<>(), "", "", ""), "", false, ""));
        GlobalData.INSTANCE.setNotificationCount("0");
        GlobalData.INSTANCE.setLaunchType(0);
        GlobalData.INSTANCE.setStoreId("");
        GlobalData.INSTANCE.setAppInfoResponse(null);
        GlobalData.INSTANCE.getCountryArrayList().clear();
        GeocoderAnswer.answer = List.of();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected PreferencesHelper prefs() {
        return new PreferencesHelper(RuntimeEnvironment.getApplication());
    }

    /** Starts the app past its first run, as a returning user would. */
    protected void notFirstRun() {
        prefs().setInitialTime(false);
    }

    /** Signs the seeded user in, as a finished login would leave the app. */
    protected ApiStore.User signIn(String email) {
        ApiStore.User u = store.userByEmail(email);
        String token = store.issueToken(u);
        Gson gson = new Gson();
        User user = gson.fromJson(gson.toJson(u), User.class);
        prefs().setLogInUser(user);
        prefs().setToken(token);
        prefs().setUserLogIn(true);
        return u;
    }

    protected ApiStore.User signIn() {
        return signIn("sara@example.com");
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), type);
        else intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The phone turns: the activity is destroyed and made anew from its saved state; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate(T activity) {
        ActivityController<?> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        return (T) controller.get();
    }

    /** The phone loses its connection: requests fail with no reply until online(). */
    protected void offline() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            APIURL.INSTANCE.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort() + "/app/public/api/");
        }
    }

    protected void online() {
        APIURL.INSTANCE.setBaseUrl(server.baseUrl());
    }

    /** The alert a failed request without a reply shows. */
    protected static void assertOfflineAlert() {
        assertEquals(string(R.string.please_check_your_internet_connection_and_try_again), alertMessage());
    }

    /** The connection alert shows; the user taps its OK, so a later step's alert is its own. */
    protected static void closeOfflineAlert() {
        assertOfflineAlert();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Runs the main looper until the condition holds (replies arrive on it), or fails after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until no progress dialog shows and no new request reaches the server for a few turns of
     * the main looper: the screen's requests, chained ones included, have had their replies.
     */
    protected static void awaitReply() {
        int[] quiet = {0, -1};
        await("the reply", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing() && !ofDestroyedActivity(d)) return (quiet[0] = 0) > 0;
            }
            int requests = current.requests.size();
            quiet[0] = requests == quiet[1] ? quiet[0] + 1 : 0;
            quiet[1] = requests;
            return quiet[0] >= 4;
        });
    }

    /** A turned phone's old activity leaves its dialog behind; that window is gone with it. */
    private static boolean ofDestroyedActivity(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity && ((Activity) c).isDestroyed();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the alert on top, or null when none shows. */
    protected static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        return shadowOf(d).getMessage().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The fragment HostPage now shows in its frame. */
    protected static Fragment shown(FragmentActivity host) {
        ShadowLooper.idleMainLooper();
        return host.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps a button of the alert on top. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static View row(View root, int recyclerId, int position) {
        RecyclerView rv = root.findViewById(recyclerId);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    protected static View row(Fragment f, int recyclerId, int position) {
        return row(f.requireView(), recyclerId, position);
    }

    protected static int rows(View root, int recyclerId) {
        RecyclerView rv = root.findViewById(recyclerId);
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The visible view showing exactly this text, or null. */
    protected static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the row or chip showing this text, as a finger would. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible views with this id (e.g. one per list row), in order. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }
}
