// Stands in for the shop's HTTP API (the server behind helper/APIURL.kt): a small in-memory HTTP server on
// 127.0.0.1 that answers every path the app calls, in the JSON shapes its model classes read.
// Use: ApiServer server = ApiServer.start(); server.baseUrl(); server.store(); server.stop();
package digital.upbeat.tootee_user.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import digital.upbeat.tootee_user.stubserver.ApiStore.ApiError;
import digital.upbeat.tootee_user.stubserver.ApiStore.Upload;
import digital.upbeat.tootee_user.stubserver.ApiStore.User;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final String API = "/app/public/api/";
    private static final String IMAGES = "/images/";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ApiStore store;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, byte[]> pngs = new HashMap<>();
    /** "METHOD /path" of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The Accept-Language header of the last API request. */
    public volatile String lastLanguage;
    /** While set, API replies wait until it is counted down: a request stays in flight. */
    public volatile CountDownLatch hold;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store = new ApiStore("http://127.0.0.1:" + http.getAddress().getPort() + IMAGES);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** The app's base URL pointed at this server: "http://127.0.0.1:PORT/app/public/api/". */
    public String baseUrl() { return "http://127.0.0.1:" + port() + API; }

    /** The URL this server serves an image name at (a generated solid PNG, or a kept upload). */
    public String imageUrl(String name) { return store.imageUrl(name); }

    /** What the server holds. */
    public ApiStore store() { return store; }

    // ---- request parsing ----

    static class Req {
        String method;
        List<String> path = new ArrayList<>();
        String token = "";
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        String p(String name) { return params.getOrDefault(name, ""); }
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String headers, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static void decodeMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        String boundary = "--" + bm.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so file bytes survive
        int pos = s.indexOf(boundary);
        while (pos >= 0) {
            int start = pos + boundary.length();
            if (s.startsWith("--", start)) break;
            start += 2;
            int end = s.indexOf("\r\n" + boundary, start);
            if (end < 0) break;
            String part = s.substring(start, end);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
                if (name != null && filename != null) {
                    Upload u = new Upload();
                    u.original_name = filename;
                    u.content_type = ct.find() ? ct.group(1).trim() : "application/octet-stream";
                    u.bytes = content;
                    r.files.put(name, u);
                } else if (name != null) {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    private Req parse(HttpExchange ex, String rest) throws IOException {
        Req r = new Req();
        for (String seg : rest.split("/")) if (!seg.trim().isEmpty()) r.path.add(seg.trim());
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) decodeMultipart(body, type, r);
        else decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer")) r.token = auth.substring("Bearer".length()).trim();
        r.method = ex.getRequestMethod().toUpperCase(Locale.US);
        String override = r.params.remove("_method");
        if (r.method.equals("POST") && override != null && !override.isEmpty()) r.method = override.toUpperCase(Locale.US);
        return r;
    }

    // ---- answering ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            if (path.startsWith(IMAGES)) {
                serveImage(ex, path.substring(IMAGES.length()));
                return;
            }
            lastLanguage = ex.getRequestHeaders().getFirst("Accept-Language");
            CountDownLatch h = hold;
            if (h != null) {
                try {
                    h.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            JsonObject reply;
            int code = 200;
            try {
                if (!path.startsWith(API)) throw new ApiError(404, "Not found.");
                reply = route(parse(ex, path.substring(API.length())));
            } catch (ApiError e) {
                code = e.http;
                reply = ApiStore.obj("status", false, "status_code", String.valueOf(e.http), "message", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                reply = ApiStore.obj("status", false, "status_code", "500", "message", "Server error: " + e);
            }
            send(ex, code, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        Upload up;
        synchronized (store) {
            up = store.uploads.get(name);
        }
        if (up != null) {
            send(ex, 200, up.content_type, up.bytes);
            return;
        }
        byte[] png;
        synchronized (pngs) {
            png = pngs.computeIfAbsent(name, ApiServer::solidPng);
        }
        send(ex, 200, "image/png", png);
    }

    /** A plain square of one colour, picked from the name. */
    static byte[] solidPng(String name) {
        int rgb = Color.HSBtoRGB((name.hashCode() & 0x7fffffff) % 360 / 360f, 0.45f, 0.85f);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private User need(User u) {
        if (u == null) throw new ApiError(401, "Unauthenticated. Please sign in again.");
        return u;
    }

    private JsonObject route(Req r) {
        ApiStore s = store;
        if (r.path.isEmpty() || r.path.size() > 2) throw new ApiError(404, "Not found.");
        String id = r.path.size() == 2 ? r.path.get(1) : null;
        String key = r.method + " " + r.path.get(0) + (id == null ? "" : "/{id}");
        User u = s.userFor(r.token);
        switch (key) {
            // accounts
            case "POST verify": return s.verify(r.params);
            case "POST verify-phone": return s.verifyPhone(r.params);
            case "POST register":
                return "merchant".equals(r.p("type")) ? s.registerMerchant(r.params, r.files) : s.register(r.params);
            case "POST user-login": return s.login(r.params);
            case "POST social-login": return s.socialLogin(r.params);
            case "GET user-logout": return s.logout(r.token);
            case "POST change-password": return s.changePassword(need(u), r.params);
            case "POST forget-password": return s.forgetPassword(r.params);
            case "POST update/{id}":
            case "PUT update/{id}": return s.updateProfile(need(u), r.token, id, r.params, r.files.get("image"));
            case "POST current-location": return s.currentLocation(u, r.params);
            // categories, stores, products
            case "GET parent-categories": return s.homePage(u, r.p("device_id"), r.p("device_token"));
            case "GET parent-category/{id}": return s.parentCategory(u, id, r.p("device_id"));
            case "GET parent-with-sub-categories": return s.parentWithSubCategories();
            case "GET subcategory-stores/{id}": return s.subcategoryStores(u, id, r.p("device_id"));
            case "POST filter-stores": return s.filterStores(u, r.params);
            case "GET recommended-stores": return s.recommendedStores(u);
            case "GET best-selling-stores": return s.bestSellingStores(u);
            case "GET store/{id}": return s.storeDetails(u, id);
            case "GET storesubcategory/{id}": return s.storeSubcategory(id);
            case "GET store-info/{id}": return s.storeInfo(id);
            case "GET filter-products":
            case "POST filter-products": return s.filterProducts(r.params);
            case "GET product-details/{id}": return s.productDetails(u, id);
            case "POST search": return s.search(r.params);
            // favourites
            case "GET add-to-favorite/{id}": return s.toggleFavourite(need(u), "store", id);
            case "GET add-product-to-favorite/{id}": return s.toggleFavourite(need(u), "product", id);
            case "GET favorite-stores": return s.favouriteList(need(u));
            // cart
            case "POST add-to-cart": return s.addToCart(need(u), r.params);
            case "GET cart": return s.cart(need(u), r.p("address_id"));
            case "PUT cart": return s.updateCartItem(need(u), r.params);
            case "GET cart-item/{id}": return s.removeCartItem(need(u), id);
            case "GET empty-cart": return s.emptyCart(need(u));
            // addresses
            case "GET user-address": return s.addressList(need(u));
            case "POST user-address": return s.saveAddress(need(u), null, r.params);
            case "GET user-address/{id}": return s.address(need(u), id);
            case "PUT user-address/{id}": return s.saveAddress(need(u), id, r.params);
            case "DELETE user-address/{id}": return s.deleteAddress(need(u), id);
            // orders and reviews
            case "POST orders": return s.placeOrder(need(u), r.params);
            case "GET orders": return s.orderList(need(u), false);
            case "GET past-orders": return s.orderList(need(u), true);
            case "GET orders/{id}": return s.orderDetails(need(u), id);
            case "PUT orders/{id}": return s.updateOrder(need(u), id, r.params);
            case "POST review-store": return s.review(need(u), "store", r.params);
            case "POST review-product": return s.review(need(u), "product", r.params);
            case "GET store-reviews/{id}": return s.reviewList(id, null);
            case "GET product-reviews/{id}": return s.reviewList(null, id);
            case "POST notify-me": return s.notifyMe(need(u), r.params);
            // notifications
            case "GET notifications": return s.notificationList(u);
            case "GET clear-notifications": return s.clearNotifications(u);
            // offers, FAQs, pages, countries, app info, contact
            case "GET show-offers": return s.showOffers();
            case "GET offers/{id}": return s.offerDetails(id);
            case "GET faqs": return s.faqList();
            case "GET page/{id}": return s.page(id);
            case "GET countries": return s.countryList();
            case "GET app-info": return s.appInfoReply();
            case "POST contacts": return s.contact(u, r.params);
            default: throw new ApiError(404, "Not found.");
        }
    }
}
