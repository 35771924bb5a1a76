/*
 * Robolectric tests that drive the account menu of HostPage against the in-test ApiStore and check
 * both the screen and what the store recorded. Each test seeds `store`, opens HostPage through
 * `open`, taps views, waits with awaitReply after steps that reach the server, and then asserts on
 * the shown fragment, toasts, alerts, started intents and store contents. Offline cases switch the
 * connection off before a step and check the alert and that the store kept its old state. Rotation
 * cases set a CountDownLatch as `server.hold`, rotate, and then count it down. The helpers pick,
 * fillInOrder, pickSubCategory and verify script multi-step interactions, and the MERCHANT table
 * is shared by the merchant registration tests.
 */
package digital.upbeat.tootee_user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import digital.upbeat.tootee_user.activity.ActivateAccount;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.SignIn;
import digital.upbeat.tootee_user.fragment.Addresses;
import digital.upbeat.tootee_user.fragment.ContactUs;
import digital.upbeat.tootee_user.fragment.Faqs;
import digital.upbeat.tootee_user.fragment.Favorites;
import digital.upbeat.tootee_user.fragment.MerchantRegister;
import digital.upbeat.tootee_user.fragment.More;
import digital.upbeat.tootee_user.fragment.Notifications;
import digital.upbeat.tootee_user.fragment.OfferDetails;
import digital.upbeat.tootee_user.fragment.Orders;
import digital.upbeat.tootee_user.fragment.Pages;
import digital.upbeat.tootee_user.fragment.Profile;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs of the account menu (issue 11): notifications, profile, More, pages, contact, merchant register. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // picked images are shown with the real decoder
public class MenuJobsTest extends AppTestBase {

    /** HostPage as a returning user opens it, on the given bottom tab (0: stay on Home). */
    private HostPage open(int tab) {
        // Called before launch so the activity starts past any first-run flow. The awaitReply that
        // follows lets the first screen's request finish before a tab is chosen.
        notFirstRun();
        HostPage host = launch(HostPage.class, null);
        awaitReply();
        // tab holds a bottom-tab view id such as R.id.profileTab, which is clicked on the host; 0
        // skips the click, and a second awaitReply lets that tab's own request finish.
        if (tab != 0) {
            click(host, tab);
            awaitReply();
        }
        return host;
    }

    /** Hands the picker's answer (a file the app must copy) to the launcher that asked for it. */
    private static byte[] pick(Activity host, String name) throws Exception {
        // Item 1 of the latest dialog is the choice that makes the app start an ACTION_GET_CONTENT
        // request for result; the assertion below checks that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // The 8x8 PNG has one pixel set from name.hashCode(). Files picked under different names
        // therefore differ in content whenever their hashes differ in the low 24 bits. This lets
        // front, back and licence uploads be told apart by their bytes.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, name.hashCode());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        // The name becomes the temp file's suffix, so a call with "-front.png" yields a file whose
        // name ends in "-front.png".
        File f = File.createTempFile("picked", name);
        Files.write(f.toPath(), bytes);
        // The request the app started for result is taken from the shadow. It is answered with
        // RESULT_OK and a file Uri, as a real picker would answer.
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(host).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Idling the main looper runs the app's result callback, which copies the file, before the
        // bytes are returned for comparison with the uploaded ones.
        ShadowLooper.idleMainLooper();
        return bytes;
    }

    /**
     * Spinner selection listeners run from the main looper, so the looper is idled. Only then does
     * a dependent spinner, such as the city list after a country change, hold its new items.
     */
    private static void select(View root, int spinner, int position) {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Callers compare the result with a String through assertEquals. Those checks pass only when
     * the spinner adapter holds String items.
     */
    private static Object selected(View root, int spinner) {
        return ((Spinner) root.findViewById(spinner)).getSelectedItem();
    }

    // ---- notifications ----

    @Test
    public void notificationsListOpenAndClear() {
        // signIn returns the store's user record, whose id is used to attach notifications to that
        // user.
        ApiStore.User u = signIn();
        store.notify(u.id, "Pizza Week", "20% off at Pizza Palace", "offer", "1");
        // The second notification gets a url, so tapping it should open a browser instead of an
        // in-app screen.
        ApiStore.Notification link = store.notify(u.id, "News", "Read the news", "dashboard", "");
        link.url = "https://shop.example/news";
        HostPage host = open(0);
        click(host, R.id.notificationLayout);
        awaitReply();
        Fragment list = shown(host);
        assertTrue(list instanceof Notifications);
        // The notification created later appears in row 0, above the earlier one.
        assertEquals("News", text(row(list, R.id.notificationsRecycler, 0), R.id.title));
        assertEquals("Pizza Week", text(row(list, R.id.notificationsRecycler, 1), R.id.title));

        // No awaitReply is needed here because opening a link starts an ACTION_VIEW intent without
        // a server request.
        click(row(list, R.id.notificationsRecycler, 0), R.id.notificationLayout);
        Intent browser = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.url, browser.getDataString());

        // A notification of type "offer" with id "1" opens OfferDetails for that offer; the offer
        // name is checked against the notification's title text.
        click(row(list, R.id.notificationsRecycler, 1), R.id.notificationLayout);
        awaitReply();
        assertTrue(shown(host) instanceof OfferDetails);
        assertEquals("Pizza Week", text(shown(host).requireView(), R.id.offerName));

        host.onBackPressed();
        awaitReply();
        list = shown(host);
        // Clear-all asks for confirmation; BUTTON_POSITIVE confirms it. The store is then emptied,
        // the empty layout replaces the list, and the clear button is hidden.
        click(list.requireView(), R.id.clearAllNotification);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertTrue(store.notifications.isEmpty());
        assertEquals("All notifications cleared.", toast());
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, list.requireView().findViewById(R.id.clearAllNotification).getVisibility());
        assertEquals(0, ((RecyclerView) list.requireView().findViewById(R.id.notificationsRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void notificationsOfflineShowTheConnectionAlert() throws Exception {
        ApiStore.User u = signIn();
        store.notify(u.id, "Pizza Week", "20% off at Pizza Palace", "offer", "1");
        HostPage host = open(0);
        // The connection drops before the list is opened, so loading it must end in the offline
        // alert that closeOfflineAlert dismisses.
        offline();
        click(host, R.id.notificationLayout);
        awaitReply();
        closeOfflineAlert();
        // back online the list loads; clearing it without a connection keeps it, here and on the server
        online();
        // Going back and reopening the list while online loads it normally, which gives a
        // populated list to try clearing offline.
        host.onBackPressed();
        awaitReply();
        click(host, R.id.notificationLayout);
        awaitReply();
        Fragment list = shown(host);
        // Clearing offline must leave both the store's single notification and the shown row in
        // place.
        offline();
        click(list.requireView(), R.id.clearAllNotification);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertOfflineAlert();
        assertEquals(1, store.notifications.size());
        assertEquals("Pizza Week", text(row(list, R.id.notificationsRecycler, 0), R.id.title));
    }

    // ---- profile ----

    @Test
    public void profileShowsAndSavesPickedImageAndPlace() throws Exception {
        // The city is set on the store's user before signIn, so the signed-in profile starts with
        // city id "3". That id is shown as the second assertion's city name in the first country's
        // list.
        store.userByEmail("sara@example.com").city_id = "3";
        ApiStore.User u = signIn();
        HostPage host = open(R.id.profileTab);
        View v = shown(host).requireView();
        assertEquals("Sara", text(v, R.id.firstName));
        assertEquals("Ahmed", text(v, R.id.lastName));
        assertEquals("sara@example.com", text(v, R.id.emailAddress));
        assertEquals("501234567", text(v, R.id.phoneNumber));
        assertEquals("United Arab Emirates", selected(v, R.id.countrySpinner));
        assertEquals("Sharjah", selected(v, R.id.citySpinner));

        // Country position 1 followed by city position 1 is saved as country id "2" and city id
        // "5". The select helper idles the looper so the city list is rebuilt between the two
        // calls.
        select(v, R.id.countrySpinner, 1);
        select(v, R.id.citySpinner, 1);
        assertEquals("Jeddah", selected(v, R.id.citySpinner));
        // No save button is tapped: picking the image alone sends the update. That update also
        // carries the spinner choices made above, as the country and city assertions show.
        click(v, R.id.profileImage);
        byte[] image = pick(host, ".png");
        awaitReply();
        assertEquals("Your profile has been updated.", toast());
        assertEquals("2", u.country_id);
        assertEquals("5", u.city_id);
        // The uploaded image is stored under the key held in u.image, and its bytes must equal the
        // picked PNG.
        assertArrayEquals(image, store.uploads.get(u.image).bytes);
        // Local preferences are updated as well, so the saved city survives without another fetch.
        assertEquals("5", prefs().getLogInUser().getCity_id());
    }

    @Test
    public void profileKeepsSavedCityChecksFieldsAndAsksGuestToSignIn() {
        // Opened without signIn, the profile tab shows the guest layout, and its sign-in button
        // starts the SignIn activity.
        HostPage guestHost = open(R.id.profileTab);
        View guest = shown(guestHost).requireView();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.profileLayout).getVisibility());
        click(guest, R.id.signInBtn);
        assertEquals(SignIn.class.getName(), nextStarted(guestHost).getComponent().getClassName());

        ApiStore.User u = store.userByEmail("sara@example.com");
        u.city_id = "3";
        signIn();
        HostPage host = open(R.id.profileTab);
        View v = shown(host).requireView();
        assertEquals("Sharjah", selected(v, R.id.citySpinner));
        // Saving without changes must keep the stored city id "3"; the spinner's pre-selected city
        // must map back to the same id.
        click(v, R.id.saveBtn);
        awaitReply();
        assertEquals("3", u.city_id);
        // Country position 2 has a single city, so changing country replaces the city list instead
        // of keeping the old selection.
        select(v, R.id.countrySpinner, 2);
        assertEquals(1, ((Spinner) v.findViewById(R.id.citySpinner)).getCount());
        assertEquals("Muscat", selected(v, R.id.citySpinner));

        // All four fields are emptied so fillInOrder can walk the checks from the first.
        for (int id : new int[] {R.id.firstName, R.id.lastName, R.id.emailAddress, R.id.phoneNumber}) type(v, id, "");
        // For an empty email this form shows the valid-email message, while the contact and
        // merchant forms first show enter_email_address.
        fillInOrder(v, R.id.saveBtn, new Object[][] {
                {R.string.enter_your_first_name, R.id.firstName, "Sara"},
                {R.string.enter_your_last_name, R.id.lastName, "Ahmed"},
                {R.string.enter_valid_email_address, R.id.emailAddress, "omar@example.com"},
                {R.string.enter_valid_phone_number, R.id.phoneNumber, "501234567"}});
        // A second user with the same email is added, so the server must reject the save. The
        // alert shows the server's message, and the stored user keeps the old email.
        ApiStore.User other = new ApiStore.User();
        other.id = "2";
        other.email = "omar@example.com";
        store.users.add(other);
        click(v, R.id.saveBtn);
        awaitReply();
        assertEquals("The email has already been taken.", alertMessage());
        assertEquals("sara@example.com", u.email);
    }

    @Test
    public void profileOfflineOrTurned() throws Exception {
        ApiStore.User u = signIn();
        HostPage host = open(0);
        offline();
        click(host, R.id.profileTab);
        awaitReply();
        closeOfflineAlert();
        // the phone turns while the countries load: the screen made anew shows the profile
        online();
        // With server.hold set, the countries reply is held until countDown. The rotation
        // therefore happens while the request is in flight, and the recreated activity must still
        // show the loaded profile.
        server.hold = new CountDownLatch(1);
        click(host, R.id.profileTab);
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        View v = shown(host).requireView();
        assertTrue(shown(host) instanceof Profile);
        assertEquals("Sara", text(v, R.id.firstName));
        assertEquals("United Arab Emirates", selected(v, R.id.countrySpinner));
        // saving without a connection: the alert, the server keeps the old name
        type(v, R.id.firstName, "Sarah");
        offline();
        click(v, R.id.saveBtn);
        awaitReply();
        assertOfflineAlert();
        assertEquals("Sara", u.first_name);
    }

    // ---- More ----

    @Test
    public void moreEntriesOpenTheirScreensLinksAndLogout() {
        signIn();
        // The token is read before logout so the test can check that the server's copy is removed.
        String token = prefs().getToken();
        HostPage host = open(R.id.moreTab);
        // entries and screens are parallel arrays of the same length: tapping entries[i] must show
        // a fragment of exactly screens[i]. The five page entries all map to Pages.
        int[] entries = {R.id.navOrders, R.id.navAddressLayout, R.id.navFavorites, R.id.navAboutUs,
                R.id.navTermsAndConditions, R.id.navTermsOfTheUser, R.id.navPrivacyPolicy, R.id.navRefundPolicy,
                R.id.navFAQS, R.id.navContactUs, R.id.navMerchantRegister};
        Class<?>[] screens = {Orders.class, Addresses.class, Favorites.class, Pages.class, Pages.class, Pages.class,
                Pages.class, Pages.class, Faqs.class, ContactUs.class, MerchantRegister.class};
        for (int i = 0; i < entries.length; i++) {
            click(shown(host).requireView(), entries[i]);
            awaitReply();
            assertEquals(screens[i], shown(host).getClass());
            // Back must return to More after each entry, or the next iteration would tap a view on
            // the wrong screen.
            host.onBackPressed();
            awaitReply();
            assertTrue(shown(host) instanceof More);
        }
        View more = shown(host).requireView();
        int[] social = {R.id.snapChat, R.id.instagram, R.id.facebook, R.id.twitter};
        // Each social button opens the url stored in store.appInfo under the matching key, e.g.
        // the first button uses the value under "snap".
        String[] urls = {"snap", "instagram", "facebook", "twitter"};
        for (int i = 0; i < social.length; i++) {
            click(more, social[i]);
            Intent browser = nextStarted(host);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(store.appInfo.get(urls[i]).getAsString(), browser.getDataString());
        }
        // Rate-app opens a market details Uri for this app's own package; no request is made, so
        // no awaitReply follows.
        click(more, R.id.navRateApp);
        assertEquals("market://details?id=digital.upbeat.tootee_user", nextStarted(host).getDataString());

        assertEquals(host.getString(R.string.sign_out), text(more, R.id.signInSignOUtLabel));
        // Logout needs confirmation; afterwards the token is gone from the store and from
        // preferences, the saved user is blank, and SignIn is started.
        click(more, R.id.navSignInSignOUt);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertFalse(store.tokens.containsKey(token));
        assertEquals("", prefs().getToken());
        assertFalse(prefs().isUserLogIn());
        assertEquals("", prefs().getLogInUser().getEmail());
        assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
    }

    @Test
    public void moreAsksGuestToSignInAndEndsAnExpiredSession() {
        HostPage host = open(R.id.moreTab);
        View more = shown(host).requireView();
        assertEquals(host.getString(R.string.sign_in), text(more, R.id.signInSignOUtLabel));
        // A guest tapping orders, addresses or favorites gets a not-logged-in alert. Confirming it
        // starts SignIn, while More stays shown underneath.
        for (int entry : new int[] {R.id.navOrders, R.id.navAddressLayout, R.id.navFavorites}) {
            click(more, entry);
            assertEquals(host.getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action), alertMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
            assertTrue(shown(host) instanceof More);
        }
        // For a guest the same entry is labelled sign-in and starts SignIn at once, with no
        // confirmation dialog.
        click(more, R.id.navSignInSignOUt);
        assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());

        // the server has already ended the session: logging out signs out here too
        signIn();
        host = open(R.id.moreTab);
        // Clearing the store's tokens makes the server treat the session as ended. Logout must
        // still sign out locally and restart at SignIn with FLAG_ACTIVITY_CLEAR_TASK, finishing
        // the host.
        store.tokens.clear();
        click(shown(host).requireView(), R.id.navSignInSignOUt);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        Intent signIn = nextStarted(host);
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(host.isFinishing());
        assertFalse(prefs().isUserLogIn());
        assertEquals("", prefs().getToken());
    }

    @Test
    public void moreScreensOfflineOrTurned() throws Exception {
        signIn();
        String token = prefs().getToken();
        HostPage host = open(0);
        // More opens without a connection: its app info fails with the alert
        offline();
        // Opening More offline fails its app info request, which shows the offline alert.
        click(host, R.id.moreTab);
        awaitReply();
        closeOfflineAlert();
        // the phone turns while a page loads: the screen made anew shows it
        online();
        server.hold = new CountDownLatch(1);
        // store.pages.get(0) is the page behind the about entry, so its description is what the
        // recreated screen must show after the held reply is released.
        click(shown(host).requireView(), R.id.navAboutUs);
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        assertEquals(store.pages.get(0).description, text(shown(host).requireView(), R.id.pageContent));
        host.onBackPressed();
        awaitReply();
        // FAQs, a page and a message without a connection: the alert, nothing sent
        offline();
        // Both the FAQs entry and a page entry show the offline alert when opened without a
        // connection; back then returns to More for the next entry.
        for (int entry : new int[] {R.id.navFAQS, R.id.navAboutUs}) {
            click(shown(host).requireView(), entry);
            awaitReply();
            closeOfflineAlert();
            host.onBackPressed();
        }
        // The contact form opens without a request, so there is no awaitReply; only sending fails
        // offline. The form stays open and no message is stored.
        click(shown(host).requireView(), R.id.navContactUs);
        View form = shown(host).requireView();
        type(form, R.id.message, "Where is my order?");
        click(form, R.id.sendMessage);
        awaitReply();
        closeOfflineAlert();
        assertTrue(shown(host) instanceof ContactUs);
        assertTrue(store.contactMessages.isEmpty());
        host.onBackPressed();
        // logging out without a connection signs out here; the server's session is left as it is
        click(shown(host).requireView(), R.id.navSignInSignOUt);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertEquals(string(R.string.please_check_your_internet_connection_and_try_again), toast());
        assertFalse(prefs().isUserLogIn());
        assertTrue(store.tokens.containsKey(token));
        assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
    }

    // ---- FAQs, pages, contact ----

    @Test
    public void faqsAndPagesShowTheServersText() {
        // A "store" notification pointing at shop id "2" is created here and used at the end of
        // the test to reach that shop.
        store.notify(signIn().id, "New shop", "Visit Burger Barn", "store", "2");
        HostPage host = open(R.id.moreTab);
        click(shown(host).requireView(), R.id.navFAQS);
        awaitReply();
        Fragment faqs = shown(host);
        View first = row(faqs, R.id.faqsRecycler, 0);
        assertEquals(store.faqs.get(0).question, text(first, R.id.questionContent));
        // Tapping a question expands its row, showing the answer layout with the FAQ's
        // description.
        click(first, R.id.questionContent);
        assertEquals(View.VISIBLE, first.findViewById(R.id.answerContentLayout).getVisibility());
        assertEquals(store.faqs.get(0).description, text(first, R.id.answerContent));
        host.onBackPressed();
        awaitReply();

        // entries and slugs are parallel arrays. For each entry the expected text is found by
        // scanning store.pages for the matching slug, and expected stays null if no page has it.
        int[] entries = {R.id.navAboutUs, R.id.navTermsAndConditions, R.id.navTermsOfTheUser, R.id.navPrivacyPolicy, R.id.navRefundPolicy};
        String[] slugs = {"about-us", "terms-and-conditions", "terms-of-user", "privacy-policy", "refund-policy"};
        for (int i = 0; i < entries.length; i++) {
            click(shown(host).requireView(), entries[i]);
            awaitReply();
            String expected = null;
            for (ApiStore.Page pg : store.pages) if (pg.slug.equals(slugs[i])) expected = pg.description;
            assertEquals(expected, text(shown(host).requireView(), R.id.pageContent));
            host.onBackPressed();
            awaitReply();
        }

        // Page 0 is the about page, as the rotation test shows, so removing it makes the about
        // entry get the server's not-found message.
        store.pages.remove(0);
        click(shown(host).requireView(), R.id.navAboutUs);
        awaitReply();
        assertEquals("Page not found.", alertMessage());
        host.onBackPressed();

        // a shop's own policy comes from its info page (here the shop is reached from a notification)
        click(host, R.id.homeTab);
        awaitReply();
        click(host, R.id.notificationLayout);
        awaitReply();
        click(row(shown(host), R.id.notificationsRecycler, 0), R.id.notificationLayout);
        awaitReply();
        click(shown(host).requireView(), R.id.shopInfo);
        awaitReply();
        click(shown(host).requireView(), R.id.merchantPolicyLayout);
        assertEquals(host.getString(R.string.merchant_policy), text(shown(host).requireView(), R.id.pageTitle));
        assertEquals(store.store("2").policy, text(shown(host).requireView(), R.id.pageContent));
    }

    @Test
    public void faqsOfflineGoBackToMore() {
        HostPage host = open(R.id.moreTab);
        int before = server.requests.size();
        // Unlike offline(), this clears the active network on the shadow ConnectivityManager
        // directly. The app's own connectivity check then stops the FAQs entry before any request:
        // More stays shown, a toast appears, and the request count is unchanged.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(shown(host).requireView(), R.id.navFAQS);
        assertTrue(shown(host) instanceof More);
        assertEquals(host.getString(R.string.please_check_your_internet_connection_and_try_again), toast());
        assertEquals(before, server.requests.size());
    }

    @Test
    public void contactUsSendsSignedInUsersMessage() {
        ApiStore.User u = signIn();
        HostPage host = open(R.id.moreTab);
        click(shown(host).requireView(), R.id.navContactUs);
        View form = shown(host).requireView();
        // For a signed-in user the name, email and phone fields are hidden, and the message is
        // sent with the user's id.
        for (int id : new int[] {R.id.name, R.id.emailAddress, R.id.phoneNumber}) {
            assertEquals(View.GONE, form.findViewById(id).getVisibility());
        }
        type(form, R.id.message, "Where is my order?");
        click(form, R.id.sendMessage);
        awaitReply();
        ApiStore.ContactMessage m = store.contactMessages.get(0);
        assertEquals(u.id, m.user_id);
        assertEquals("Where is my order?", m.message);
        // A successful send shows the thank-you toast and returns to More.
        assertEquals("Thank you, we will get back to you soon.", toast());
        assertTrue(shown(host) instanceof More);
    }

    @Test
    public void contactUsChecksAGuestsFieldsInOrder() {
        HostPage host = open(R.id.moreTab);
        click(shown(host).requireView(), R.id.navContactUs);
        View form = shown(host).requireView();
        // Steps run in the form's check order. The email field appears twice: empty, then an
        // incomplete address, then a full one. The name field reuses the first-name message.
        fillInOrder(form, R.id.sendMessage, new Object[][] {
                {R.string.enter_your_first_name, R.id.name, "Omar Khan"},
                {R.string.enter_email_address, R.id.emailAddress, "omar@"},
                {R.string.enter_valid_email_address, R.id.emailAddress, "omar@example.com"},
                {R.string.enter_valid_phone_number, R.id.phoneNumber, "0501112222"},
                {R.string.please_feel_free_to_leave_your_comments, R.id.message, "Do you deliver to Ajman?"}});
        // No message reaches the store while any check fails; only the final tap with every field
        // valid sends one.
        assertTrue(store.contactMessages.isEmpty());
        click(form, R.id.sendMessage);
        awaitReply();
        ApiStore.ContactMessage m = store.contactMessages.get(0);
        assertEquals("Omar Khan", m.name);
        assertEquals("omar@example.com", m.email);
        assertEquals("0501112222", m.phone_number);
        assertEquals("Do you deliver to Ajman?", m.message);
    }

    // ---- merchant register ----

    @Test
    public void merchantRegisterVerifiesPhoneAndSendsFiles() throws Exception {
        HostPage host = open(R.id.moreTab);
        click(shown(host).requireView(), R.id.navMerchantRegister);
        awaitReply();
        View form = shown(host).requireView();
        // All MERCHANT rows are typed in order. Later rows overwrite earlier ones for the same
        // field, so the email and password end with their valid values.
        for (Object[] step : MERCHANT) type(form, (int) step[1], (String) step[2]);
        pickSubCategory(form);
        select(form, R.id.countrySpinner, 1);
        select(form, R.id.citySpinner, 1);
        // The same upload button is tapped twice: the first pick fills the front image and the
        // second fills the back image.
        click(form, R.id.uploadEmirateId);
        byte[] front = pick(host, "-front.png");
        click(form, R.id.uploadEmirateId);
        byte[] back = pick(host, "-back.png");
        click(form, R.id.uploadCommercialLicense);
        byte[] licence = pick(host, "-licence.png");

        ActivateAccount sms = verify(host, form);
        // The code last sent by the FirebaseAuth instance is typed, so verification succeeds and
        // the SMS screen finishes with its result.
        type(sms, R.id.otpCode, FirebaseAuth.getInstance().getLastSentCode());
        click(sms, R.id.changePasswordBtn);
        assertTrue(sms.isFinishing());
        // The SMS activity was built on its own, so its result code and intent are handed to the
        // host by hand. This triggers the registration upload.
        shadowOf(host).receiveResult(sms.getIntent(), shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        awaitReply();
        ApiStore.MerchantRegistration m = store.merchantRegistrations.get(0);
        assertEquals("omar@example.com", m.fields.get("email"));
        // The phone is sent as the picker's code with a plus sign, followed by the typed number.
        assertEquals(phoneCode(form) + "501112222", m.fields.get("phone"));
        // sub_categories is a JSON array string holding the id of the one ticked sub category.
        assertEquals("[\"" + store.categories.get(0).children.get(0).id + "\"]", m.fields.get("sub_categories"));
        // City id "5" results from country position 1 and city position 1, the same mapping as in
        // the profile test.
        assertEquals("5", m.fields.get("city_id"));
        assertEquals("CR-5521", m.fields.get("commercial_registration_number"));
        assertArrayEquals(front, upload(m.files.get("emirates_front")));
        assertArrayEquals(back, upload(m.files.get("emirates_back")));
        assertArrayEquals(licence, upload(m.files.get("commercial_front")));

        // After registering, the confirmation alert's positive button opens the market page for
        // the merchant app's package and leaves More shown.
        assertTrue(alertMessage().startsWith("Thank you for registering."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=digital.upbeat.tootee_merchant", nextStarted(host).getDataString());
        assertTrue(shown(host) instanceof More);
    }

    @Test
    public void merchantRegisterChecksInOrderAndRefusesTakenEmailOrWrongCode() throws Exception {
        HostPage host = open(R.id.moreTab);
        click(shown(host).requireView(), R.id.navMerchantRegister);
        awaitReply();
        View form = shown(host).requireView();
        // Rows 0 to 6 cover the name, email, password and phone checks. The sub category check
        // comes next and has no field to type, so it is asserted separately before rows 7 and 8.
        fillInOrder(form, R.id.registerBtn, Arrays.copyOfRange(MERCHANT, 0, 7));
        click(form, R.id.registerBtn);
        assertEquals(host.getString(R.string.please_select_sub_category), toast());
        pickSubCategory(form);
        fillInOrder(form, R.id.registerBtn, Arrays.copyOfRange(MERCHANT, 7, 9));
        // Each upload is checked in turn: a register tap shows the missing image's message, and
        // the matching upload then satisfies it.
        int[] uploads = {R.id.uploadEmirateId, R.id.uploadEmirateId, R.id.uploadCommercialLicense};
        int[] messages = {R.string.upload_emirate_id_front_image, R.string.upload_emirate_id_back_image,
                R.string.upload_commercial_license_image};
        for (int i = 0; i < uploads.length; i++) {
            click(form, R.id.registerBtn);
            assertEquals(host.getString(messages[i]), toast());
            click(form, uploads[i]);
            pick(host, "-id.png");
        }

        // An email already held by a stored user is refused by the server before the SMS step, so
        // no activity is started for result.
        type(form, R.id.emailAddress, "sara@example.com");
        click(form, R.id.registerBtn);
        awaitReply();
        assertEquals("The email has already been taken.", alertMessage());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        type(form, R.id.emailAddress, "omar@example.com");
        ActivateAccount sms = verify(host, form);
        // Appending a digit makes the code wrong. The SMS screen shows the invalid-code toast,
        // stays open, and nothing is registered.
        type(sms, R.id.otpCode, FirebaseAuth.getInstance().getLastSentCode() + "9");
        click(sms, R.id.changePasswordBtn);
        assertEquals(host.getString(R.string.invalid_verification_code), toast());
        assertFalse(sms.isFinishing());
        assertTrue(store.merchantRegistrations.isEmpty());
    }

    @Test
    public void merchantRegisterOffline() throws Exception {
        HostPage host = open(R.id.moreTab);
        offline();
        click(shown(host).requireView(), R.id.navMerchantRegister);
        awaitReply();
        closeOfflineAlert();
        host.onBackPressed();
        online();
        click(shown(host).requireView(), R.id.navMerchantRegister);
        awaitReply();
        View form = shown(host).requireView();
        for (Object[] step : MERCHANT) type(form, (int) step[1], (String) step[2]);
        pickSubCategory(form);
        for (int upload : new int[] {R.id.uploadEmirateId, R.id.uploadEmirateId, R.id.uploadCommercialLicense}) {
            click(form, upload);
            pick(host, "-id.png");
        }
        // the phone check without a connection: the alert, no SMS step
        offline();
        click(form, R.id.registerBtn);
        awaitReply();
        closeOfflineAlert();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // the right code, then the connection drops before the upload: the alert, nothing registered
        online();
        ActivateAccount sms = verify(host, form);
        type(sms, R.id.otpCode, FirebaseAuth.getInstance().getLastSentCode());
        click(sms, R.id.changePasswordBtn);
        // The connection drops after a correct code but before the result reaches the host. The
        // upload fails with the alert, and the registration form stays shown.
        offline();
        shadowOf(host).receiveResult(sms.getIntent(), shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        awaitReply();
        assertOfflineAlert();
        assertTrue(store.merchantRegistrations.isEmpty());
        assertTrue(shown(host) instanceof MerchantRegister);
    }

    /**
     * Each row is {message string id, field id, value}. Typing the value must get past the check
     * whose message the row names. Rows for the same field come in pairs: the first value passes
     * the empty check but fails the next check, e.g. the incomplete address and the weak password.
     */
    private static final Object[][] MERCHANT = {
            {R.string.enter_your_first_name, R.id.firstName, "Omar"},
            {R.string.enter_your_last_name, R.id.lastName, "Khan"},
            {R.string.enter_email_address, R.id.emailAddress, "omar@"},
            {R.string.enter_valid_email_address, R.id.emailAddress, "omar@example.com"},
            {R.string.enter_your_password, R.id.password, "weak"},
            {R.string.password_at_least_8_characters_including_a_lower_case_letteran_uppercase_lettera_number_and_one_special_character, R.id.password, "Strong@123"},
            {R.string.enter_valid_phone_number, R.id.phoneNumber, "501112222"},
            {R.string.enter_your_emirate_id_number, R.id.emirateId, "784-1990-1234567-1"},
            {R.string.enter_your_commercial_registration_number, R.id.commercialRegistrationNo, "CR-5521"}};

    /** Taps the button as the form stands, expects the step's message, then fills the step's field. */
    private static void fillInOrder(View form, int button, Object[][] steps) {
        // Each tap shows the step's message because every earlier field already passes and this
        // field is still empty or holds the previous row's insufficient value. A wrong check order
        // fails the toast assertion.
        for (Object[] step : steps) {
            click(form, button);
            assertEquals(form.getContext().getString((int) step[0]), toast());
            type(form, (int) step[1], (String) step[2]);
        }
    }

    /** Ticks the first sub category of the chosen main category in the multi-select dialog. */
    private void pickSubCategory(View form) {
        click(form, R.id.subCategoryText);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rows are found by position: child 1 of the dialog's view, then its child 0. This
        // depends on the layout of the dialog's custom view, and the name assertion guards that
        // the right row was found.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).getChildAt(0);
        CheckBox first = (CheckBox) rows.getChildAt(0);
        assertEquals(store.categories.get(0).children.get(0).name, first.getText().toString());
        first.setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String phoneCode(View form) {
        // The selected code includes its leading plus sign and is combined with the typed number
        // in the assertions.
        return ((CountryCodePicker) form.findViewById(R.id.phoneCodePicker)).getSelectedCountryCodeWithPlus();
    }

    /** Taps register with a complete form: the server checks email and phone, then the SMS screen opens. */
    private static ActivateAccount verify(HostPage host, View form) {
        // The register tap sends the email and phone checks, and awaitReply lets them finish
        // before the started intent is read. The intent must target ActivateAccount and carry the
        // full phone in the "phone" extra.
        click(form, R.id.registerBtn);
        awaitReply();
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ActivateAccount.class.getName(), asked.getComponent().getClassName());
        assertEquals(phoneCode(form) + "501112222", asked.getStringExtra("phone"));
        // The activity is built from the app's own intent, and awaitReply lets its start-up work
        // finish, so the typed code can be checked.
        ActivateAccount sms = Robolectric.buildActivity(ActivateAccount.class, asked).setup().get();
        awaitReply();
        return sms;
    }

    private byte[] upload(String url) {
        // Upload urls are looked up by their last path segment, e.g. ".../files/abc" gives the key
        // "abc". A url without '/' is used whole, because lastIndexOf returns -1.
        return store.uploads.get(url.substring(url.lastIndexOf('/') + 1)).bytes;
    }
}
