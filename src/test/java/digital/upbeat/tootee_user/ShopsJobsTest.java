/*
 * Robolectric tests for browsing from Home: categories and their shops, the view-all lists, a
 * shop's products, filter and favourite, and the shop info page, each checked against a seeded
 * stub ApiStore. openHome() launches HostPage past the first run and checks that it shows Home;
 * screen() and awaitTexts() poll until the expected fragment or texts appear, because replies and
 * fragment changes land after the triggering click. back() presses back and runs the main looper
 * so the next lookup sees the popped screen. filter() drives the filter panel step by step, and
 * offlineAlert() expects each offline action to end in the connection alert.
 */
package digital.upbeat.tootee_user;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.SupportMapFragment;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.SignIn;
import digital.upbeat.tootee_user.fragment.AllShops;
import digital.upbeat.tootee_user.fragment.Home;
import digital.upbeat.tootee_user.fragment.Notifications;
import digital.upbeat.tootee_user.fragment.Pages;
import digital.upbeat.tootee_user.fragment.RatingReviews;
import digital.upbeat.tootee_user.fragment.ShopDetails;
import digital.upbeat.tootee_user.fragment.ShopInfo;
import digital.upbeat.tootee_user.fragment.Shops;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Browsing: Home, a category's shops, all recommended / best-selling shops, a shop's details and its info. */
public class ShopsJobsTest extends AppTestBase {

    /**
     * Set by openHome() and replaced by rotate(), since rotation creates a new activity.
     */
    private HostPage host;

    /**
     * Launches with no intent after notFirstRun(), waits for the first reply, and asserts the
     * starting fragment is Home before returning its root view.
     */
    private View openHome() {
        notFirstRun();
        host = launch(HostPage.class, null);
        awaitReply();
        assertTrue(shown(host) instanceof Home);
        return shown(host).requireView();
    }

    /**
     * Polls until the shown fragment is of the given type, so it works whether the change lands at
     * once or after a reply; the simple name labels a timeout.
     */
    private View screen(Class<?> type) {
        await(type.getSimpleName(), () -> type.isInstance(shown(host)));
        return shown(host).requireView();
    }

    /**
     * Waits until the texts under root with this id equal the expected list exactly and in order;
     * the list doubles as the timeout message.
     */
    private static void awaitTexts(View root, int id, String... expected) {
        await("" + asList(expected), () -> texts(root, id).equals(asList(expected)));
    }

    /**
     * Reads the adapter's item count, which includes rows not laid out yet, unlike texts(), which
     * sees only the rows on screen.
     */
    private static int count(View root, int recyclerId) {
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /**
     * Running the main looper lets the pending back-stack change finish before the next fragment
     * lookup.
     */
    private void back() {
        host.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the shop in the recommended row, then waits for ShopDetails and for its product list to
     * be filled, so callers can read products at once.
     */
    private View openShop(View home, String name) {
        tap(home.findViewById(R.id.recommendedStoreRecycler), name);
        View v = screen(ShopDetails.class);
        awaitReply();
        await("products", () -> !texts(v, R.id.productName).isEmpty());
        return v;
    }

    @Test
    public void homeShowsCategoriesShopsLocationAndBadge() {
        ApiStore.User u = signIn();
        // what this device shared on an earlier run (ShareLocation's request), and two notifications
        Map<String, String> at = new HashMap<>();
        at.put("latitude", "25.08");
        at.put("longitude", "55.14");
        at.put("address", "Marina Walk, Dubai");
        at.put("device_id", "device-1");
        // Stores a location for this user on the server, and Home later shows its address field.
        store.currentLocation(u, at);
        store.notify(u.id, "Order accepted", "Your order is being prepared.", "order", "1");
        store.notify(u.id, "New offer", "20% off pizzas.", "offer", "1");
        View home = openHome();
        assertEquals(asList("Food", "Groceries", "Fashion"), texts(home, R.id.homeCategoryName));
        // the rows show the first shops (the rest scroll in); recommended in seed order, best-selling by sales
        assertEquals(asList("Pizza Palace", "Burger Barn"), texts(home.findViewById(R.id.recommendedStoreRecycler), R.id.shopName));
        assertEquals(3, count(home, R.id.recommendedStoreRecycler));
        assertEquals(asList("Burger Barn", "Pizza Palace"), texts(home.findViewById(R.id.bestSellingRecycler), R.id.shopName));
        assertEquals(4, count(home, R.id.bestSellingRecycler));
        assertEquals("Marina Walk, Dubai", text(home, R.id.currentLocation));
        // The badge counts the two notifications seeded above.
        assertEquals("2", text(home, R.id.notificationCount));

        // cleared on the Notifications screen: back on Home, the cached page shows the new count
        click(home, R.id.notificationLayout);
        View list = screen(Notifications.class);
        awaitReply();
        click(list, R.id.clearAllNotification);
        // The clear-all action asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitReply();
        assertTrue(store.notifications.isEmpty());
        back();
        home = screen(Home.class);
        // Home is read again after back(), and its badge must show the emptied count.
        assertEquals("0", text(home, R.id.notificationCount));
        assertEquals(asList("Food", "Groceries", "Fashion"), texts(home, R.id.homeCategoryName));
    }

    @Test
    public void categoryShowsSubCategoryShopsGridAndSlider() {
        tap(openHome(), "Food");
        View v = screen(Shops.class);
        // The shop list is awaited first; awaitReply then lets any remaining reply settle before
        // the other assertions.
        awaitTexts(v, R.id.shopName, "Pizza Palace");
        awaitReply();
        assertEquals("Food", text(v, R.id.categoryName));
        assertEquals(asList("Pizza", "Burgers", "Desserts"), texts(v, R.id.parentSubCategoryName));
        ViewPager slider = v.findViewById(R.id.shopSlider);
        assertEquals(2, slider.getAdapter().getCount());
        // The slider's adapter holds two pages, and both are attached as child views.
        assertEquals(2, slider.getChildCount());

        tap(v, "Burgers");
        awaitTexts(v, R.id.shopName, "Burger Barn");
        click(v, R.id.gridListIcon);
        // The grid icon swaps which recycler is visible; a second tap swaps back to the list.
        assertEquals(View.GONE, v.findViewById(R.id.shopsRecycler).getVisibility());
        assertEquals(asList("Burger Barn"), texts(v.findViewById(R.id.shopsGridRecycler), R.id.shopName));
        click(v, R.id.gridListIcon);
        assertEquals(View.GONE, v.findViewById(R.id.shopsGridRecycler).getVisibility());
        tap(v.findViewById(R.id.shopsRecycler), "Burger Barn");
        awaitTexts(screen(ShopDetails.class), R.id.shopName, "Burger Barn");
    }

    @Test
    public void viewAllListsRecommendedAndBestSellingShops() {
        click(openHome(), R.id.viewAllRecommended);
        View v = screen(AllShops.class);
        awaitReply();
        assertEquals("Recommended for You", text(v, R.id.actionBarTitle));
        // The view-all list holds every recommended shop, in seed order.
        assertEquals(asList("Pizza Palace", "Burger Barn", "Style Street"), texts(v, R.id.shopName));
        back();
        click(screen(Home.class), R.id.viewAllBestSelling);
        View best = screen(AllShops.class);
        awaitReply();
        assertEquals("Best Selling", text(best, R.id.actionBarTitle));
        // Best-selling order puts the top-selling shop first, the same order as on Home.
        assertEquals(asList("Burger Barn", "Pizza Palace", "Green Basket", "Style Street"), texts(best, R.id.shopName));
        tap(best, "Green Basket");
        awaitTexts(screen(ShopDetails.class), R.id.shopName, "Green Basket");
    }

    /** Opens the filter panel, picks the spinner rows and the sort, and applies it. */
    private static void filter(View v, int main, int sub, int sort) {
        // The panel opens first. Each spinner selection is followed by a looper run so its
        // listener fires before the next choice. Index 0 is the prompt row, which the later checks
        // reject; a sort of 0 leaves the radio buttons as they are.
        click(v, R.id.filterIcon);
        ((Spinner) v.findViewById(R.id.mainCategorySpinner)).setSelection(main);
        ShadowLooper.idleMainLooper();
        ((Spinner) v.findViewById(R.id.subCategorySpinner)).setSelection(sub);
        ShadowLooper.idleMainLooper();
        if (sort != 0) ((RadioButton) v.findViewById(sort)).setChecked(true);
        click(v, R.id.applyFilter);
    }

    @Test
    public void shopDetailsListsCategoriesSortsAndFavourites() {
        ApiStore.User u = signIn();
        View v = openShop(openHome(), "Pizza Palace");
        assertEquals("Pizza Palace", text(v, R.id.shopName));
        assertEquals(asList("Pizzas", "Sweets"), texts(v.findViewById(R.id.productsMainCategoryRecycler), R.id.categoryName));
        assertEquals(asList("Classic", "Specials"), texts(v, R.id.subCategoryName));
        // The first main category's products are shown when the shop opens.
        assertEquals(asList("Margherita Pizza", "Pepperoni Pizza", "BBQ Chicken Pizza"), texts(v, R.id.productName));
        tap(v, "Sweets");
        awaitTexts(v, R.id.productName, "Chocolate Cake");
        assertEquals(asList("Cakes"), texts(v, R.id.subCategoryName));

        // Pizzas / Classic, rating low to high: the unrated pizza comes before the 4.5-star one
        filter(v, 1, 1, R.id.ratingLowToHigh);
        awaitTexts(v, R.id.productName, "Pepperoni Pizza", "Margherita Pizza");
        // Applying a valid filter closes the panel.
        assertEquals(View.GONE, v.findViewById(R.id.filterDesignLayout).getVisibility());

        click(v, R.id.favoriteIcon);
        awaitReply();
        assertEquals("Store added to your favourites.", toast());
        assertEquals(1, store.favourites.size());
        assertEquals(u.id, store.favourites.get(0).user_id);
        assertEquals("1", store.favourites.get(0).item_id);
        // The heart's drawable resource confirms the favourite state on screen as well as on the
        // server.
        assertEquals(R.drawable.ic_round_red_heart, shadowOf(((ImageView) v.findViewById(R.id.favoriteIcon)).getDrawable()).getCreatedFromResId());
        click(v, R.id.favoriteIcon);
        awaitReply();
        assertTrue(store.favourites.isEmpty());
        // A second tap removes the favourite and restores the outline heart.
        assertEquals(R.drawable.ic_round_heart, shadowOf(((ImageView) v.findViewById(R.id.favoriteIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shopInfoShowsHoursDirectionsPolicyAndReviews() {
        View details = openShop(openHome(), "Burger Barn");
        click(details, R.id.shopInfo);
        View v = screen(ShopInfo.class);
        awaitReply();
        assertEquals("Burger Barn", text(v, R.id.storeName));
        assertEquals(View.VISIBLE, v.findViewById(R.id.openingHoursLayout).getVisibility());
        assertEquals("12:00 to 22:00", text(v, R.id.monday));
        assertEquals("Holiday", text(v, R.id.sunday));
        List<String> marker = new ArrayList<>();
        ((SupportMapFragment) shown(host).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> marker.add(m.getMarkers().get(0).getTitle()));
        await("the map", () -> !marker.isEmpty());
        assertEquals("Burger Barn", marker.get(0));

        click(v, R.id.storeAddress);
        Intent directions = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The shop's coordinates are used both as the geo location and as the query.
        assertEquals("geo:25.0772,55.1390?q=25.0772,55.1390", directions.getDataString());
        click(v, R.id.galleryLabel);
        assertEquals(View.VISIBLE, v.findViewById(R.id.galleryLayout).getVisibility());
        // The gallery label swaps the gallery in and the opening hours out.
        assertEquals(View.GONE, v.findViewById(R.id.openingHoursLayout).getVisibility());
        assertEquals(2, count(v, R.id.galleryRecycler));

        click(v, R.id.merchantPolicyLayout);
        // Burger Barn is store "2" in the seed, so its policy text is the expected page content.
        assertEquals(store.store("2").policy, text(screen(Pages.class), R.id.pageContent));
        back();
        screen(ShopInfo.class);
        // Each back reloads the screen it returns to, so a reply is awaited on both ShopInfo and
        // ShopDetails.
        awaitReply();
        back();
        View again = screen(ShopDetails.class);
        awaitReply();
        click(again, R.id.reviewsLabel);
        View reviews = screen(RatingReviews.class);
        awaitReply();
        assertEquals(asList("Juicy burgers."), texts(reviews, R.id.reviewComment));
        assertEquals(asList("Ravi P."), texts(reviews, R.id.userName));
    }

    @Test
    public void filterChecksItsChoicesAndEachSortOrdersTheList() {
        ApiStore.Product veggie = new ApiStore.Product();
        veggie.id = "13";
        veggie.store_id = "1";
        veggie.main_category_id = "101";
        veggie.sub_category_id = "1011";
        veggie.name = "Veggie Pizza";
        veggie.description = "Peppers and olives.";
        veggie.price = "50";
        veggie.images = new ArrayList<>();
        veggie.attributes = new ArrayList<>();
        // A third Pizzas/Classic product, so each sort has three rows to order.
        store.products.add(veggie);
        ApiStore.Review r = new ApiStore.Review();
        r.id = "99";
        r.product_id = "13";
        r.rate = "3";
        // The only review of product 13, which gives it a rating of 3.
        store.reviews.add(r);
        View v = openShop(openHome(), "Pizza Palace");

        // checks in order: main category, then sub category; the panel stays open
        filter(v, 0, 0, 0);
        // With both spinners on their prompt rows, the main category is checked first.
        assertEquals("Please select a main category", toast());
        assertEquals(View.VISIBLE, v.findViewById(R.id.filterDesignLayout).getVisibility());
        filter(v, 1, 0, 0);
        assertEquals("Please select a sub category", toast());
        // prices 35, 42, 50; ratings 4.5, 0, 3
        filter(v, 1, 1, R.id.priceLowToHigh);
        awaitTexts(v, R.id.productName, "Margherita Pizza", "Pepperoni Pizza", "Veggie Pizza");
        filter(v, 1, 1, R.id.priceHighToLow);
        awaitTexts(v, R.id.productName, "Veggie Pizza", "Pepperoni Pizza", "Margherita Pizza");
        filter(v, 1, 1, R.id.ratingLowToHigh);
        // Rating ascending: Pepperoni 0 < Veggie 3 < Margherita 4.5.
        awaitTexts(v, R.id.productName, "Pepperoni Pizza", "Veggie Pizza", "Margherita Pizza");
        filter(v, 1, 1, R.id.ratingHighToLow);
        awaitTexts(v, R.id.productName, "Margherita Pizza", "Veggie Pizza", "Pepperoni Pizza");
        // one sort at a time
        assertFalse(((RadioButton) v.findViewById(R.id.ratingLowToHigh)).isChecked());
        // clear all resets the sorts and the spinners
        click(v, R.id.filterIcon);
        click(v, R.id.clearAll);
        assertFalse(((RadioButton) v.findViewById(R.id.ratingHighToLow)).isChecked());
        click(v, R.id.applyFilter);
        // After clear all, the main spinner is back on its prompt row, so apply fails its first
        // check.
        assertEquals("Please select a main category", toast());
    }

    /** Lets the screen's reply arrive and checks it ended in the connection alert, then closes it. */
    private static void offlineAlert() {
        awaitReply();
        closeOfflineAlert();
    }

    @Test
    public void browsingWithoutAConnectionShowsTheAlert() throws Exception {
        View home = openHome();
        // a category opened offline; then, loaded, a sub-category and the filter
        offline();
        tap(home, "Food");
        // The category's own load fails offline; back() returns to Home before retrying online.
        offlineAlert();
        back();
        online();
        tap(screen(Home.class), "Food");
        View shops = screen(Shops.class);
        awaitReply();
        offline();
        tap(shops, "Burgers");
        offlineAlert();
        click(shops, R.id.filterLayout);
        // An applied filter also asks the server, so offline it too ends in the alert.
        click(shops, R.id.applyFilter);
        offlineAlert();
        back();
        // the view-all list, a shop, its info: info's links wait for the info
        click(screen(Home.class), R.id.viewAllRecommended);
        offlineAlert();
        back();
        tap(screen(Home.class).findViewById(R.id.recommendedStoreRecycler), "Burger Barn");
        offlineAlert();
        click(screen(ShopDetails.class), R.id.shopInfo);
        View info = screen(ShopInfo.class);
        offlineAlert();
        // With the info not loaded, none of these links does anything: the screen stays and
        // nothing is started.
        for (int id : new int[] {R.id.merchantPolicyLayout, R.id.whatsAppLink, R.id.instagramLink, R.id.storeAddress}) click(info, id);
        assertTrue(shown(host) instanceof ShopInfo);
        assertEquals(null, nextStarted(host));
        // Home made anew (the phone turned) asks again
        back();
        back();
        // Two backs leave ShopInfo and ShopDetails, so Home is shown; the Home created by the
        // rotation reloads, still offline.
        host = rotate(host);
        offlineAlert();
        assertTrue(shown(host) instanceof Home);
    }

    @Test
    public void guestRemovedShopAndEndedSession() {
        View home = openHome();
        // a guest is offered no favourite
        View v = openShop(home, "Pizza Palace");
        // A guest gets no favourite icon at all.
        assertEquals(View.GONE, v.findViewById(R.id.favoriteIcon).getVisibility());
        back();
        // a shop gone from the server since Home listed it: the server's message in an alert
        store.stores.remove(store.store("2"));
        tap(screen(Home.class).findViewById(R.id.recommendedStoreRecycler), "Burger Barn");
        screen(ShopDetails.class);
        awaitReply();
        assertEquals("Store not found.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        back();

        // signed in, the session ends on the server: the favourite sends the user to sign in
        signIn();
        v = openShop(screen(Home.class), "Pizza Palace");
        assertEquals(View.VISIBLE, v.findViewById(R.id.favoriteIcon).getVisibility());
        // Clearing the server's tokens ends the session while the app still believes it is signed
        // in.
        store.tokens.clear();
        click(v, R.id.favoriteIcon);
        awaitReply();
        assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
        assertTrue(host.isFinishing());
        assertFalse(prefs().isUserLogIn());
        // The rejected request sends the user to SignIn, finishes the host, clears the local
        // login, and stores no favourite.
        assertTrue(store.favourites.isEmpty());
    }
}
