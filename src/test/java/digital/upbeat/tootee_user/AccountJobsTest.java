/*
 * Drives the sign-in, account, password, language and push screens under Robolectric against a
 * stub server and its ApiStore, through the AppTestBase helpers. Each test launches a screen,
 * types and taps, waits for the reply, and then checks toasts, alerts, preferences, server
 * requests and the stored user. A chain of screens is followed by launching the intent the
 * previous screen started. For-result screens get their answer through receiveResult, as the
 * system would deliver it. offline and online switch the connection, so the same flows also show
 * the connection alert and leave data unchanged.
 */
package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import digital.upbeat.tootee_user.activity.ActivateAccount;
import digital.upbeat.tootee_user.activity.ChangePassword;
import digital.upbeat.tootee_user.activity.ContinueWithEmail;
import digital.upbeat.tootee_user.activity.CreateAnAccount;
import digital.upbeat.tootee_user.activity.ForgotPassword;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.SignIn;
import digital.upbeat.tootee_user.activity.SplashScreen;
import digital.upbeat.tootee_user.helper.GlobalData;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import digital.upbeat.tootee_user.utils.FCMService;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 3-10: sign in (email, Google, Facebook), create an account, forgot / change password, language, push. */
public class AccountJobsTest extends AppTestBase {

    /**
     * This runs before each test. Granting the fine location permission lets SplashScreen call
     * route at once instead of asking, so launching it moves straight on.
     */
    @Before
    public void phone() {
        // a phone starts the providers its manifest declares; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FacebookInitProvider.class, "digital.upbeat.tootee_user.FacebookInitProvider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checking for null first makes a missing start fail with "nothing started" rather than a
     * NullPointerException on getComponent.
     */
    private static void assertStarted(Class<?> type, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * Looking the user up by the token saved in preferences proves the server's token was stored
     * and belongs to the expected account.
     */
    private ApiStore.User assertSignedIn(String email) {
        ApiStore.User u = store.userFor(prefs().getToken());
        assertEquals(email, u.email);
        assertTrue(prefs().isUserLogIn());
        return u;
    }

    /** Opens the SMS code screen and waits until the code is sent. */
    private ActivateAccount codeScreen(Intent intent) {
        // The code screen is usable only once the code-sent toast appears, so later steps can read
        // the code just sent.
        assertStarted(ActivateAccount.class, intent);
        ActivateAccount screen = launch(ActivateAccount.class, intent);
        await("the code", () -> string(R.string.code_send_successfully).equals(toast()));
        return screen;
    }

    @Test
    public void signInWithEmail() {
        ContinueWithEmail screen = launch(ContinueWithEmail.class, null);
        type(screen, R.id.emailAddress, "sara@example.com");
        type(screen, R.id.password, "Secret@123");
        click(screen, R.id.signInBtn);
        awaitReply();
        assertStarted(HostPage.class, nextStarted(screen));
        assertSignedIn("sara@example.com");
    }

    @Test
    public void emailSignInChecksFieldsThenShowsServerError() {
        ContinueWithEmail screen = launch(ContinueWithEmail.class, null);
        // Email is checked before the password, so "sara@" yields the email toast even though the
        // password is empty.
        type(screen, R.id.emailAddress, "sara@");
        click(screen, R.id.signInBtn);
        assertEquals(string(R.string.enter_valid_email_address), toast());
        type(screen, R.id.emailAddress, "sara@example.com");
        click(screen, R.id.signInBtn);
        assertEquals(string(R.string.enter_your_password), toast());
        // Both refusals were local: the server saw no request.
        assertTrue("refused before any request", server.requests.isEmpty());
        type(screen, R.id.password, "Wrong@123");
        click(screen, R.id.signInBtn);
        awaitReply();
        // With a wrong password the server's own message reaches the alert, and no session or next
        // screen follows.
        assertEquals("These credentials do not match our records.", alertMessage());
        assertFalse(prefs().isUserLogIn());
        assertNull(nextStarted(screen));
    }

    /** Taps Google on SignIn and hands back the account the user picks there. */
    private static void chooseGoogleAccount(SignIn screen) {
        click(screen, R.id.googleBtn);
        // The Google button starts the Play services sign-in hub for a result; the test answers it
        // instead of a user.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // the account arrives parcelled, as Play services hands it over
        Parcel p = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 3);
        SafeParcelWriter.writeString(p, 2, "109876543210", false);
        SafeParcelWriter.writeString(p, 4, "lina.haddad@gmail.com", false);
        SafeParcelWriter.writeString(p, 5, "Lina Haddad", false);
        SafeParcelWriter.writeLong(p, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(p, 9, "obfuscated-1", false);
        SafeParcelWriter.writeTypedList(p, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.writeString(p, 11, "Lina", false);
        SafeParcelWriter.writeString(p, 12, "Haddad", false);
        SafeParcelWriter.finishObjectHeader(p, header);
        // The parcel is rewound so CREATOR reads from the start of what was written.
        p.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(p);
        // The account and a success status travel under the extra keys the Google sign-in client
        // reads back in the screen's result handling.
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void signInWithGoogle() {
        SignIn screen = launch(SignIn.class, null);
        chooseGoogleAccount(screen);
        awaitReply();
        assertStarted(HostPage.class, nextStarted(screen));
        ApiStore.User u = assertSignedIn("lina.haddad@gmail.com");
        // Joining the provider fields into one string checks all four in one comparison.
        assertEquals("google 109876543210 Lina Haddad", u.provider + " " + u.provider_id + " " + u.first_name + " " + u.last_name);
    }

    @Test
    public void signInWithFacebookStartsFacebookLogin() {
        SignIn screen = launch(SignIn.class, null);
        click(screen, R.id.facebookBtn);
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertStarted(FacebookActivity.class, started.intent);
        // Facebook's answer (here: the user backs out) comes back through onActivityResult to the registered callback
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result must still reach the registered Facebook callback, which is seen only
        // through its "onCancel" log line.
        assertTrue(ShadowLog.getLogsForTag("facebookLogin").stream().anyMatch(l -> l.msg.equals("onCancel")));
    }

    /**
     * Every field is retyped on each call, so an empty argument clears what an earlier call left
     * there.
     */
    private static void fill(Activity form, String first, String last, String email, String phone, String password) {
        type(form, R.id.firstName, first);
        type(form, R.id.lastName, last);
        type(form, R.id.emailAddress, email);
        type(form, R.id.phoneNumber, phone);
        type(form, R.id.password, password);
        click(form, R.id.createAccountBtn);
    }

    @Test
    public void createAnAccount() {
        CreateAnAccount form = launch(CreateAnAccount.class, null);
        // The picker's default code is prefixed to the typed digits, so "502223344" is sent as
        // "+971502223344".
        fill(form, "Omar", "Khan", "omar@example.com", "502223344", "Strong@123");
        awaitReply();
        IntentForResult sms = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("+971502223344", sms.intent.getStringExtra("phone"));
        ActivateAccount code = codeScreen(sms.intent);
        String right = FirebaseAuth.getInstance().getLastSentCode();
        // Swapping the first digit ('9' becomes '0', anything else becomes '9') always gives a
        // wrong code of the same length: "123456" becomes "923456" and "987654" becomes "087654".
        type(code, R.id.otpCode, (right.charAt(0) == '9' ? "0" : "9") + right.substring(1));
        click(code, R.id.changePasswordBtn);
        await("refused", () -> string(R.string.invalid_verification_code).equals(toast()));
        assertFalse(code.isFinishing());
        type(code, R.id.otpCode, right);
        click(code, R.id.changePasswordBtn);
        await("accepted", code::isFinishing);
        // The account is registered only when the code screen's result comes back to the form, so
        // the test passes it on by hand.
        shadowOf(form).receiveResult(sms.intent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
        awaitReply();
        assertStarted(HostPage.class, nextStarted(form));
        ApiStore.User u = assertSignedIn("omar@example.com");
        assertEquals("Omar Khan +971502223344 Strong@123", u.first_name + " " + u.last_name + " " + u.phone + " " + u.password);
    }

    @Test
    public void createAccountChecksFieldsInOrderThenServerAndActivation() {
        CreateAnAccount form = launch(CreateAnAccount.class, null);
        // Each row makes one more field valid, matching the order the form checks them. The last
        // column names the string resource resolved below.
        String[][] steps = {
            {"", "", "", "", "", "enter_your_first_name"},
            {"Omar", "", "", "", "", "enter_your_last_name"},
            {"Omar", "Khan", "omar@", "", "", "enter_valid_email_address"},
            {"Omar", "Khan", "omar@example.com", "50", "", "enter_valid_phone_number"},
            {"Omar", "Khan", "omar@example.com", "502223344", "", "enter_your_password"},
            {"Omar", "Khan", "omar@example.com", "502223344", "weakpass",
                "password_at_least_8_characters_including_a_lower_case_letteran_uppercase_lettera_number_and_one_special_character"},
        };
        for (String[] s : steps) {
            fill(form, s[0], s[1], s[2], s[3], s[4]);
            int id = form.getResources().getIdentifier(s[5], "string", form.getPackageName());
            assertEquals(string(id), toast());
        }
        // None of the six refusals reached the server.
        assertTrue(server.requests.isEmpty());
        // an email already taken: the server's message in an alert, no code screen
        fill(form, "Omar", "Khan", "sara@example.com", "502223344", "Strong@123");
        awaitReply();
        assertEquals("The email has already been taken.", alertMessage());
        // A taken email shows the server's message, and no code screen is started for a result.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        // a code screen left with back registers nothing
        fill(form, "Omar", "Khan", "omar@example.com", "502223344", "Strong@123");
        awaitReply();
        IntentForResult sms = shadowOf(form).getNextStartedActivityForResult();
        // A cancelled code screen leaves no user in the store and keeps the form open.
        shadowOf(form).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
        awaitReply();
        assertNull(store.userByEmail("omar@example.com"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        ContinueWithEmail signIn = launch(ContinueWithEmail.class, null);
        click(signIn, R.id.forgotPasswordLayout);
        Intent next = nextStarted(signIn);
        assertStarted(ForgotPassword.class, next);
        ForgotPassword forgot = launch(ForgotPassword.class, next);
        // a number no account uses: the server's message, and no SMS code screen
        type(forgot, R.id.phoneNumber, "509999999");
        click(forgot, R.id.sendCodeBtn);
        awaitReply();
        assertEquals("No account uses this phone number.", alertMessage());
        assertNull(nextStarted(forgot));
        type(forgot, R.id.phoneNumber, "501234567");
        // no connection: the connection alert, and still no SMS code screen
        offline();
        click(forgot, R.id.sendCodeBtn);
        awaitReply();
        closeOfflineAlert();
        assertNull(nextStarted(forgot));
        online();
        click(forgot, R.id.sendCodeBtn);
        awaitReply();
        // Three taps but only two verify-phone requests: the unknown number and the final one. The
        // offline tap never reached the server.
        assertEquals(2, server.requests.stream().filter(r -> r.endsWith("verify-phone")).count());
        ActivateAccount code = codeScreen(nextStarted(forgot));
        type(code, R.id.otpCode, FirebaseAuth.getInstance().getLastSentCode());
        click(code, R.id.changePasswordBtn);
        await("verified", code::isFinishing);
        next = nextStarted(code);
        assertStarted(ChangePassword.class, next);
        ChangePassword change = launch(ChangePassword.class, next);
        // The forgot-password flow has no old password to ask for, so that field is hidden.
        assertEquals(View.GONE, change.findViewById(R.id.oldPasswordLayout).getVisibility());
        type(change, R.id.password, "Fresh@456");
        type(change, R.id.confirmPassword, "Fresh@456");
        click(change, R.id.changePasswordBtn);
        awaitReply();
        assertTrue(change.isFinishing());
        store.login(Map.of("email", "sara@example.com", "password", "Fresh@456"));
    }

    /**
     * This signs in, skips the first run, opens the Profile tab and taps the icon inside the shown
     * fragment's view. The ChangePassword intent it returns carries page "Profile".
     */
    private ChangePassword changePasswordScreen() {
        signIn();
        notFirstRun();
        HostPage host = launch(HostPage.class, null);
        awaitReply();
        click(host, R.id.profileTab);
        awaitReply();
        click(shown(host).requireView(), R.id.changePasswordIcon);
        Intent next = nextStarted(host);
        assertStarted(ChangePassword.class, next);
        assertEquals("Profile", next.getStringExtra("page"));
        return launch(ChangePassword.class, next);
    }

    private static void changePassword(Activity screen, String old, String password, String confirm) {
        type(screen, R.id.oldPassword, old);
        type(screen, R.id.password, password);
        type(screen, R.id.confirmPassword, confirm);
        click(screen, R.id.changePasswordBtn);
        awaitReply();
    }

    @Test
    public void changePasswordFromProfile() {
        ChangePassword screen = changePasswordScreen();
        changePassword(screen, "Secret@123", "Better@789", "Better@789");
        assertEquals("Your password has been changed.", toast());
        assertTrue(screen.isFinishing());
        assertEquals("Better@789", store.userByEmail("sara@example.com").password);
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongOldPassword() {
        ChangePassword screen = changePasswordScreen();
        int before = server.requests.size();
        // A mismatched confirmation is refused locally: the request count does not change.
        changePassword(screen, "Secret@123", "Better@789", "Better@780");
        assertEquals(string(R.string.password_confirm), toast());
        assertEquals(before, server.requests.size());
        // A wrong old password gets the server's message, and the stored password stays as before.
        changePassword(screen, "Secret@000", "Better@789", "Better@789");
        assertEquals("The old password is incorrect.", alertMessage());
        assertFalse(screen.isFinishing());
        assertEquals("Secret@123", store.userByEmail("sara@example.com").password);
    }

    @Test
    public void accountRequestsOfflineShowTheConnectionAlert() throws Exception {
        // email sign-in without a connection: the alert, and no Home
        ContinueWithEmail email = launch(ContinueWithEmail.class, null);
        type(email, R.id.emailAddress, "sara@example.com");
        type(email, R.id.password, "Secret@123");
        // The connection is cut after typing, so only the request itself fails.
        offline();
        click(email, R.id.signInBtn);
        awaitReply();
        closeOfflineAlert();
        assertNull(nextStarted(email));
        // a Google account picked without a connection: the same
        SignIn signIn = launch(SignIn.class, null);
        chooseGoogleAccount(signIn);
        awaitReply();
        closeOfflineAlert();
        assertFalse(signIn.isFinishing());
        // Even after a Google account was picked, no session is saved while offline.
        assertFalse(prefs().isUserLogIn());
        // a new account: its check fails without a connection, no SMS code screen
        CreateAnAccount form = launch(CreateAnAccount.class, null);
        fill(form, "Omar", "Khan", "omar@example.com", "502223344", "Strong@123");
        awaitReply();
        closeOfflineAlert();
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        // online again, the code is entered; the connection goes before the registration: the alert, the form stays
        online();
        // The fields kept their values, so tapping again resends the same form.
        click(form, R.id.createAccountBtn);
        awaitReply();
        IntentForResult sms = shadowOf(form).getNextStartedActivityForResult();
        ActivateAccount code = codeScreen(sms.intent);
        type(code, R.id.otpCode, FirebaseAuth.getInstance().getLastSentCode());
        click(code, R.id.changePasswordBtn);
        await("accepted", code::isFinishing);
        // Going offline after the code is accepted but before the result is delivered makes the
        // registration request, not the check, the one that fails.
        offline();
        shadowOf(form).receiveResult(sms.intent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
        awaitReply();
        closeOfflineAlert();
        assertFalse(form.isFinishing());
        assertNull(store.userByEmail("omar@example.com"));
        // a password change from Profile without a connection: the alert, the screen stays, the password is kept
        online();
        ChangePassword change = changePasswordScreen();
        offline();
        changePassword(change, "Secret@123", "Better@789", "Better@789");
        closeOfflineAlert();
        assertFalse(change.isFinishing());
        assertEquals("Secret@123", store.userByEmail("sara@example.com").password);
    }

    /** Picks a language (R.id.arabicLayout or R.id.englishLayout) in the language popup on top and confirms. */
    private static void choose(int language) {
        // The language popup is the newest alert dialog, so its choices and OK button are found
        // there.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(language).performClick();
        popup.findViewById(R.id.okBtn).performClick();
    }

    private static void assertLayout(Activity screen, int direction, String shown) {
        assertEquals(direction, screen.getWindow().getDecorView().getLayoutDirection());
        // The text is searched for in the window's view tree, so a missing label fails with
        // "shows" and the text.
        assertNotNull("shows " + shown, find(screen.getWindow().getDecorView(), shown));
    }

    /**
     * The app restarts at SplashScreen in a cleared task; the screens it opens then, the sign-in ones
     * included, are Arabic, right to left. Returns SignIn as it then shows.
     */
    private SignIn assertRestartsInArabic(Activity from) {
        Intent restart = nextStarted(from);
        assertStarted(SplashScreen.class, restart);
        // CLEAR_TASK makes the restart drop every screen built in the old language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
        assertEquals("ar", prefs().getAppLang());
        SplashScreen splash = launch(SplashScreen.class, restart);
        // Location is granted and the first run skipped, so SplashScreen goes straight to
        // HostPage.
        HostPage host = launch(HostPage.class, nextStarted(splash));
        awaitReply();
        // The requests HostPage sends after the switch carry "ar" as their language.
        assertEquals("ar", server.lastLanguage);
        assertEquals(View.LAYOUT_DIRECTION_RTL, host.getWindow().getDecorView().getLayoutDirection());
        // The home tab's label must be the Arabic one, not the English text.
        assertEquals("الرئيسية", text(host, R.id.homeTab));
        assertLayout(launch(ContinueWithEmail.class, null), View.LAYOUT_DIRECTION_RTL, "تسجيل الدخول بالبريد الإلكتروني");
        SignIn signIn = launch(SignIn.class, null);
        assertLayout(signIn, View.LAYOUT_DIRECTION_RTL, "مرحباً");
        return signIn;
    }

    @Test
    public void switchToArabicFromSignIn() {
        notFirstRun();
        SignIn screen = launch(SignIn.class, null);
        click(screen, R.id.navLanguage);
        choose(R.id.arabicLayout);
        SignIn arabic = assertRestartsInArabic(screen);
        // and back to English
        click(arabic, R.id.navLanguage);
        choose(R.id.englishLayout);
        // Switching back stores "en", and the screens open left to right again.
        assertEquals("en", prefs().getAppLang());
        assertStarted(SplashScreen.class, nextStarted(arabic));
        assertLayout(launch(SignIn.class, null), View.LAYOUT_DIRECTION_LTR, "Welcome");
    }

    @Test
    public void switchToArabicFromMore() {
        notFirstRun();
        HostPage host = launch(HostPage.class, null);
        awaitReply();
        click(host, R.id.moreTab);
        awaitReply();
        // The language button lives in the More fragment's view, not in the activity's own layout.
        click(shown(host).requireView(), R.id.navLanguage);
        choose(R.id.arabicLayout);
        assertRestartsInArabic(host);
    }

    @Test
    public void pushNotificationShowsAndNewTokenIsSent() {
        // The bundle holds the keys a Firebase RemoteMessage reads for a notification message,
        // with the title and body under their own keys.
        Bundle message = new Bundle();
        message.putString("from", "123456789012");
        message.putString("google.message_id", "0:1700000000000000%abc");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Order accepted");
        message.putString("gcm.n.body", "Your order is being prepared.");
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message posts exactly one notification, so index 0 is the one just shown.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Order accepted", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order is being prepared.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification restarts the app from SplashScreen.
        assertStarted(SplashScreen.class, shadowOf(shown.contentIntent).getSavedIntent());
        // a new token is what Home then sends
        service.onNewToken("fcm-token-7");
        notFirstRun();
        launch(HostPage.class, null);
        awaitReply();
        // The shared token is cleared before the assertion, so later tests start without it even
        // if this check fails.
        GlobalData.INSTANCE.setFcmToken("");
        assertEquals("fcm-token-7", store.deviceTokens.get("device-1"));
    }
}
