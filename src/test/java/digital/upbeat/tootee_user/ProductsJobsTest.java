/*
 * Robolectric tests that drive the HostPage activity through product details, reviews, search,
 * offers and favourites, against a stub server whose ApiStore each test seeds and then inspects.
 * Each test calls start() to launch HostPage past the first run, and product() to push a
 * ShopDetails fragment and tap through to ProductDetails; awaitReply() lets each pending server
 * reply land before the next assertion. The shared host field is reassigned after every rotate(),
 * because rotation creates a new activity. To rotate mid-request, a test sets server.hold to a
 * one-count latch before the tap and counts it down after the rotation.
 */
package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonObject;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.PhotoViewer;
import digital.upbeat.tootee_user.activity.SignIn;
import digital.upbeat.tootee_user.fragment.Favorites;
import digital.upbeat.tootee_user.fragment.OfferDetails;
import digital.upbeat.tootee_user.fragment.ProductDetails;
import digital.upbeat.tootee_user.fragment.RatingReviews;
import digital.upbeat.tootee_user.fragment.Search;
import digital.upbeat.tootee_user.fragment.ShopDetails;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16-20: product details, reviews, search, offers and favourites. */
public class ProductsJobsTest extends AppTestBase {
    /**
     * The activity under test. start() sets it and every rotate() result is written back, since
     * the old instance's views are gone after a rotation.
     */
    private HostPage host;

    /**
     * Marks the app as past its first run so the launch skips the first-run screens, launches with
     * no intent, and waits for the first reply so the helpers below see a loaded screen.
     */
    private HostPage start() {
        notFirstRun();
        host = launch(HostPage.class, null);
        awaitReply();
        return host;
    }

    /** Opens a shop as the shop lists' adapters do, then taps one of its products. */
    private View product(String storeId, String name) {
        // Builds the fragment directly with a storeId argument rather than tapping a shop row, so
        // any store's products can be reached; the back-stack entry is what lets onBackPressed
        // return to the previous screen.
        ShopDetails shop = new ShopDetails();
        Bundle args = new Bundle();
        args.putString("storeId", storeId);
        shop.setArguments(args);
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameContainer, shop).addToBackStack("ShopDetails").commit();
        // The first wait lets the shop's products load before tap searches for the name; the
        // second lets the tapped product's details arrive.
        awaitReply();
        tap(name);
        awaitReply();
        // Fails early if the tap did not open ProductDetails, so callers can read product views
        // from the returned root.
        assertTrue(shown(host) instanceof ProductDetails);
        return shown(host).requireView();
    }

    /** Taps the row or chip showing this text, then lets its reply arrive. */
    private void tap(String text) {
        // Searches the whole decor view, so the text may sit in any fragment on screen; the
        // matching is done by the base class's tap(View, String).
        tap(host.getWindow().getDecorView(), text);
        awaitReply();
    }

    private static boolean visible(View root, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read false. The id must exist under
        // root, otherwise findViewById returns null and this throws.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void productDetailsJob() {
        // Signed in before launch, so the cart and favourite actions below run as this user and
        // their results can be read from the store.
        ApiStore.User sara = signIn();
        start();
        View p = product("1", "Pepperoni Pizza");
        assertEquals("Pepperoni Pizza", text(p, R.id.productName));
        // the shop's 20% offer applies
        assertEquals("42.0  AED", text(p, R.id.originalPriceLabel));
        // The 20% offer worked through: 42 × 0.8 = 33.6.
        assertEquals("33.6  AED", text(p, R.id.productPriceLabel));
        // the slide opens the photo viewer on its image
        p.findViewById(R.id.productSlider).findViewById(R.id.sliderImage).performClick();
        Intent photo = nextStarted(host);
        assertEquals(PhotoViewer.class.getName(), photo.getComponent().getClassName());
        assertEquals(server.imageUrl("product-pepperoni-1"), photo.getStringExtra("image_url"));
        assertEquals("Pepperoni Pizza", text(launch(PhotoViewer.class, photo), R.id.photoName));
        // an attribute value and the quantity set the price
        tap("Medium");
        click(p, R.id.productQtyIncrement);
        assertEquals("2", text(p, R.id.productQuantityLabel));
        // Two of the Medium choice at 41.6 each: 2 × 41.6 = 83.2; the decrement below returns it
        // to one unit at 41.6.
        assertEquals("83.2  AED", text(p, R.id.productPriceLabel));
        click(p, R.id.productQtyDecrement);
        assertEquals("41.6  AED", text(p, R.id.productPriceLabel));
        // The quantity is back to 1 here, which is why the stored cart item has quantity 1 and the
        // badge counts one item.
        click(p, R.id.addToCart);
        awaitReply();
        assertEquals("1", text(host, R.id.hostCartCount));
        ApiStore.CartItem item = store.cartOf(sara).items.get(0);
        // In the seeded store Pepperoni Pizza is product 2 and Medium is value 6; the cart keeps
        // the chosen value ids, not their names.
        assertEquals("2", item.product_id);
        assertEquals(Arrays.asList("6"), item.value_ids);
        assertEquals(1, item.quantity);
        // A signed-in user sees the heart; its tap stores a product favourite with item id 2.
        click(p, R.id.favoriteIcon);
        awaitReply();
        assertTrue(store.favourites.stream().anyMatch(f -> f.type.equals("product") && f.item_id.equals("2")));
        // the out-of-stock size offers notify me instead of the cart
        tap("Large");
        assertTrue(visible(p, R.id.notifyMe));
        assertFalse(visible(p, R.id.addToCart));
        click(p, R.id.notifyMe);
        awaitReply();
        ApiStore.NotifyRequest n = store.notifyRequests.get(0);
        assertEquals("2", n.product_id);
        // The request carries value 7, the Large choice, instead of the Medium chosen earlier.
        assertEquals(Arrays.asList("7"), n.value_ids);
        assertEquals("We will let you know when Pepperoni Pizza is back in stock.", toast());
    }

    @Test
    public void productDetailsRules() {
        // No signIn before this start, so the product screen is seen as a guest.
        start();
        View p = product("1", "Margherita Pizza");
        // a guest sees no favourite and is asked to sign in
        assertFalse(visible(p, R.id.favoriteIcon));
        click(p, R.id.addToCart);
        assertEquals("You are not yet logged in. Please log in to use this action.", alertMessage());
        // -1 is AlertDialog.BUTTON_POSITIVE: accepting the alert starts SignIn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        awaitReply();
        assertEquals(SignIn.class.getName(), nextStarted(host).getComponent().getClassName());
        // the quantity stays at 1 or more; past the stock (Large: 5) only notify me shows
        click(p, R.id.productQtyDecrement);
        // A decrement at 1 leaves 1: the quantity never drops below one.
        assertEquals("1", text(p, R.id.productQuantityLabel));
        tap("Large");
        // From 1, five increments reach 6, one past Large's stock of 5.
        for (int i = 0; i < 5; i++) click(p, R.id.productQtyIncrement);
        assertEquals("6", text(p, R.id.productQuantityLabel));
        assertTrue(visible(p, R.id.notifyMe));
        assertFalse(visible(p, R.id.buyNow));
        // the server's refusal shows as an alert: a cart holds one store's items
        ApiStore.User sara = signIn();
        // Product 5 with values 10 and 13 is put straight into the server-side cart, so the next
        // order attempt meets a cart from another store.
        ApiStore.CartItem other = new ApiStore.CartItem();
        other.product_id = "5";
        other.quantity = 1;
        other.value_ids = Arrays.asList("10", "13");
        store.cartOf(sara).items.add(other);
        // 6 back to 5 is within stock, so buy now shows again and can be clicked.
        click(p, R.id.productQtyDecrement);
        click(p, R.id.buyNow);
        awaitReply();
        assertEquals("Your cart has items from another store. Empty the cart to order from this store.", alertMessage());
        // The refusal keeps the user on the product instead of moving on.
        assertTrue(shown(host) instanceof ProductDetails);
    }

    @Test
    public void reviewsOfShopAndProduct() {
        start();
        View p = product("1", "Margherita Pizza");
        click(p, R.id.toViewAllReview);
        awaitReply();
        // The expected content is taken from the stub's own review reply, so the check follows the
        // seed rather than fixed names.
        checkReviews(store.reviewList(null, "1"));
        // Two backs: RatingReviews to ProductDetails, then ProductDetails to ShopDetails, whose
        // reviews label opens the shop's reviews.
        host.onBackPressed();
        host.onBackPressed();
        awaitReply();
        click(shown(host).requireView(), R.id.reviewsLabel);
        awaitReply();
        checkReviews(store.reviewList("1", null));
    }

    /**
     * Compares the RatingReviews on screen with a stub reply: the user names in reply order, the
     * average followed by " Excellent", and the count written as "( n ) Reviews". The JSON keys
     * must be spelled exactly as in the reply.
     */
    private void checkReviews(JsonObject reply) {
        Fragment f = shown(host);
        assertTrue(f instanceof RatingReviews);
        JsonObject data = reply.getAsJsonObject("data");
        List<String> names = new ArrayList<>();
        data.getAsJsonArray("reviews").forEach(r -> names.add(r.getAsJsonObject().get("user_name").getAsString()));
        assertEquals(names, texts(f.requireView(), R.id.userName));
        assertEquals(data.get("avarage_rating").getAsString() + " Excellent", text(f.requireView(), R.id.avarageRating));
        assertEquals("( " + names.size() + " ) Reviews", text(f.requireView(), R.id.ratingCount));
    }

    @Test
    public void searchProductsAndStores() {
        start();
        click(host, R.id.searchIcon);
        View s = shown(host).requireView();
        assertTrue(shown(host) instanceof Search);
        // Typing alone starts the search; no submit action is taken.
        type(s, R.id.searchEditFrame, "pizza");
        awaitReply();
        assertEquals(Arrays.asList("Pizza Palace"), texts(s, R.id.shopName));
        // Products are listed in the seed order, and only the one matching store appears.
        assertEquals(Arrays.asList("Margherita Pizza", "Pepperoni Pizza", "BBQ Chicken Pizza"), texts(s, R.id.productName));
        assertTrue(visible(s, R.id.xMarkBtn));
        tap("BBQ Chicken Pizza");
        // Tapping a search result opens that product's details.
        assertEquals("BBQ Chicken Pizza", text(shown(host).requireView(), R.id.productName));
    }

    @Test
    public void searchRules() {
        start();
        click(host, R.id.searchIcon);
        View s = shown(host).requireView();
        // The request count is taken before typing, so the blank case can show that no request was
        // sent.
        int before = server.requests.size();
        type(s, R.id.searchEditFrame, "   ");
        awaitReply();
        assertEquals("blank text asks nothing", before, server.requests.size());
        assertTrue(visible(s, R.id.emptyLayout));
        // A term that matches nothing keeps the empty layout and hides both section labels.
        type(s, R.id.searchEditFrame, "nothing like it");
        awaitReply();
        assertTrue(visible(s, R.id.emptyLayout));
        assertFalse(visible(s, R.id.storeLabel) || visible(s, R.id.productsLabel));
        type(s, R.id.searchEditFrame, "burger");
        awaitReply();
        assertTrue(!visible(s, R.id.emptyLayout) && visible(s, R.id.productsLabel));
        // The X clears the text, brings back the empty layout, hides itself and empties the shop
        // rows.
        click(s, R.id.xMarkBtn);
        awaitReply();
        assertEquals("", text(s, R.id.searchEditFrame));
        assertTrue(visible(s, R.id.emptyLayout) && !visible(s, R.id.xMarkBtn));
        assertTrue(texts(s, R.id.shopName).isEmpty());
    }

    @Test
    public void offersAndOfferDetails() {
        start();
        click(host, R.id.offersTab);
        awaitReply();
        assertEquals(Arrays.asList("Pizza Week", "T-shirt Sale"), texts(host.getWindow().getDecorView(), R.id.offerName));
        tap("T-shirt Sale");
        View o = shown(host).requireView();
        assertTrue(shown(host) instanceof OfferDetails);
        assertEquals("Style Street", text(o, R.id.storeName));
        // The discount is shown as "Discount : N %", with the offer's 15.
        assertEquals("Discount : 15 %", text(o, R.id.discount));
        assertEquals(Arrays.asList("Cotton T-shirt"), texts(o, R.id.productName));
        tap("Cotton T-shirt");
        View p = shown(host).requireView();
        assertTrue(shown(host) instanceof ProductDetails);
        assertEquals("15% OFF", text(p, R.id.offerDiscountLabel));
        assertEquals("51.0  AED", text(p, R.id.productPriceLabel));
        // a colour is chosen: its tick, price and picture
        tap("Black");
        assertEquals("65.0  AED", text(p, R.id.originalPriceLabel));
        // Black's own price carries the 15% offer: 65 × 0.85 = 55.25.
        assertEquals("55.25  AED", text(p, R.id.productPriceLabel));
        p.findViewById(R.id.productSlider).findViewById(R.id.sliderImage).performClick();
        // The slider picture follows the chosen colour.
        assertEquals(server.imageUrl("product-tshirt-black"), nextStarted(host).getStringExtra("image_url"));
    }

    @Test
    public void offersOfflineOrTurnedWhileLoading() throws Exception {
        start();
        // the phone turns while the offers load: the screen made anew shows them
        server.hold = new CountDownLatch(1);
        click(host, R.id.offersTab);
        // The offers request is held while the activity is rebuilt; the latch is released only
        // once the new host is in place.
        host = rotate(host);
        server.hold.countDown();
        // Polls the new activity's views until both offers appear, since the reply lands on the
        // recreated screen.
        await("the offers", () -> texts(host.getWindow().getDecorView(), R.id.offerName).size() == 2);
        // an offer opened without a connection: the alert, and its store picture waits for the offer
        offline();
        tap("T-shirt Sale");
        assertOfflineAlert();
        // Before the offer has loaded, the store picture does nothing: OfferDetails stays on
        // screen.
        click(shown(host).requireView(), R.id.storeImage);
        assertTrue(shown(host) instanceof OfferDetails);
        click(host, R.id.offersTab);
        awaitReply();
        assertOfflineAlert();
        // an offer's details while the phone turns; then the list, and the connection drops as it turns
        online();
        click(host, R.id.offersTab);
        awaitReply();
        server.hold = new CountDownLatch(1);
        tap(host.getWindow().getDecorView(), "Pizza Week");
        // The details request is held across the rotation, and the recreated screen still shows
        // Pizza Week's store.
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        assertEquals("Pizza Palace", text(shown(host).requireView(), R.id.storeName));
        server.hold = new CountDownLatch(1);
        click(host, R.id.offersTab);
        host = rotate(host);
        // Stopping the server while the list request is held makes that reply fail, and the
        // rotated screen must still show the offline alert.
        server.stop();
        awaitReply();
        assertOfflineAlert();
    }

    @Test
    public void productsReviewsSearchAndFavouritesOffline() throws Exception {
        ApiStore.User sara = signIn();
        // Seeded before launch, so the favourites screen has one store (1) and one product (2) to
        // list.
        store.toggleFavourite(sara, "store", "1");
        store.toggleFavourite(sara, "product", "2");
        start();
        // a product's reviews; back on the product and on its shop, each asks again; the shop's reviews
        View p = product("1", "Pepperoni Pizza");
        offline();
        click(p, R.id.toViewAllReview);
        awaitReply();
        assertOfflineAlert();
        // Going back to the product reloads it and fails again offline; the second back reaches
        // the shop.
        host.onBackPressed();
        awaitReply();
        assertOfflineAlert();
        host.onBackPressed();
        awaitReply();
        click(shown(host).requireView(), R.id.reviewsLabel);
        awaitReply();
        assertOfflineAlert();
        // a search, also while the phone turns
        online();
        click(host, R.id.homeTab);
        awaitReply();
        click(host, R.id.searchIcon);
        offline();
        type(shown(host).requireView(), R.id.searchEditFrame, "pizza");
        awaitReply();
        assertOfflineAlert();
        online();
        server.hold = new CountDownLatch(1);
        // The burger search is held across a rotation; the recreated Search screen shows its
        // store.
        type(shown(host).requireView(), R.id.searchEditFrame, "burger");
        host = rotate(host);
        server.hold.countDown();
        awaitReply();
        assertEquals(Arrays.asList("Burger Barn"), texts(shown(host).requireView(), R.id.shopName));
        // the favourites, and taking one off
        click(host, R.id.moreTab);
        awaitReply();
        offline();
        // Opening favourites offline gives the alert; the online retry below opens the list.
        click(shown(host).requireView(), R.id.navFavorites);
        awaitReply();
        assertOfflineAlert();
        online();
        click(host, R.id.moreTab);
        click(shown(host).requireView(), R.id.navFavorites);
        awaitReply();
        View f = shown(host).requireView();
        offline();
        // A store removal offline fails with the alert; then the products tab is tried the same
        // way.
        click(f.findViewById(R.id.favoriteRecycler), R.id.favoriteIcon);
        awaitReply();
        assertOfflineAlert();
        click(f, R.id.productsTab);
        click(f.findViewById(R.id.favoriteRecycler), R.id.favoriteIcon);
        awaitReply();
        assertOfflineAlert();
        // Both removals failed, so both seeded favourites are still on the server.
        assertEquals(2, store.favourites.size());
    }

    @Test
    public void favouritesListedAndRemoved() {
        ApiStore.User sara = signIn();
        store.toggleFavourite(sara, "store", "1");
        store.toggleFavourite(sara, "product", "2");
        start();
        click(host, R.id.moreTab);
        click(shown(host).requireView(), R.id.navFavorites);
        awaitReply();
        View f = shown(host).requireView();
        assertTrue(shown(host) instanceof Favorites);
        assertEquals(Arrays.asList("Pizza Palace"), texts(f, R.id.storeName));
        click(f, R.id.productsTab);
        assertEquals(Arrays.asList("Pepperoni Pizza"), texts(f, R.id.productName));
        // The only product heart is tapped; its removal reaches the server and clears the products
        // list.
        click(f.findViewById(R.id.favoriteRecycler), R.id.favoriteIcon);
        awaitReply();
        assertTrue(store.favourites.stream().noneMatch(x -> x.type.equals("product")));
        assertTrue(texts(f, R.id.productName).isEmpty());
        assertTrue(visible(f, R.id.emptyLayout));
        // The store favourite is untouched by the product removal.
        click(f, R.id.storesTab);
        assertEquals(Arrays.asList("Pizza Palace"), texts(f, R.id.storeName));
    }
}
