/*
 * Robolectric tests that drive HostPage, signed in against the stub ApiStore, through the cart,
 * checkout, saved addresses and order history, checking both what the screens show and what the
 * store recorded. Helpers seed the store through its own calls (addToCart, placeOrder,
 * setOrderStatus) and then open the screen under test: host signs in and launches HostPage, cart
 * and addresses move there by tab, and details opens an order from the Orders pager. Each step
 * that sends a request is followed by awaitReply before its outcome is asserted. Offline cases
 * count and dismiss the connection alerts with offlineAlerts. Turned-phone cases hold the reply on
 * server.hold, rotate, then release it so the recreated screen gets the data.
 */
package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.PickLocation;
import digital.upbeat.tootee_user.activity.SignIn;
import digital.upbeat.tootee_user.fragment.AddUpdateAddress;
import digital.upbeat.tootee_user.fragment.Addresses;
import digital.upbeat.tootee_user.fragment.Cart;
import digital.upbeat.tootee_user.fragment.CurrentOrders;
import digital.upbeat.tootee_user.fragment.Home;
import digital.upbeat.tootee_user.fragment.OrderDetails;
import digital.upbeat.tootee_user.fragment.OrderDone;
import digital.upbeat.tootee_user.fragment.Orders;
import digital.upbeat.tootee_user.fragment.PastOrders;
import digital.upbeat.tootee_user.fragment.PlaceOrder;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs of the cart, checkout, addresses and orders (issue 11), from HostPage signed in. */
public class OrderJobsTest extends AppTestBase {
    /**
     * Expected full-address text of the store's address with id 1, as the address list, PlaceOrder
     * and the order details all show it.
     */
    private static final String MARINA = "1204, 12, Marina Tower, Dubai Marina, Marina Walk, Marina Walk, Dubai Marina, Dubai";
    /**
     * The signed-in account, reassigned on every sign-in; every store call in these tests (carts,
     * orders) is made for it, so it must be set before order() or cart seeding runs.
     */
    private ApiStore.User user;

    /** Signs in, fills the server cart with (product, quantity, values) triples and opens the cart tab. */
    private HostPage cart(String... items) {
        // host(null) signs in first, so user is valid for the addToCart calls below.
        HostPage host = host(null);
        // Steps by three, so items.length must be a multiple of 3 or items[i + 1] / items[i + 2]
        // runs past the end; Map.of also refuses null values.
        for (int i = 0; i < items.length; i += 3)
            store.addToCart(user, Map.of("product_id", items[i], "quantity", items[i + 1], "values", items[i + 2]));
        click(host, R.id.cartTab);
        // The cart tab loads from the server, so the reply must arrive before the shown fragment
        // is checked.
        awaitReply();
        assertTrue(shown(host) instanceof Cart);
        return host;
    }

    private HostPage host(String page) {
        // Marks the app as already run before launching.
        notFirstRun();
        user = signIn();
        // A null page starts HostPage with no intent extras; "Order" puts the page extra on the
        // intent, and the tests that pass it expect Orders to show.
        HostPage host = launch(HostPage.class, page == null ? null : new Intent().putExtra("page", page));
        // HostPage sends requests on launch; waiting here means callers start from a settled
        // screen.
        awaitReply();
        return host;
    }

    /** More → addresses. */
    private HostPage addresses() {
        HostPage host = host(null);
        click(host, R.id.moreTab);
        // The More tab needs its reply before its navigation row can be clicked.
        awaitReply();
        click(host, R.id.navAddressLayout);
        awaitReply();
        assertTrue(shown(host) instanceof Addresses);
        return host;
    }

    /** An order of two cakes to address 1, placed on the server as the app would. */
    private ApiStore.Order order(String status) {
        // No "values" key, unlike the cart() seeds; the cake is product 4, priced at 20.00 per the
        // cart tests, so this order is two cakes.
        store.addToCart(user, Map.of("product_id", "4", "quantity", "2"));
        // Places the order on the user's current cart, to address 1 with cash, so the details
        // screen later shows MARINA and the cash label.
        store.placeOrder(user, Map.of("cart_id", store.cartOf(user).id, "address_id", "1", "payment_method", "cash"));
        // Takes the last entry as the order just placed; checkoutPlacesOrder shows a first order
        // landing at index 0.
        ApiStore.Order o = store.orders.get(store.orders.size() - 1);
        // A fresh order's status is "1", shown as Pending in the details; the tests pass "2"
        // (Accepted) and "4" (Delivered, listed under past orders) to move it on.
        if (!status.equals("1")) store.setOrderStatus(o.id, status);
        return o;
    }

    /** HostPage with page "Order", then the order's row in the given tab: its details. */
    private HostPage details(ApiStore.Order o, int tab) {
        // host() signs in again and launches a new HostPage, so callers that already signed in get
        // user replaced here.
        HostPage host = host("Order");
        Orders orders = (Orders) shown(host);
        ((TabLayout) orders.requireView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // The tab must be selected before page() looks it up; tab 0 means the current-orders
        // recycler, any other value the past-orders one, and the first row is opened.
        click(row(page(orders, tab), tab == 0 ? R.id.currentOrderRecycler : R.id.pastOrderRecycler, 0), R.id.orderDetailsLayout);
        awaitReply();
        // Proves the details screen is for this order before the caller asserts anything else on
        // it.
        assertEquals("#" + o.order_number, text(view(host), R.id.orderNumber));
        return host;
    }

    /**
     * Looks among Orders' child fragments for the page of the wanted type; this only works once
     * the pager has created that page, which is why callers select the tab first.
     */
    private static View page(Orders orders, int tab) {
        for (Fragment f : orders.getChildFragmentManager().getFragments())
            if (tab == 0 ? f instanceof CurrentOrders : f instanceof PastOrders) return f.requireView();
        // Reached when the pager has not created that page's fragment yet.
        throw new AssertionError("no page " + tab);
    }

    private static View view(HostPage host) {
        // The view of whichever fragment HostPage currently shows; callers re-fetch it after
        // navigation because the fragment changes.
        return shown(host).requireView();
    }

    /** Rates in the popup the button opened: stars and a comment, then send. */
    private static Dialog rate(float stars, String comment) {
        // The popup is taken as the latest dialog, so rate() must be called right after the button
        // that opens it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) d.findViewById(R.id.comments)).setText(comment);
        // Sends the review; awaitReply lets any request and its toast or alert finish before the
        // caller checks them.
        d.findViewById(R.id.send).performClick();
        awaitReply();
        // Returned so a caller can check whether the popup stayed open, as orderRules does when
        // the comment is empty.
        return d;
    }

    /** The connection alert shows, once; OK closes it, so the next step's alert is its own. */
    private static void offlineAlert() {
        offlineAlerts(1);
    }

    /** n connection alerts show (one per failed request), the latest on top; OK closes them. */
    private static void offlineAlerts(int n) {
        // Fails first if no connection alert is showing at all, before the count is checked.
        assertOfflineAlert();
        List<AlertDialog> shown = new ArrayList<>();
        // Counts only alerts still showing whose message is the connection text, so server-message
        // alerts and dismissed ones are not counted.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && string(R.string.please_check_your_internet_connection_and_try_again)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) shown.add((AlertDialog) d);
        // An exact count: one failed request too many or too few fails here, e.g. going back to
        // Orders reloads both pages and expects 2.
        assertEquals(n, shown.size());
        // Clicking OK on each leaves no connection alert showing for the next step's count.
        for (AlertDialog d : shown) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissals queued on the main looper before the test continues.
        ShadowLooper.idleMainLooper();
    }

    // ---- cart ----

    @Test
    public void cartQuantityUpAndDown() {
        // Two cakes at 20.00 each give the 40.00 subtotal below.
        HostPage host = cart("4", "2", "[]");
        View v = view(host);
        assertEquals("40.00 AED", text(v, R.id.subTotalAmount));
        // The grand total is more than the subtotal: 47.25 for 40.00 here.
        assertEquals("47.25 AED", text(v, R.id.grandTotalAmount));
        click(row(v, R.id.cartRecycler, 0), R.id.productQtyIncrement);
        awaitReply();
        // The plus reaches the server: quantity 2 becomes 3 in the store as well as on the row.
        assertEquals(3, store.cartOf(user).items.get(0).quantity);
        assertEquals("3", text(row(v, R.id.cartRecycler, 0), R.id.productQuantityLabel));
        assertEquals("60.00 AED", text(v, R.id.subTotalAmount));
        // One more cake adds 20.00 to the subtotal (40.00 to 60.00) but 21.00 to the grand total
        // (47.25 to 68.25), so the grand total is not the subtotal plus a fixed amount.
        assertEquals("68.25 AED", text(v, R.id.grandTotalAmount));
        click(row(v, R.id.cartRecycler, 0), R.id.productQtyDecrement);
        awaitReply();
        assertEquals(2, store.cartOf(user).items.get(0).quantity);
        assertEquals("40.00 AED", text(v, R.id.subTotalAmount));
    }

    @Test
    public void cartRemoveItem() {
        // Cake (product 4, two) then pizza (product 1, one, value "3"); rows keep this order, so
        // row 1 is the pizza.
        HostPage host = cart("4", "2", "[]", "1", "1", "[\"3\"]");
        assertEquals("2", text(host, R.id.hostCartCount));
        click(row(view(host), R.id.cartRecycler, 1), R.id.removeCart);
        // Removing asks first, and the prompt ends with the product's name.
        assertTrue(alertMessage().endsWith("Margherita Pizza"));
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertEquals(1, store.cartOf(user).items.size());
        // Only the cake remains, showing the removed line was the pizza.
        assertEquals("4", store.cartOf(user).items.get(0).product_id);
        assertEquals(1, rows(view(host), R.id.cartRecycler));
        // The badge on HostPage drops to the new line count.
        assertEquals("1", text(host, R.id.hostCartCount));
    }

    @Test
    public void cartEmpty() {
        HostPage host = cart("4", "2", "[]");
        click(view(host), R.id.clearCart);
        // Emptying asks first with its own prompt.
        assertEquals(string(R.string.are_you_sure_cart_clear), alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertTrue(store.cartOf(user).items.isEmpty());
        // An empty cart swaps the list layout for the empty layout and resets the badge to 0.
        assertEquals(View.VISIBLE, view(host).findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, view(host).findViewById(R.id.cartLayout).getVisibility());
        assertEquals("0", text(host, R.id.hostCartCount));
    }

    @Test
    public void cartRules() {
        // the badge counts lines, not units
        HostPage host = cart("1", "5", "[\"3\"]", "4", "1", "[]");
        View v = view(host);
        assertEquals("2", text(host, R.id.hostCartCount));
        // more than the stock: the server's message as an alert, the cart unchanged
        click(row(v, R.id.cartRecycler, 0), R.id.productQtyIncrement);
        awaitReply();
        assertEquals("Sorry, only 5 of Margherita Pizza (Large) left in stock.", alertMessage());
        // After the refusal the server quantity is still 5.
        assertEquals(5, store.cartOf(user).items.get(0).quantity);
        // cancel keeps the item
        click(row(v, R.id.cartRecycler, 0), R.id.removeCart);
        // The negative answer closes the prompt without a request, so no awaitReply is needed
        // before checking both lines remain.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, store.cartOf(user).items.size());
        // Confirming this time removes row 0, the pizza, leaving one cake.
        click(row(v, R.id.cartRecycler, 0), R.id.removeCart);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        // one cake (20.00) is below the shop's minimum of 30: checkout stays on the cart
        assertEquals("20.00 AED", text(v, R.id.subTotalAmount));
        // No awaitReply: the minimum check happens without leaving the cart.
        click(v, R.id.checkOutLayout);
        assertTrue(shown(host) instanceof Cart);
        // minus stops at one
        click(row(v, R.id.cartRecycler, 0), R.id.productQtyDecrement);
        // Decrement at quantity 1 is not applied, leaving 1 on the server.
        awaitReply();
        assertEquals(1, store.cartOf(user).items.get(0).quantity);
    }

    @Test
    public void cartOfflineOrTurned() throws Exception {
        // the phone turns while the cart loads: the screen made anew shows it
        HostPage host = host(null);
        // Seeded after sign-in but before the tab click, so the cart load below is the request
        // being held.
        store.addToCart(user, Map.of("product_id", "4", "quantity", "2", "values", "[]"));
        // The stub server holds its reply on this latch until it is counted down, keeping the cart
        // load pending across the rotation.
        server.hold = new CountDownLatch(1);
        click(host, R.id.cartTab);
        // rotate returns the recreated activity; the old host must not be used after this.
        host = rotate(host);
        // Releases the held reply only once the new screen exists, so the data reaches the
        // recreated cart.
        server.hold.countDown();
        awaitReply();
        View v = view(host);
        assertEquals("40.00 AED", text(v, R.id.subTotalAmount));
        // without a connection, plus, remove and empty each show the alert and leave the cart as it was
        offline();
        click(row(v, R.id.cartRecycler, 0), R.id.productQtyIncrement);
        awaitReply();
        offlineAlert();
        // The quantity label still reads 2 after the failed increment.
        assertEquals("2", text(row(v, R.id.cartRecycler, 0), R.id.productQuantityLabel));
        click(row(v, R.id.cartRecycler, 0), R.id.removeCart);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        offlineAlert();
        click(v, R.id.clearCart);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        offlineAlert();
        // After all three failures the list and server still hold the single line with quantity 2.
        assertEquals(1, rows(v, R.id.cartRecycler));
        assertEquals(2, store.cartOf(user).items.get(0).quantity);
    }

    // ---- checkout ----

    @Test
    public void checkoutPlacesOrder() {
        HostPage host = cart("4", "2", "[]");
        // The note typed on the cart is carried through to the order's message field.
        type(view(host), R.id.addNote, "Ring twice");
        click(view(host), R.id.checkOutLayout);
        awaitReply();
        // Checkout first shows the address list to choose a delivery address.
        assertTrue(shown(host) instanceof Addresses);
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.addressLayout);
        awaitReply();
        assertTrue(shown(host) instanceof PlaceOrder);
        View v = view(host);
        assertEquals(MARINA, text(v, R.id.fullAddress));
        // The expected total is what the store computes for this cart with address 1, so the test
        // does not hard-code the delivery charge.
        String total = store.cart(user, "1").getAsJsonObject("data").get("cart_total").getAsString();
        assertEquals(total + " AED", text(v, R.id.grandTotalAmount));
        // Cash is chosen explicitly; the refused-checkout test relies on card being preselected
        // otherwise.
        click(v, R.id.cashOnDeliveryRadio);
        click(v, R.id.payOrderAmount);
        awaitReply();
        assertTrue(shown(host) instanceof OrderDone);
        // The first order placed against the store is numbered TT10001.
        assertEquals("Your order #TT10001 has been placed.", toast());
        // Placing the order clears the cart, so the badge reads 0 and the store's cart is empty
        // below.
        assertEquals("0", text(host, R.id.hostCartCount));
        ApiStore.Order o = store.orders.get(0);
        assertEquals("cash", o.payment_method);
        assertEquals("Ring twice", o.message);
        // The order stores the chosen address object, here id 1 from the first row.
        assertEquals("1", o.address.id);
        assertEquals(total, o.total);
        assertTrue(store.cartOf(user).items.isEmpty());
        // "My orders" opens HostPage on Orders, which lists the new order
        click(view(host), R.id.orderBtn);
        // The button starts HostPage anew and finishes this one instead of navigating inside it.
        Intent next = nextStarted(host);
        assertEquals(HostPage.class.getName(), next.getComponent().getClassName());
        assertTrue(host.isFinishing());
        // Launching the captured intent stands in for the system starting it, so its extras decide
        // the first page.
        HostPage again = launch(HostPage.class, next);
        awaitReply();
        Orders orders = (Orders) shown(again);
        // Row 0 of current orders is the one just placed.
        assertEquals("#TT10001", text(row(page(orders, 0), R.id.currentOrderRecycler, 0), R.id.orderNumber));
    }

    @Test
    public void checkoutRefusedShowsServerMessage() {
        // Burger Barn takes no card, and card is the preselected payment
        HostPage host = cart("5", "1", "[]");
        click(view(host), R.id.checkOutLayout);
        awaitReply();
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.addressLayout);
        awaitReply();
        // No payment radio is clicked, so the preselected card is sent.
        click(view(host), R.id.payOrderAmount);
        awaitReply();
        // The server's refusal text is shown as an alert and the screen stays on PlaceOrder.
        assertEquals("Burger Barn does not accept card payment.", alertMessage());
        assertTrue(shown(host) instanceof PlaceOrder);
        assertTrue(store.orders.isEmpty());
        // A refused order leaves the cart untouched.
        assertEquals(1, store.cartOf(user).items.size());
    }

    @Test
    public void checkoutOfflineOrTurned() throws Exception {
        HostPage host = cart("4", "2", "[]");
        click(view(host), R.id.checkOutLayout);
        // The Addresses list has loaded before the hold is set, so only PlaceOrder's cart load
        // waits.
        awaitReply();
        // the phone turns while the checkout loads the cart: the screen made anew shows it
        server.hold = new CountDownLatch(1);
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.addressLayout);
        // The rotation recreates HostPage while PlaceOrder's request is held.
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        // The recreated PlaceOrder shows the address chosen before rotating.
        assertEquals(MARINA, text(view(host), R.id.fullAddress));
        // paying without a connection: the alert, no order
        offline();
        click(view(host), R.id.payOrderAmount);
        awaitReply();
        offlineAlert();
        assertTrue(store.orders.isEmpty());
        // turned again without a connection: the cart cannot load, the alert shows
        host = rotate(host);
        awaitReply();
        offlineAlert();
        // A failed load keeps PlaceOrder shown rather than going back.
        assertTrue(shown(host) instanceof PlaceOrder);
    }

    // ---- addresses ----

    @Test
    public void addAddressPickedOnMap() {
        HostPage host = addresses();
        assertEquals(1, rows(view(host), R.id.myAddressRecycler));
        View first = row(view(host), R.id.myAddressRecycler, 0);
        // Address 1 is labelled with the house string in the list.
        assertEquals(string(R.string.house), text(first, R.id.addressName));
        assertEquals(MARINA, text(first, R.id.fullAddress));
        click(view(host), R.id.addNewAddressBtn);
        assertTrue(shown(host) instanceof AddUpdateAddress);
        View a = view(host);
        // Submitting before a map pick is refused with a toast, with no request.
        click(a, R.id.submitAddress);
        assertEquals(string(R.string.pick_select_location_from_google_map), toast());

        // the map pick: PickLocation runs and its result comes back
        click(a, R.id.pickCurrentLocationLayout);
        // The pick is started for a result, so its intent is read from the result queue and later
        // matched in receiveResult.
        Intent pickIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PickLocation.class.getName(), pickIntent.getComponent().getClassName());
        // The address the pick's geocoder lookup should produce; the asserts after the result show
        // its line, admin area and thoroughfare filling fullAddress, area and streetName.
        android.location.Address found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "Trade Centre, Dubai");
        found.setAdminArea("Dubai");
        found.setThoroughfare("Sheikh Zayed Road");
        // Set before PickLocation launches, so the lookup made after the camera move returns this
        // list.
        GeocoderAnswer.answer = List.of(found);
        PickLocation pick = launch(PickLocation.class, pickIntent);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        // These coordinates are the ones saved on the new address, 25.2285 and 55.2867 in the
        // store.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.2285, 55.2867), 15f));
        ShadowLooper.idleMainLooper();
        click(pick, R.id.pick_confirm_location);
        assertTrue(pick.isFinishing());
        // Hands PickLocation's result code and intent back to HostPage as the reply to the same
        // request intent.
        shadowOf(host).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Trade Centre, Dubai", text(a, R.id.fullAddress));
        assertEquals("Dubai", text(a, R.id.area));
        assertEquals("Sheikh Zayed Road", text(a, R.id.streetName));

        // the form's checks, in order
        int[] fields = {R.id.fullAddress, R.id.area, R.id.streetName, R.id.buildingNameNumber, R.id.floorNumber,
                R.id.apartmentNumber, R.id.phoneNumber};
        // Index i of messages is the toast expected while field i is still the first invalid one,
        // so these arrays must follow the form's check order.
        int[] messages = {R.string.please_enter_full_address, R.string.please_enter_area, R.string.please_enter_street_name,
                R.string.please_enter_building_name_or_number, R.string.please_enter_floor_number,
                R.string.please_enter_apartment_number, R.string.please_enter_valid_phone_number};
        String[] values = {"Trade Centre, Dubai", "Dubai", "Sheikh Zayed Road", "Tower 2", "3", "301", "501112233"};
        // The three fields filled by the pick are blanked to a single space; the first toast being
        // the full-address one shows that whitespace-only input fails the check.
        for (int i = 0; i < 3; i++) type(a, fields[i], " ");
        // Each submit fails on field i, then field i is filled, so the next submit fails on field
        // i+1; after the loop all seven are valid.
        for (int i = 0; i < fields.length; i++) {
            click(a, R.id.submitAddress);
            assertEquals(string(messages[i]), toast());
            type(a, fields[i], values[i]);
        }
        ((Spinner) a.findViewById(R.id.addressTypeSpinner)).setSelection(2);
        click(a, R.id.submitAddress);
        // Waits for the add request; the toast and return to Addresses follow its reply.
        awaitReply();
        assertEquals("Address added.", toast());
        assertTrue(shown(host) instanceof Addresses);
        // A second wait: the address list reloads after coming back.
        awaitReply();
        assertEquals(2, rows(view(host), R.id.myAddressRecycler));
        assertEquals(string(R.string.office), text(row(view(host), R.id.myAddressRecycler, 1), R.id.addressName));
        // The new address is appended after address 1 in the store.
        ApiStore.Address added = store.addresses.get(1);
        assertEquals(user.id, added.user_id);
        assertEquals("25.2285", added.latitude);
        assertEquals("55.2867", added.longitude);
        assertEquals("2", added.address_type);
        assertEquals("Tower 2", added.building_name);
        assertEquals("501112233", added.mobile_number);
    }

    @Test
    public void editAddress() {
        HostPage host = addresses();
        // Editing loads the address from the server before the form fills.
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.editAddress);
        awaitReply();
        View a = view(host);
        assertEquals(string(R.string.update_address), text(a, R.id.actionBarTitle));
        assertEquals("Marina Tower", text(a, R.id.buildingNameNumber));
        assertEquals("Next to the metro", text(a, R.id.specialMarks));
        type(a, R.id.buildingNameNumber, "Sea Tower");
        ((Spinner) a.findViewById(R.id.addressTypeSpinner)).setSelection(1);
        click(a, R.id.submitAddress);
        awaitReply();
        assertEquals("Address updated.", toast());
        // Unlike adding, a successful update stays on the form.
        assertTrue(shown(host) instanceof AddUpdateAddress);
        ApiStore.Address saved = store.addresses.get(0);
        assertEquals("1", saved.id);
        assertEquals("Sea Tower", saved.building_name);
        assertEquals("1", saved.address_type);
        // The latitude is kept from the existing address because no map pick was made.
        assertEquals("25.0805", saved.latitude);
    }

    @Test
    public void deleteAddress() {
        HostPage host = addresses();
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.deleteAddress);
        // The prompt is the confirmation string, two spaces, then the address's name "Home".
        assertEquals(string(R.string.are_you_sure_delete_address) + "  Home", alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        assertEquals("Address deleted.", toast());
        // The only address is gone, so the empty layout replaces the list.
        assertTrue(store.addresses.isEmpty());
        assertEquals(View.VISIBLE, view(host).findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, view(host).findViewById(R.id.myAddressRecycler).getVisibility());
    }

    @Test
    public void guestAskedToSignInForAddressesAndOrders() {
        // No signIn here: the app runs as a guest.
        notFirstRun();
        HostPage host = launch(HostPage.class, null);
        awaitReply();
        click(host, R.id.moreTab);
        awaitReply();
        // Both entries are checked on the same host; the alert is answered each time so the next
        // click is not blocked by it.
        for (int id : new int[] {R.id.navAddressLayout, R.id.navOrders}) {
            click(host, id);
            assertEquals(string(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action), alertMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
            // Confirming the alert sends the guest to SignIn.
            assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
        }
    }

    @Test
    public void addressesOffline() throws Exception {
        HostPage host = addresses();
        // deleting without a connection: the alert, the address kept
        offline();
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.deleteAddress);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitReply();
        offlineAlert();
        // The list still shows the address after the failed delete.
        assertEquals(1, rows(view(host), R.id.myAddressRecycler));
        // the address opened for editing cannot load
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.editAddress);
        awaitReply();
        // The form's load fails with the alert; the test then uses navBack to return.
        offlineAlert();
        // online it loads; the connection lost before saving: the alert, the server's address unchanged
        online();
        // Back to the list online so the next edit loads the address fully.
        click(view(host), R.id.navBack);
        awaitReply();
        click(row(view(host), R.id.myAddressRecycler, 0), R.id.editAddress);
        awaitReply();
        // Going offline after the load means only the save request fails.
        offline();
        type(view(host), R.id.buildingNameNumber, "Sea Tower");
        click(view(host), R.id.submitAddress);
        awaitReply();
        offlineAlert();
        // The store still has the old building name because the update never arrived.
        assertEquals("Marina Tower", store.addresses.get(0).building_name);
        // back to the list, which cannot load
        click(view(host), R.id.navBack);
        awaitReply();
        // Coming back reloads the list, which fails offline but still shows Addresses.
        offlineAlert();
        assertTrue(shown(host) instanceof Addresses);
    }

    // ---- orders ----

    @Test
    public void ordersByStatusInTabs() {
        notFirstRun();
        // order() needs user, so signing in comes before seeding.
        user = signIn();
        // Status "2" stays in the current tab, "4" moves to the past tab.
        ApiStore.Order current = order("2"), past = order("4");
        // host() signs in again; the orders seeded above are fetched by the Orders page it opens.
        HostPage host = host("Order");
        Orders orders = (Orders) shown(host);
        assertEquals(1, rows(page(orders, 0), R.id.currentOrderRecycler));
        View r = row(page(orders, 0), R.id.currentOrderRecycler, 0);
        assertEquals("#" + current.order_number, text(r, R.id.orderNumber));
        assertEquals("Accepted", text(r, R.id.orderStatus));
        ((TabLayout) orders.requireView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Runs the tab change so the past page exists and shows its list.
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(page(orders, 1), R.id.pastOrderRecycler));
        r = row(page(orders, 1), R.id.pastOrderRecycler, 0);
        assertEquals("#" + past.order_number, text(r, R.id.orderNumber));
        assertEquals("Delivered", text(r, R.id.orderStatus));
        // Past rows show the total with the currency suffix.
        assertEquals(past.total + " AED", text(r, R.id.totalAmount));
        // Orders opened above Home: back returns to Home
        click(orders.requireView(), R.id.navBack);
        // Back from Orders returns to Home because Orders was opened on top of it.
        assertTrue(shown(host) instanceof Home);
        awaitReply();
    }

    @Test
    public void orderDetailsWithDirections() {
        notFirstRun();
        user = signIn();
        // Status "1" leaves the order Pending, the only state where these checks expect the cancel
        // button.
        ApiStore.Order o = order("1");
        HostPage host = details(o, 0);
        View v = view(host);
        assertEquals(string(R.string.cash), text(v, R.id.paymentMethod));
        assertEquals("Pending", text(v, R.id.orderStatus));
        assertEquals(MARINA, text(v, R.id.deliveryAddress));
        assertEquals(o.total + " AED", text(v, R.id.grandTotalAmount));
        // A pending order can be cancelled but neither the store nor its products can be rated
        // yet.
        assertEquals(View.VISIBLE, v.findViewById(R.id.cancelOrderBtn).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rateSellerBtn).getVisibility());
        assertEquals(View.GONE, row(v, R.id.orderProductRecycler, 0).findViewById(R.id.rateProductBtn).getVisibility());
        click(v, R.id.deliveryAddress);
        // Tapping the delivery address starts a view intent for a map app.
        Intent directions = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The geo URI puts address 1's coordinates both as the position and as the query.
        assertEquals("geo:25.0805,55.1403?q=25.0805,55.1403", directions.getDataString());
    }

    @Test
    public void cancelOrder() {
        notFirstRun();
        user = signIn();
        ApiStore.Order o = order("1");
        HostPage host = details(o, 0);
        click(view(host), R.id.cancelOrderBtn);
        awaitReply();
        // The toast names the cancelled order.
        assertEquals("Your order #" + o.order_number + " has been cancelled.", toast());
        // Cancelling sets the store's order to status "5"; o is read directly, so the store
        // updated this same object.
        assertEquals("5", o.status);
        assertTrue(shown(host) instanceof Orders);
        awaitReply();
        // The cancelled order leaves the current list, which reloads after returning to Orders.
        assertEquals(0, rows(page((Orders) shown(host), 0), R.id.currentOrderRecycler));
    }

    @Test
    public void rateStoreAndProductOnceDelivered() {
        notFirstRun();
        user = signIn();
        ApiStore.Order o = order("4");
        // A delivered order is in the past tab, index 1.
        HostPage host = details(o, 1);
        View v = view(host);
        // Delivered orders cannot be cancelled.
        assertEquals(View.GONE, v.findViewById(R.id.cancelOrderBtn).getVisibility());
        click(v, R.id.rateSellerBtn);
        // The popup names the store being rated.
        assertEquals("Pizza Palace", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rateName)).getText().toString());
        rate(4, "Hot and fast");
        assertEquals("Thank you for your review.", toast());
        ApiStore.Review r = store.reviews.get(store.reviews.size() - 1);
        // A store review carries store_id "1" and an empty product_id.
        assertEquals(List.of("1", "", o.id, "4", "Hot and fast"), List.of(r.store_id, r.product_id, r.order_id, r.rate, r.review));
        // Each product row has its own rate button once delivered.
        click(row(v, R.id.orderProductRecycler, 0), R.id.rateProductBtn);
        rate(5, "Rich");
        r = store.reviews.get(store.reviews.size() - 1);
        // A product review is the reverse: empty store_id and product_id "4".
        assertEquals(List.of("", "4", o.id, "5", "Rich"), List.of(r.store_id, r.product_id, r.order_id, r.rate, r.review));
    }

    @Test
    public void orderRules() {
        notFirstRun();
        user = signIn();
        ApiStore.Order delivered = order("4");
        HostPage host = details(delivered, 1);
        View v = view(host);
        // The review count before, so the checks below do not depend on earlier reviews.
        int before = store.reviews.size();
        // a rating needs a comment: the popup stays and nothing is sent
        click(v, R.id.rateSellerBtn);
        Dialog d = rate(3, "");
        // An empty comment is refused on the phone with a toast, before any request.
        assertEquals(string(R.string.please_feel_free_to_leave_your_comments), toast());
        assertTrue(d.isShowing());
        // Closes the popup left open by the refused rating.
        d.findViewById(R.id.mayBeLater).performClick();
        assertEquals(before, store.reviews.size());
        // a store is rated once per order: the second time the server's message shows
        click(v, R.id.rateSellerBtn);
        rate(4, "Good");
        click(v, R.id.rateSellerBtn);
        // The same store for the same order again: the server refuses it.
        rate(2, "Again");
        assertEquals("You have already rated this store for this order.", alertMessage());
        // Exactly one review was stored, from the "Good" rating.
        assertEquals(before + 1, store.reviews.size());

        // the shop accepts while the details show: cancelling is refused with the server's message
        ApiStore.Order pending = order("1");
        // details() launches a new HostPage and signs in again; the delivered order's screen is no
        // longer used.
        host = details(pending, 0);
        // The status changes on the server after the details loaded, so the screen still offers
        // cancel.
        store.setOrderStatus(pending.id, "2");
        click(view(host), R.id.cancelOrderBtn);
        awaitReply();
        assertEquals("This order can no longer be cancelled.", alertMessage());
        // The refused cancel leaves status "2", and the details stay shown.
        assertEquals("2", pending.status);
        assertTrue(shown(host) instanceof OrderDetails);
    }

    @Test
    public void ordersOfflineOrTurned() throws Exception {
        notFirstRun();
        user = signIn();
        // One order for each tab, seeded before the hold so they are listed once it is released.
        ApiStore.Order pending = order("1"), delivered = order("4");
        // the phone turns while the orders load: the screen made anew lists them
        server.hold = new CountDownLatch(1);
        HostPage host = launch(HostPage.class, new Intent().putExtra("page", "Order"));
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        Orders orders = (Orders) shown(host);
        // The recreated screen's past page lists the delivered order.
        assertEquals(1, rows(page(orders, 1), R.id.pastOrderRecycler));
        // an order opened without a connection: the alert, and its address tap waits for the details
        offline();
        // The details screen opens but its load fails offline.
        click(row(page(orders, 0), R.id.currentOrderRecycler, 0), R.id.orderDetailsLayout);
        awaitReply();
        offlineAlert();
        click(view(host), R.id.deliveryAddress);
        // Without loaded details the address tap starts nothing.
        assertNull(nextStarted(host));
        // back to the lists: both pages fail with the alert
        click(view(host), R.id.navBack);
        awaitReply();
        // Back to Orders reloads both pages, each failing with its own alert, so two are expected.
        offlineAlerts(2);
        // cancelling and rating without a connection: the alert, nothing changed on the server
        online();
        // Online again to load the details; the connection is dropped only for the cancel.
        host = details(pending, 0);
        offline();
        click(view(host), R.id.cancelOrderBtn);
        awaitReply();
        offlineAlert();
        // The failed cancel leaves the order pending.
        assertEquals("1", pending.status);
        online();
        host = details(delivered, 1);
        int reviews = store.reviews.size();
        offline();
        click(view(host), R.id.rateSellerBtn);
        // rate() waits for the reply, so the alert is already showing when checked.
        rate(4, "Good");
        offlineAlert();
        // The review count is unchanged after the failed send.
        assertEquals(reviews, store.reviews.size());
    }
}
