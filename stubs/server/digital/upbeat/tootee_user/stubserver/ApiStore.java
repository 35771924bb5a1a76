// Stands in for the shop's HTTP API: the in-memory data behind ApiServer, seeded from /stub-api-seed.json.
// Every reply is computed from what is stored here; tests read the public lists to see what the server holds.
package digital.upbeat.tootee_user.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Loads the catalogue from the seed resource into public lists, then keeps all later state
 * (tokens, carts, orders, favourites, notifications, uploads) in further lists and maps, with most
 * public methods synchronized on the instance and ApiServer locking it to read uploads. A reply
 * method checks its parameter map, throws ApiError with a status and message on a failed check,
 * changes state, and returns the status, status_code "200", message and data envelope built by
 * obj. New ids come from per-kind counters, and the user, address and review counters start at the
 * seeded data's highest value or count. A cart is priced from the product price plus chosen option
 * prices, less an active offer of that store, plus service charge, shipping of 5 plus 1 per km
 * beyond 5 km, and 5% VAT. Placing an order copies these totals and lowers option stock, and a
 * cancelled or rejected status from setOrderStatus puts the stock back.
 */
public class ApiStore {

    // ---- catalogue and state types (field names are the JSON keys of the seed file) ----

    public static class Named { public String id, name; }
    public static class Category { public String id, name, image, status; public List<String> slides; public List<Named> children; }
    public static class Country { public String id, name; public List<Named> cities; }
    public static class MainCategory { public String id, name; public List<Named> sub_categories; }
    public static class Store {
        public String id, store_name, image, category_id, description, merchant_id, merchant_code, service_charge,
                min_delivery_time, max_delivery_time, min_order_amount, accept_online_payment, location_address,
                latitude, longitude, phone_code, mobile_number, email_address, whatsapp_phone_code, whatsapp_number,
                instagram_link, policy;
        public boolean recommended, newest;
        public int sold;
        public List<String> sub_category_ids, gallery;
        public JsonObject opening_hours;
        public List<MainCategory> main_categories;
    }
    public static class Value { public String id, name, code, price, quantity, description; public List<String> images; }
    public static class Attribute { public String id, name, tag; public List<Value> values; }
    public static class Product {
        public String id, store_id, main_category_id, sub_category_id, name, description, price;
        public int sold;
        public List<String> images;
        public List<Attribute> attributes;
    }
    public static class Offer {
        public String id, name, image, store_id, discount_percentege, discount_start, discount_end, status, all_products;
        public List<String> product_ids;
    }
    public static class Faq { public String id, question, description, status; }
    public static class Page { public String id, slug, description, status; }
    public static class Review { public String id, store_id, product_id, order_id, user_id, user_name, rate, review, date; }
    public static class User {
        public String id, first_name, last_name, email, password, phone_code, phone, image, country_id, city_id, type,
                login_type, provider, provider_id;
    }
    public static class Address {
        public String id, user_id, address, address_type, building_name, apartment_number, area, floor_number,
                full_address, land_number, latitude, longitude, mobile_number, special_marks, street_name;
    }
    public static class CartItem { public String id, product_id; public int quantity; public List<String> value_ids; }
    public static class Cart { public String id, user_id; public final List<CartItem> items = new ArrayList<>(); }
    public static class OrderLine {
        public String product_id, unit_price, discount, subtotal, total;
        public int quantity;
        public List<String> value_ids;
    }
    public static class Order {
        public String id, order_number, user_id, store_id, payment_method, message, date, status, sub_total,
                service_charge, shipping_price, vat, total;
        public Address address;
        public final List<OrderLine> lines = new ArrayList<>();
    }
    public static class Notification { public String id, user_id, title, message, date_time, type, type_id, url; }
    public static class ContactMessage { public String id, user_id, name, email, phone_number, message; }
    public static class MerchantRegistration {
        public String id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> files = new LinkedHashMap<>(); // part name -> served image URL
    }
    public static class Location { public String id, device_id, user_id, latitude, longitude, address; }
    public static class Favourite { public String user_id, type, item_id; } // type "store" or "product"
    public static class NotifyRequest { public String id, user_id, product_id; public List<String> value_ids; }
    public static class Upload { public String name, content_type, original_name; public byte[] bytes; }

    /** A failure: answered with this HTTP status and a GeneralResponse body. */
    public static class ApiError extends RuntimeException {
        public final int http;
        public ApiError(int http, String message) { super(message); this.http = http; }
    }

    private static class Seed {
        JsonObject app_info;
        List<Category> categories;
        List<Country> countries;
        List<Store> stores;
        List<Product> products;
        List<Offer> offers;
        List<Review> reviews;
        List<Faq> faqs;
        List<Page> pages;
        List<User> users;
        List<Address> addresses;
    }

    public static final String[] STATUS_NAMES = {"", "Pending", "Accepted", "Preparing", "Delivered", "Cancelled", "Rejected", "On the way"};

    // ---- what the server holds ----
    public final JsonObject appInfo;
    public final List<Category> categories;
    public final List<Country> countries;
    public final List<Store> stores;
    public final List<Product> products;
    public final List<Offer> offers;
    public final List<Faq> faqs;
    public final List<Page> pages;
    public final List<Review> reviews;
    public final List<User> users;
    public final List<Address> addresses;
    public final List<Cart> carts = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Favourite> favourites = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<ContactMessage> contactMessages = new ArrayList<>();
    public final List<MerchantRegistration> merchantRegistrations = new ArrayList<>();
    public final List<Location> locations = new ArrayList<>();
    public final List<NotifyRequest> notifyRequests = new ArrayList<>();
    public final Map<String, String> tokens = new HashMap<>();       // bearer token -> user id
    public final Map<String, String> deviceTokens = new HashMap<>(); // device id -> push token
    public final Map<String, Upload> uploads = new LinkedHashMap<>(); // file name -> kept file

    private final String imageBase;
    private final Map<String, Integer> seq = new HashMap<>();

    public ApiStore(String imageBase) {
        this.imageBase = imageBase;
        InputStream in = ApiStore.class.getResourceAsStream("/stub-api-seed.json");
        if (in == null) throw new IllegalStateException("stub-api-seed.json is not on the class path");
        Seed seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        appInfo = seed.app_info;
        categories = seed.categories;
        countries = seed.countries;
        stores = seed.stores;
        products = seed.products;
        offers = seed.offers;
        faqs = seed.faqs;
        pages = seed.pages;
        reviews = seed.reviews;
        users = seed.users;
        addresses = seed.addresses;
        for (int i = 0; i < reviews.size(); i++) reviews.get(i).id = String.valueOf(i + 1);
        seq.put("review", reviews.size());
        seq.put("user", users.stream().mapToInt(u -> Integer.parseInt(u.id)).max().orElse(0));
        seq.put("address", addresses.stream().mapToInt(a -> Integer.parseInt(a.id)).max().orElse(0));
    }

    // ---- small helpers ----

    private String next(String kind) { return String.valueOf(seq.merge(kind, 1, Integer::sum)); }

    public String imageUrl(String name) {
        if (name == null || name.isEmpty()) return "";
        return imageBase + (name.contains(".") ? name : name + ".png");
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        if (v instanceof String) return new JsonPrimitive((String) v);
        return new Gson().toJsonTree(v);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonObject ok(String message, Object data) {
        return obj("status", true, "status_code", "200", "message", message, "data", data);
    }

    static ApiError fail(int http, String message) { return new ApiError(http, message); }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(new Date()); }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    private static <T> T find(List<T> list, java.util.function.Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    private static List<String> idList(String jsonArray) {
        List<String> ids = new ArrayList<>();
        if (blank(jsonArray)) return ids;
        try {
            for (JsonElement e : JsonParser.parseString(jsonArray).getAsJsonArray())
                if (!e.isJsonNull() && !e.getAsString().isEmpty()) ids.add(e.getAsString());
        } catch (Exception e) {
            throw fail(422, "The values must be a list of ids.");
        }
        return ids;
    }

    public Store store(String id) { return find(stores, s -> s.id.equals(id)); }
    public Product product(String id) { return find(products, p -> p.id.equals(id)); }
    public User user(String id) { return find(users, u -> u.id.equals(id)); }

    private Store storeOr404(String id) {
        Store s = store(id);
        if (s == null) throw fail(404, "Store not found.");
        return s;
    }

    private Product productOr404(String id) {
        Product p = product(id);
        if (p == null) throw fail(404, "Product not found.");
        return p;
    }

    private Value value(Product p, String valueId) {
        for (Attribute a : p.attributes) for (Value v : a.values) if (v.id.equals(valueId)) return v;
        return null;
    }

    private Named categoryOf(Store s) {
        Category c = find(categories, x -> x.id.equals(s.category_id));
        Named n = new Named();
        n.id = s.category_id;
        n.name = c == null ? "" : c.name;
        return n;
    }

    private List<JsonObject> subCategoriesOf(Store s) {
        List<JsonObject> list = new ArrayList<>();
        for (Category c : categories) for (Named n : c.children)
            if (s.sub_category_ids.contains(n.id)) list.add(obj("id", n.id, "name", n.name));
        return list;
    }

    private boolean offerActive(Offer o) {
        String t = today();
        return "1".equals(o.status) && o.discount_start.compareTo(t) <= 0 && o.discount_end.compareTo(t) >= 0;
    }

    private Offer offerFor(Product p) {
        return find(offers, o -> offerActive(o) && o.store_id.equals(p.store_id)
                && ("1".equals(o.all_products) || o.product_ids.contains(p.id)));
    }

    private String rating(String storeId, String productId) {
        List<Review> list = reviewsFor(storeId, productId);
        return String.format(Locale.US, "%.1f", list.stream().mapToDouble(r -> num(r.rate)).average().orElse(0));
    }

    private List<Review> reviewsFor(String storeId, String productId) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews)
            if (storeId != null ? storeId.equals(r.store_id) : productId.equals(r.product_id)) list.add(r);
        return list;
    }

    // ---- accounts ----

    public synchronized User userFor(String token) {
        if (blank(token)) return null;
        String id = tokens.get(token);
        return id == null ? null : user(id);
    }

    public User requireUser(String token) {
        User u = userFor(token);
        if (u == null) throw fail(401, "Unauthenticated. Please sign in again.");
        return u;
    }

    /** Issues a fresh bearer token for the user (the login paths use this; tests may too). */
    public synchronized String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    public synchronized User userByEmail(String email) {
        return find(users, u -> u.email != null && u.email.equalsIgnoreCase(email));
    }

    JsonObject userJson(User u, String token) {
        return obj("id", u.id, "first_name", u.first_name, "last_name", u.last_name, "email", u.email,
                "phone", u.phone, "phone_code", u.phone_code,
                "image", imageUrl(blank(u.image) ? "avatar-" + u.id : u.image),
                "country_id", u.country_id, "city_id", u.city_id, "type", u.type, "login_type", u.login_type,
                "token", token);
    }

    private boolean emailTaken(String email, User except) {
        if (email.isEmpty()) return false;
        return users.stream().anyMatch(u -> u != except && email.equalsIgnoreCase(u.email))
                || merchantRegistrations.stream().anyMatch(m -> email.equalsIgnoreCase(m.fields.get("email")));
    }

    private boolean phoneTaken(String phone, User except) {
        if (phone.isEmpty()) return false;
        return users.stream().anyMatch(u -> u != except && phone.equals(u.phone))
                || merchantRegistrations.stream().anyMatch(m -> phone.equals(m.fields.get("phone")));
    }

    private static void require(Map<String, String> p, String... names) {
        for (String n : names)
            if (blank(p.get(n))) throw fail(422, "The " + n.replace('_', ' ') + " field is required.");
    }

    private void checkFree(String email, String phone, User except) {
        if (emailTaken(email, except)) throw fail(422, "The email has already been taken.");
        if (phoneTaken(phone, except)) throw fail(422, "The phone has already been taken.");
    }

    public synchronized JsonObject verify(Map<String, String> p) {
        require(p, "email", "phone");
        checkFree(p.get("email").trim(), p.get("phone").trim(), null);
        return ok("The email and phone number are available.", null);
    }

    public synchronized JsonObject verifyPhone(Map<String, String> p) {
        require(p, "phone");
        if (find(users, u -> p.get("phone").trim().equals(u.phone)) == null)
            throw fail(404, "No account uses this phone number.");
        return ok("Account found.", null);
    }

    public synchronized JsonObject register(Map<String, String> p) {
        require(p, "first_name", "last_name", "email", "phone", "password");
        checkFree(p.get("email").trim(), p.get("phone").trim(), null);
        User u = newUser(p.get("first_name"), p.get("last_name"), p.get("email").trim(), p.get("phone").trim(),
                p.getOrDefault("phone_code", ""), "normal_login");
        u.password = p.get("password");
        return ok("Your account has been created.", userJson(u, issueToken(u)));
    }

    /** A new user account, kept and welcomed with a notification. */
    private User newUser(String firstName, String lastName, String email, String phone, String phoneCode, String loginType) {
        User u = new User();
        u.id = next("user");
        u.first_name = firstName;
        u.last_name = lastName;
        u.email = email;
        u.phone = phone;
        u.phone_code = phoneCode;
        u.country_id = "";
        u.city_id = "";
        u.type = "user";
        u.login_type = loginType;
        users.add(u);
        welcome(u);
        return u;
    }

    private void welcome(User u) {
        Offer o = find(offers, this::offerActive);
        if (o != null)
            notify(u.id, "Welcome, " + u.first_name + "!", o.name + ": " + o.discount_percentege + "% off at "
                    + store(o.store_id).store_name + ".", "offer", o.id);
    }

    public synchronized JsonObject registerMerchant(Map<String, String> p, Map<String, Upload> files) {
        require(p, "first_name", "last_name", "email", "password", "phone", "phone_code", "parent_category_id",
                "sub_categories", "country_id", "city_id", "emirated_id", "commercial_registration_number");
        for (String f : new String[]{"emirates_front", "emirates_back", "commercial_front"})
            if (!files.containsKey(f)) throw fail(422, "The " + f.replace('_', ' ') + " file is required.");
        if (find(categories, c -> c.id.equals(p.get("parent_category_id"))) == null)
            throw fail(422, "The selected category is invalid.");
        if (idList(p.get("sub_categories")).isEmpty()) throw fail(422, "Please select at least one sub category.");
        checkFree(p.get("email").trim(), p.get("phone").trim(), null);
        MerchantRegistration m = new MerchantRegistration();
        m.id = next("merchant");
        m.fields.putAll(p);
        m.fields.remove("password");
        m.fields.put("email", p.get("email").trim());
        for (Map.Entry<String, Upload> e : files.entrySet()) m.files.put(e.getKey(), imageUrl(saveUpload(e.getValue())));
        merchantRegistrations.add(m);
        return ok("Thank you for registering. We will verify your merchant account shortly.", null);
    }

    public synchronized JsonObject login(Map<String, String> p) {
        require(p, "email", "password");
        User u = userByEmail(p.get("email").trim());
        if (u == null || u.password == null || !u.password.equals(p.get("password")))
            throw fail(422, "These credentials do not match our records.");
        return ok("Signed in successfully.", userJson(u, issueToken(u)));
    }

    public synchronized JsonObject socialLogin(Map<String, String> p) {
        require(p, "provider", "provider_id");
        String provider = p.get("provider"), pid = p.get("provider_id"), email = p.getOrDefault("email", "").trim();
        User u = find(users, x -> provider.equals(x.provider) && pid.equals(x.provider_id));
        if (u == null && !email.isEmpty()) u = userByEmail(email);
        if (u == null) {
            u = newUser(p.getOrDefault("first_name", ""), p.getOrDefault("last_name", ""), email,
                    p.getOrDefault("phone", ""), "", "social_login");
        }
        u.provider = provider;
        u.provider_id = pid;
        return ok("Signed in successfully.", userJson(u, issueToken(u)));
    }

    public synchronized JsonObject logout(String token) {
        requireUser(token);
        tokens.remove(token);
        return ok("Signed out successfully.", null);
    }

    private static void checkNewPassword(Map<String, String> p) {
        require(p, "password");
        if (!p.get("password").equals(p.getOrDefault("confirm_password", "")))
            throw fail(422, "The password confirmation does not match.");
    }

    public synchronized JsonObject changePassword(User u, Map<String, String> p) {
        if (u.password == null) throw fail(422, "This account signs in with Google or Facebook and has no password.");
        if (!u.password.equals(p.get("old_password"))) throw fail(422, "The old password is incorrect.");
        checkNewPassword(p);
        u.password = p.get("password");
        return ok("Your password has been changed.", null);
    }

    public synchronized JsonObject forgetPassword(Map<String, String> p) {
        require(p, "phone");
        User u = find(users, x -> p.get("phone").trim().equals(x.phone));
        if (u == null) throw fail(404, "No account uses this phone number.");
        checkNewPassword(p);
        u.password = p.get("password");
        return ok("Your password has been reset. Please sign in.", null);
    }

    public synchronized String saveUpload(Upload up) {
        String ext = up.original_name != null && up.original_name.contains(".")
                ? up.original_name.substring(up.original_name.lastIndexOf('.')).toLowerCase(Locale.US) : ".bin";
        up.name = "upload-" + next("upload") + ext;
        uploads.put(up.name, up);
        return up.name;
    }

    public synchronized JsonObject updateProfile(User u, String token, String pathId, Map<String, String> p, Upload image) {
        if (!u.id.equals(pathId)) throw fail(403, "You can only update your own profile.");
        require(p, "first_name", "last_name", "email");
        String email = p.get("email").trim(), phone = p.getOrDefault("phone", u.phone).trim();
        checkFree(email, phone, u);
        if (!blank(p.get("country_id"))) {
            Country c = find(countries, x -> x.id.equals(p.get("country_id")));
            if (c == null) throw fail(422, "The selected country is invalid.");
            if (!blank(p.get("city_id")) && find(c.cities, x -> x.id.equals(p.get("city_id"))) == null)
                throw fail(422, "The selected city is invalid.");
        }
        u.first_name = p.get("first_name");
        u.last_name = p.get("last_name");
        u.email = email;
        u.phone = phone;
        u.phone_code = p.getOrDefault("phone_code", u.phone_code);
        u.country_id = p.getOrDefault("country_id", u.country_id);
        u.city_id = p.getOrDefault("city_id", u.city_id);
        if (image != null) u.image = saveUpload(image);
        return ok("Your profile has been updated.", userJson(u, token));
    }

    // ---- location ----

    public synchronized JsonObject currentLocation(User u, Map<String, String> p) {
        require(p, "latitude", "longitude");
        try {
            Double.parseDouble(p.get("latitude"));
            Double.parseDouble(p.get("longitude"));
        } catch (NumberFormatException e) {
            throw fail(422, "The location is not valid.");
        }
        String device = p.getOrDefault("device_id", "");
        Location l = find(locations, x -> !device.isEmpty() ? device.equals(x.device_id) : u != null && u.id.equals(x.user_id));
        if (l == null) {
            l = new Location();
            l.id = next("location");
            locations.add(l);
        }
        l.device_id = device;
        if (u != null) l.user_id = u.id;
        l.latitude = p.get("latitude");
        l.longitude = p.get("longitude");
        l.address = p.getOrDefault("address", "");
        return ok("Your location has been updated.", locationJson(l));
    }

    /** The location sent by this device, else by this user; with anyAsLast, else the last one sent at all. */
    private Location locationFor(User u, String deviceId, boolean anyAsLast) {
        Location l = blank(deviceId) ? null : find(locations, x -> deviceId.equals(x.device_id));
        if (l == null && u != null) l = find(locations, x -> u.id.equals(x.user_id));
        if (l == null && anyAsLast && !locations.isEmpty()) l = locations.get(locations.size() - 1);
        return l;
    }

    private JsonObject locationJson(Location l) {
        if (l == null) return null;
        return obj("id", l.id, "address", l.address, "device_id", l.device_id, "latitude", l.latitude,
                "longitude", l.longitude, "user_id", l.user_id == null ? "" : l.user_id);
    }

    static double km(String lat1, String lng1, String lat2, String lng2) {
        double a1 = Math.toRadians(num(lat1)), a2 = Math.toRadians(num(lat2));
        double dLat = a2 - a1, dLng = Math.toRadians(num(lng2) - num(lng1));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private String distance(Store s, Location l) {
        return l == null ? "" : String.format(Locale.US, "%.1f km", km(l.latitude, l.longitude, s.latitude, s.longitude));
    }

    // ---- categories and stores ----

    private JsonObject storeItem(Store s, Location l) {
        Named c = categoryOf(s);
        return obj("id", s.id, "store_name", s.store_name, "image", imageUrl(s.image),
                "avarage_rating", rating(s.id, null), "distance", distance(s, l), "service_charge", s.service_charge,
                "status", "1", "admin_main_category", obj("id", c.id, "name", c.name),
                "admin_sub_categories", subCategoriesOf(s), "min_delivery_time", s.min_delivery_time,
                "max_delivery_time", s.max_delivery_time, "min_order_amount", s.min_order_amount);
    }

    private List<JsonObject> storeItems(List<Store> list, User u, String deviceId) {
        Location l = locationFor(u, deviceId, true);
        return list.stream().map(s -> storeItem(s, l)).collect(Collectors.toList());
    }

    private List<Store> recommended() {
        return stores.stream().filter(s -> s.recommended).collect(Collectors.toList());
    }

    private List<Store> bestSelling() {
        return stores.stream().filter(s -> s.sold > 0).sorted(Comparator.comparingInt((Store s) -> s.sold).reversed())
                .collect(Collectors.toList());
    }

    public synchronized JsonObject homePage(User u, String deviceId, String deviceToken) {
        if (!blank(deviceId)) deviceTokens.put(deviceId, deviceToken == null ? "" : deviceToken);
        List<JsonObject> cats = categories.stream().filter(c -> "1".equals(c.status))
                .map(c -> obj("id", c.id, "name", c.name, "image", imageUrl(c.image), "status", c.status))
                .collect(Collectors.toList());
        long count = u == null ? 0 : notifications.stream().filter(n -> n.user_id.equals(u.id)).count();
        return ok("Home page", obj("categories", cats, "recommended", storeItems(recommended(), u, deviceId),
                "bestselling", storeItems(bestSelling(), u, deviceId), "noticount", String.valueOf(count),
                "current_location", locationJson(locationFor(u, deviceId, false))));
    }

    public synchronized JsonObject parentCategory(User u, String id, String deviceId) {
        Category c = find(categories, x -> x.id.equals(id));
        if (c == null) throw fail(404, "Category not found.");
        return ok(c.name, obj("slides", c.slides.stream().map(s -> obj("image", imageUrl(s))).collect(Collectors.toList()),
                "sub_categories", c.children.stream().map(n -> obj("id", n.id, "name", n.name)).collect(Collectors.toList()),
                "current_location", locationJson(locationFor(u, deviceId, false))));
    }

    public synchronized JsonObject parentWithSubCategories() {
        List<JsonObject> cats = categories.stream().map(c -> obj("id", c.id, "name", c.name,
                "children", c.children.stream().map(n -> obj("id", n.id, "name", n.name)).collect(Collectors.toList())))
                .collect(Collectors.toList());
        List<JsonObject> ctrs = countries.stream().map(c -> obj("id", c.id, "name", c.name,
                "children", c.cities.stream().map(n -> obj("id", n.id, "name", n.name)).collect(Collectors.toList())))
                .collect(Collectors.toList());
        return ok("Categories and countries", obj("categories", cats, "countries", ctrs));
    }

    public synchronized JsonObject subcategoryStores(User u, String subId, String deviceId) {
        boolean known = categories.stream().anyMatch(c -> c.children.stream().anyMatch(n -> n.id.equals(subId)));
        if (!known) throw fail(404, "Sub category not found.");
        List<Store> list = stores.stream().filter(s -> s.sub_category_ids.contains(subId)).collect(Collectors.toList());
        return ok("Stores", storeItems(list, u, deviceId));
    }

    public synchronized JsonObject filterStores(User u, Map<String, String> p) {
        String cat = p.getOrDefault("admin_main_category", "");
        List<Store> list = stores.stream()
                .filter(s -> cat.isEmpty() || s.category_id.equals(cat))
                .filter(s -> !"1".equals(p.get("offer_and_discounts")) || offers.stream().anyMatch(o -> offerActive(o) && o.store_id.equals(s.id)))
                .filter(s -> !"1".equals(p.get("online_payment")) || "1".equals(s.accept_online_payment))
                .filter(s -> !"1".equals(p.get("newest_stores")) || s.newest)
                .collect(Collectors.toList());
        String sort = p.getOrDefault("sort_by", "");
        Comparator<Store> by;
        switch (sort.isEmpty() ? "a2z" : sort) {
            case "a2z": by = Comparator.comparing(s -> s.store_name.toLowerCase(Locale.US)); break;
            case "fastest_delivery": by = Comparator.comparingDouble((Store s) -> num(s.min_delivery_time)).thenComparingDouble(s -> num(s.max_delivery_time)); break;
            case "min_order_amount": by = Comparator.comparingDouble(s -> num(s.min_order_amount)); break;
            case "rating": by = Comparator.comparingDouble((Store s) -> num(rating(s.id, null))).reversed(); break;
            default: throw fail(422, "The selected sort is invalid.");
        }
        list.sort(by);
        return ok("Stores", storeItems(list, u, null));
    }

    public synchronized JsonObject recommendedStores(User u) { return ok("Recommended stores", storeItems(recommended(), u, null)); }

    public synchronized JsonObject bestSellingStores(User u) { return ok("Best selling stores", storeItems(bestSelling(), u, null)); }

    private boolean isFavourite(User u, String type, String id) {
        return u != null && favourites.stream().anyMatch(f -> f.user_id.equals(u.id) && f.type.equals(type) && f.item_id.equals(id));
    }

    public synchronized JsonObject storeDetails(User u, String id) {
        Store s = storeOr404(id);
        List<JsonObject> mains = s.main_categories.stream().map(m -> obj("id", m.id, "name", m.name,
                "sub_categories", m.sub_categories.stream().map(n -> obj("id", n.id, "name", n.name)).collect(Collectors.toList())))
                .collect(Collectors.toList());
        return ok(s.store_name, obj("id", s.id, "store_name", s.store_name, "image", imageUrl(s.image),
                "avarage_rating", rating(s.id, null), "reviews_count", String.valueOf(reviewsFor(s.id, null).size()),
                "distance", distance(s, locationFor(u, null, true)), "fav_status", isFavourite(u, "store", s.id),
                "admin_sub_categories", subCategoriesOf(s), "main_categories", mains,
                "min_delivery_time", s.min_delivery_time, "max_delivery_time", s.max_delivery_time,
                "service_charge", s.service_charge));
    }

    public synchronized JsonObject storeInfo(String id) {
        Store s = storeOr404(id);
        List<JsonObject> gallery = new ArrayList<>();
        for (int i = 0; i < s.gallery.size(); i++) gallery.add(obj("id", String.valueOf(i + 1), "image", imageUrl(s.gallery.get(i))));
        return ok(s.store_name, obj("id", s.id, "store_name", s.store_name, "image", imageUrl(s.image),
                "description", s.description, "avarage_rating", rating(s.id, null), "merchant_id", s.merchant_id,
                "merchant_code", s.merchant_code, "service_charge", s.service_charge,
                "min_delivery_time", s.min_delivery_time, "max_delivery_time", s.max_delivery_time,
                "min_order_amount", s.min_order_amount, "accept_online_payment", s.accept_online_payment,
                "location_address", s.location_address, "latitude", s.latitude, "longitude", s.longitude,
                "phone_code", s.phone_code, "mobile_number", s.mobile_number, "email_address", s.email_address,
                "whatsapp_phone_code", s.whatsapp_phone_code, "whatsapp_number", s.whatsapp_number,
                "instagram_link", s.instagram_link, "policy", s.policy, "opening_hours", s.opening_hours,
                "images", gallery, "admin_sub_category", subCategoriesOf(s)));
    }

    // ---- products ----

    private List<JsonObject> images(List<String> names, String key) {
        return names.stream().map(n -> obj(key, imageUrl(n))).collect(Collectors.toList());
    }

    public synchronized JsonObject storeSubcategory(String mainId) {
        for (Store s : stores) for (MainCategory m : s.main_categories) {
            if (!m.id.equals(mainId)) continue;
            List<JsonObject> subs = new ArrayList<>();
            for (Named n : m.sub_categories) {
                List<JsonObject> items = products.stream().filter(p -> p.sub_category_id.equals(n.id))
                        .map(p -> obj("id", p.id, "name", p.name, "description", p.description,
                                "avarage_rating", rating(null, p.id), "regular_price", p.price, "images", images(p.images, "url")))
                        .collect(Collectors.toList());
                subs.add(obj("id", n.id, "name", n.name, "products", items));
            }
            return ok(m.name, obj("id", m.id, "name", m.name, "sub_categories", subs));
        }
        throw fail(404, "Category not found.");
    }

    public synchronized JsonObject filterProducts(Map<String, String> p) {
        String store = p.getOrDefault("store_id", ""), main = p.getOrDefault("main_category_id", ""),
                sub = p.getOrDefault("sub_category_id", ""), sort = p.getOrDefault("sort", "");
        List<Product> list = products.stream()
                .filter(x -> store.isEmpty() || x.store_id.equals(store))
                .filter(x -> main.isEmpty() || x.main_category_id.equals(main))
                .filter(x -> sub.isEmpty() || x.sub_category_id.equals(sub))
                .collect(Collectors.toList());
        Comparator<Product> byPrice = Comparator.comparingDouble(x -> num(x.price));
        Comparator<Product> byRating = Comparator.comparingDouble(x -> num(rating(null, x.id)));
        switch (sort.isEmpty() ? "rating_high_to_low" : sort) {
            case "price_low_to_high": list.sort(byPrice); break;
            case "price_high_to_low": list.sort(byPrice.reversed()); break;
            case "rating_low_to_high": list.sort(byRating); break;
            case "rating_high_to_low": list.sort(byRating.reversed()); break;
            default: throw fail(422, "The selected sort is invalid.");
        }
        List<JsonObject> out = new ArrayList<>();
        for (Product x : list) {
            Offer o = offerFor(x);
            out.add(obj("id", x.id, "name", x.name, "description", x.description, "price", x.price,
                    "avarage_rating", rating(null, x.id), "images", images(x.images, "image"),
                    "admin_main_category", store(x.store_id).category_id, "offer_id", o == null ? "" : o.id,
                    "status", "1", "store_id", x.store_id));
        }
        return ok("Products", out);
    }

    public synchronized JsonObject productDetails(User u, String id) {
        Product x = productOr404(id);
        Store s = store(x.store_id);
        Offer o = offerFor(x);
        List<JsonObject> attrs = new ArrayList<>();
        for (Attribute a : x.attributes) {
            List<JsonObject> values = a.values.stream().map(v -> obj("id", v.id, "name", v.name, "code", v.code,
                    "price", v.price, "quantity", v.quantity, "description", v.description, "images", images(v.images, "image")))
                    .collect(Collectors.toList());
            attrs.add(obj("id", a.id, "name", a.name, "tag", a.tag, "selectedId", "", "values", values));
        }
        return ok(x.name, obj("id", x.id, "name", x.name, "description", x.description, "price", x.price,
                "offer", o == null ? "0" : o.discount_percentege, "avarage_rating", rating(null, x.id),
                "reviews_count", String.valueOf(reviewsFor(null, x.id).size()),
                "distance", distance(s, locationFor(u, null, true)),
                "delivery", s.min_delivery_time + " - " + s.max_delivery_time + " hours",
                "fav_status", isFavourite(u, "product", x.id), "store_id", x.store_id,
                "images", images(x.images, "image"), "attributes", attrs,
                "admin_sub_category_id", s.sub_category_ids.isEmpty() ? "" : s.sub_category_ids.get(0),
                "main_category_id", x.main_category_id, "sub_category_id", x.sub_category_id,
                "min_delivery_time", s.min_delivery_time, "max_delivery_time", s.max_delivery_time, "status", "1"));
    }

    public synchronized JsonObject search(Map<String, String> p) {
        String text = p.getOrDefault("text", "").trim().toLowerCase(Locale.US);
        String cat = p.getOrDefault("admin_main_category_id", "");
        List<JsonObject> foundStores = stores.stream()
                .filter(s -> cat.isEmpty() || s.category_id.equals(cat))
                .filter(s -> s.store_name.toLowerCase(Locale.US).contains(text))
                .map(s -> obj("id", s.id, "name", s.store_name, "image", imageUrl(s.image)))
                .collect(Collectors.toList());
        List<JsonObject> foundProducts = products.stream()
                .filter(x -> cat.isEmpty() || store(x.store_id).category_id.equals(cat))
                .filter(x -> x.name.toLowerCase(Locale.US).contains(text) || x.description.toLowerCase(Locale.US).contains(text))
                .map(x -> obj("id", x.id, "name", x.name, "images", images(x.images, "url")))
                .collect(Collectors.toList());
        return ok("Search results", obj("products", foundProducts, "stores", foundStores));
    }

    // ---- favourites ----

    public synchronized JsonObject toggleFavourite(User u, String type, String id) {
        String label = type.equals("store") ? "Store" : "Product";
        if (type.equals("store")) storeOr404(id); else productOr404(id);
        Favourite f = find(favourites, x -> x.user_id.equals(u.id) && x.type.equals(type) && x.item_id.equals(id));
        if (f != null) {
            favourites.remove(f);
            return ok(label + " removed from your favourites.", obj("status", false));
        }
        f = new Favourite();
        f.user_id = u.id;
        f.type = type;
        f.item_id = id;
        favourites.add(f);
        return ok(label + " added to your favourites.", obj("status", true));
    }

    public synchronized JsonObject favouriteList(User u) {
        Location l = locationFor(u, null, true);
        List<JsonObject> st = new ArrayList<>(), pr = new ArrayList<>();
        for (Favourite f : favourites) {
            if (!f.user_id.equals(u.id)) continue;
            if (f.type.equals("store")) {
                Store s = store(f.item_id);
                st.add(obj("id", s.id, "name", s.store_name, "image", imageUrl(s.image), "avarage_rating", rating(s.id, null),
                        "distance", distance(s, l), "service_charge", s.service_charge,
                        "min_delivery_time", s.min_delivery_time, "max_delivery_time", s.max_delivery_time,
                        "admin_sub_categories", subCategoriesOf(s)));
            } else {
                Product x = product(f.item_id);
                pr.add(obj("id", x.id, "name", x.name, "description", x.description, "price", x.price,
                        "images", images(x.images, "url")));
            }
        }
        return ok("Favourites", obj("products", pr, "stores", st));
    }

    // ---- cart ----

    public synchronized Cart cartOf(User u) {
        Cart c = find(carts, x -> x.user_id.equals(u.id));
        if (c == null) {
            c = new Cart();
            c.id = next("cart");
            c.user_id = u.id;
            carts.add(c);
        }
        return c;
    }

    /** Price of one unit with the chosen values, before any offer. */
    private double unitPrice(Product p, List<String> valueIds) {
        double price = num(p.price);
        for (String id : valueIds) price += num(value(p, id).price);
        return price;
    }

    private double shipping(Store s, Address a) {
        if (a == null) return 0;
        double d = km(s.latitude, s.longitude, a.latitude, a.longitude);
        return Math.round((5 + Math.max(0, d - 5)) * 100) / 100.0;
    }

    private double[] lineAmounts(Product p, List<String> valueIds, int qty) {
        double gross = unitPrice(p, valueIds) * qty;
        Offer o = offerFor(p);
        double discount = o == null ? 0 : gross * num(o.discount_percentege) / 100;
        return new double[]{gross, discount, gross - discount};
    }

    private List<JsonObject> valueJson(Product p, List<String> valueIds, String nameKey) {
        List<JsonObject> list = new ArrayList<>();
        for (Attribute a : p.attributes) for (Value v : a.values)
            if (valueIds.contains(v.id)) list.add(obj("id", v.id, "attribute", a.name, nameKey, v.name, "price", v.price));
        return list;
    }

    private JsonObject cartJson(Cart c, Address a) {
        double sub = 0;
        List<JsonObject> items = new ArrayList<>();
        for (CartItem i : c.items) {
            Product p = product(i.product_id);
            double[] m = lineAmounts(p, i.value_ids, i.quantity);
            sub += m[2];
            List<JsonObject> imgs = new ArrayList<>();
            for (int k = 0; k < p.images.size(); k++) imgs.add(obj("id", String.valueOf(k + 1), "image", imageUrl(p.images.get(k))));
            items.add(obj("id", i.id, "quantity", String.valueOf(i.quantity), "discount", money(m[1]), "subtotal", money(m[2]),
                    "product", obj("id", p.id, "name", p.name, "description", p.description, "price", p.price,
                            "image", imgs, "attributes", valueJson(p, i.value_ids, "name"))));
        }
        Store s = c.items.isEmpty() ? null : store(product(c.items.get(0).product_id).store_id);
        double service = s == null ? 0 : num(s.service_charge);
        double ship = s == null ? 0 : shipping(s, a);
        double vat = Math.round((sub + service + ship) * 5) / 100.0;
        return obj("id", c.id, "store_id", s == null ? "" : s.id, "items", items, "cart_subtotal", money(sub),
                "service_charge", money(service), "shipping_fee", money(ship), "vat", money(vat),
                "cart_total", money(sub + service + ship + vat),
                "min_order_amount", s == null ? "0" : s.min_order_amount);
    }

    private Address ownAddress(User u, String id) {
        Address a = find(addresses, x -> x.id.equals(id) && x.user_id.equals(u.id));
        if (a == null) throw fail(404, "Address not found.");
        return a;
    }

    private void checkStock(Product p, List<String> valueIds, int qty) {
        for (String id : valueIds) {
            Value v = value(p, id);
            if (num(v.quantity) < qty)
                throw fail(422, "Sorry, only " + (int) num(v.quantity) + " of " + p.name + " (" + v.name + ") left in stock.");
        }
    }

    public synchronized JsonObject cart(User u, String addressId) {
        Address a = blank(addressId) ? null : ownAddress(u, addressId);
        return ok("Cart", cartJson(cartOf(u), a));
    }

    public synchronized JsonObject addToCart(User u, Map<String, String> p) {
        require(p, "product_id", "quantity");
        Product x = productOr404(p.get("product_id"));
        int qty = (int) num(p.get("quantity"));
        if (qty < 1) throw fail(422, "The quantity must be at least 1.");
        List<String> ids = idList(p.get("values"));
        for (String id : ids) if (value(x, id) == null) throw fail(422, "The selected option is not valid for this product.");
        Cart c = cartOf(u);
        if (!c.items.isEmpty() && !product(c.items.get(0).product_id).store_id.equals(x.store_id))
            throw fail(422, "Your cart has items from another store. Empty the cart to order from this store.");
        CartItem same = find(c.items, i -> i.product_id.equals(x.id) && i.value_ids.containsAll(ids) && ids.containsAll(i.value_ids));
        int total = qty + (same == null ? 0 : same.quantity);
        checkStock(x, ids, total);
        if (same == null) {
            same = new CartItem();
            same.id = next("cartItem");
            same.product_id = x.id;
            same.value_ids = ids;
            c.items.add(same);
        }
        same.quantity = total;
        return ok(x.name + " added to your cart.", cartJson(c, null));
    }

    private CartItem ownItem(Cart c, String id) {
        CartItem i = find(c.items, x -> x.id.equals(id));
        if (i == null) throw fail(404, "Cart item not found.");
        return i;
    }

    public synchronized JsonObject updateCartItem(User u, Map<String, String> p) {
        require(p, "id", "quantity");
        Cart c = cartOf(u);
        CartItem i = ownItem(c, p.get("id"));
        int qty = (int) num(p.get("quantity"));
        if (qty < 1) throw fail(422, "The quantity must be at least 1.");
        checkStock(product(i.product_id), i.value_ids, qty);
        i.quantity = qty;
        return ok("Cart updated.", cartJson(c, null));
    }

    public synchronized JsonObject removeCartItem(User u, String id) {
        Cart c = cartOf(u);
        c.items.remove(ownItem(c, id));
        return ok("Item removed from your cart.", cartJson(c, null));
    }

    public synchronized JsonObject emptyCart(User u) {
        Cart c = cartOf(u);
        c.items.clear();
        return ok("Your cart is empty.", cartJson(c, null));
    }

    // ---- addresses ----

    private static final String[] ADDRESS_FIELDS = {"full_address", "latitude", "longitude", "address", "area", "street_name",
            "address_type", "building_name", "floor_number", "apartment_number", "special_marks", "mobile_number", "land_number"};

    private List<Address> addressesOf(User u) {
        return addresses.stream().filter(a -> a.user_id.equals(u.id)).collect(Collectors.toList());
    }

    public synchronized JsonObject addressList(User u) { return ok("Addresses", addressesOf(u)); }

    public synchronized JsonObject address(User u, String id) { return ok("Address", ownAddress(u, id)); }

    public synchronized JsonObject saveAddress(User u, String id, Map<String, String> p) {
        require(p, "full_address", "latitude", "longitude", "area", "street_name", "building_name", "mobile_number");
        String type = p.getOrDefault("address_type", "0");
        if (!type.matches("[0-3]")) throw fail(422, "The address type is not valid.");
        Address a = id == null ? new Address() : ownAddress(u, id);
        JsonObject fields = new JsonObject();
        for (String f : ADDRESS_FIELDS) fields.addProperty(f, p.getOrDefault(f, ""));
        Address parsed = new Gson().fromJson(fields, Address.class);
        parsed.id = id == null ? next("address") : id;
        parsed.user_id = u.id;
        parsed.address_type = type;
        if (id == null) addresses.add(parsed); else addresses.set(addresses.indexOf(a), parsed);
        return ok(id == null ? "Address added." : "Address updated.", parsed);
    }

    public synchronized JsonObject deleteAddress(User u, String id) {
        addresses.remove(ownAddress(u, id));
        return ok("Address deleted.", addressesOf(u));
    }

    // ---- orders ----

    public synchronized JsonObject placeOrder(User u, Map<String, String> p) {
        require(p, "cart_id", "address_id");
        Cart c = cartOf(u);
        if (!c.id.equals(p.get("cart_id"))) throw fail(422, "Your cart has changed. Please open it again.");
        if (c.items.isEmpty()) throw fail(422, "Your cart is empty.");
        Address a = ownAddress(u, p.get("address_id"));
        String pay = p.getOrDefault("payment_method", "");
        if (!pay.equals("cash") && !pay.equals("card")) throw fail(422, "Please choose a payment method.");
        JsonObject totals = cartJson(c, a);
        Store s = store(totals.get("store_id").getAsString());
        if (num(totals.get("cart_subtotal").getAsString()) < num(s.min_order_amount))
            throw fail(422, "The minimum order for " + s.store_name + " is " + s.min_order_amount + " AED.");
        if (pay.equals("card") && !"1".equals(s.accept_online_payment))
            throw fail(422, s.store_name + " does not accept card payment.");
        for (CartItem i : c.items) checkStock(product(i.product_id), i.value_ids, i.quantity);
        Order o = new Order();
        o.id = next("order");
        o.order_number = "TT" + (10000 + Integer.parseInt(o.id));
        o.user_id = u.id;
        o.store_id = s.id;
        o.payment_method = pay;
        o.message = p.getOrDefault("message", "");
        o.date = now();
        o.status = "1";
        o.address = new Gson().fromJson(new Gson().toJson(a), Address.class);
        for (CartItem i : c.items) {
            Product x = product(i.product_id);
            double[] m = lineAmounts(x, i.value_ids, i.quantity);
            OrderLine l = new OrderLine();
            l.product_id = x.id;
            l.quantity = i.quantity;
            l.value_ids = new ArrayList<>(i.value_ids);
            l.unit_price = money(unitPrice(x, i.value_ids));
            l.total = money(m[0]);
            l.discount = money(m[1]);
            l.subtotal = money(m[2]);
            o.lines.add(l);
            moveStock(x, i.value_ids, -i.quantity);
            x.sold += i.quantity;
        }
        o.sub_total = totals.get("cart_subtotal").getAsString();
        o.service_charge = totals.get("service_charge").getAsString();
        o.shipping_price = totals.get("shipping_fee").getAsString();
        o.vat = totals.get("vat").getAsString();
        o.total = totals.get("cart_total").getAsString();
        s.sold++;
        orders.add(o);
        carts.remove(c);
        notify(u.id, "Order placed", "Your order #" + o.order_number + " from " + s.store_name + " has been placed.", "order", o.id);
        return ok("Your order #" + o.order_number + " has been placed.", null);
    }

    private void moveStock(Product x, List<String> valueIds, int by) {
        for (String id : valueIds) {
            Value v = value(x, id);
            v.quantity = String.valueOf((int) num(v.quantity) + by);
        }
    }

    private JsonObject orderJson(Order o, boolean details) {
        Store s = store(o.store_id);
        List<JsonObject> lines = new ArrayList<>();
        for (OrderLine l : o.lines) {
            Product x = product(l.product_id);
            lines.add(obj("id", x.id, "name", x.name, "description", x.description, "quantity", String.valueOf(l.quantity),
                    "price", l.unit_price, "discount", l.discount, "subtotal", l.subtotal, "total", l.total,
                    "images", images(x.images, "image"), "attributes", valueJson(x, l.value_ids, "value")));
        }
        JsonObject j = obj("id", o.id, "order_number", o.order_number, "date", o.date, "status", o.status,
                "status_name", STATUS_NAMES[Integer.parseInt(o.status)], "store_id", s.id, "store_name", s.store_name,
                "merchant_id", s.merchant_id, "user_id", o.user_id, "service_charge", o.service_charge, "total", o.total,
                "products", lines);
        if (details) {
            j.addProperty("payment_method", o.payment_method);
            j.addProperty("message", o.message);
            j.addProperty("sub_total", o.sub_total);
            j.addProperty("shipping_price", o.shipping_price);
            j.addProperty("vat", o.vat);
            j.add("address", new Gson().toJsonTree(o.address));
        }
        return j;
    }

    private static boolean isPast(Order o) { return o.status.equals("4") || o.status.equals("5") || o.status.equals("6"); }

    public synchronized JsonObject orderList(User u, boolean past) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.user_id.equals(u.id) && isPast(o) == past) list.add(orderJson(o, false));
        }
        return ok(past ? "Past orders" : "Current orders", list);
    }

    private Order ownOrder(User u, String id) {
        Order o = find(orders, x -> x.id.equals(id) && x.user_id.equals(u.id));
        if (o == null) throw fail(404, "Order not found.");
        return o;
    }

    public synchronized JsonObject orderDetails(User u, String id) { return ok("Order details", orderJson(ownOrder(u, id), true)); }

    public synchronized JsonObject updateOrder(User u, String id, Map<String, String> p) {
        Order o = ownOrder(u, id);
        if (!"5".equals(p.get("status_id"))) throw fail(403, "You can only cancel an order.");
        if (!o.status.equals("1")) throw fail(422, "This order can no longer be cancelled.");
        setOrderStatus(o.id, "5");
        return ok("Your order #" + o.order_number + " has been cancelled.", null);
    }

    /** Moves an order to a status (1..7) as the shop would, and tells the user. Tests use this for the shop's side. */
    public synchronized void setOrderStatus(String orderId, String status) {
        Order o = find(orders, x -> x.id.equals(orderId));
        if (status.equals("5") || status.equals("6"))
            for (OrderLine l : o.lines) moveStock(product(l.product_id), l.value_ids, l.quantity);
        o.status = status;
        notify(o.user_id, "Order " + STATUS_NAMES[Integer.parseInt(status)].toLowerCase(Locale.US),
                "Your order #" + o.order_number + " is now " + STATUS_NAMES[Integer.parseInt(status)].toLowerCase(Locale.US) + ".",
                "order", o.id);
    }

    // ---- reviews ----

    public synchronized JsonObject review(User u, String type, Map<String, String> p) {
        String key = type.equals("store") ? "store_id" : "product_id";
        require(p, key, "rate", "order_id");
        Order o = ownOrder(u, p.get("order_id"));
        String id = p.get(key);
        boolean inOrder = type.equals("store") ? o.store_id.equals(id) : o.lines.stream().anyMatch(l -> l.product_id.equals(id));
        if (!inOrder) throw fail(422, "This " + type + " is not part of the order.");
        if (!o.status.equals("4")) throw fail(422, "You can rate once the order is delivered.");
        int rate = (int) num(p.get("rate"));
        if (rate < 0 || rate > 5) throw fail(422, "The rate must be between 0 and 5.");
        if (reviews.stream().anyMatch(r -> o.id.equals(r.order_id) && id.equals(type.equals("store") ? r.store_id : r.product_id)))
            throw fail(422, "You have already rated this " + type + " for this order.");
        Review r = new Review();
        r.id = next("review");
        r.store_id = type.equals("store") ? id : "";
        r.product_id = type.equals("store") ? "" : id;
        r.order_id = o.id;
        r.user_id = u.id;
        r.user_name = u.first_name + " " + (u.last_name.isEmpty() ? "" : u.last_name.charAt(0) + ".");
        r.rate = String.valueOf(rate);
        r.review = p.getOrDefault("review", "");
        r.date = today();
        reviews.add(r);
        return ok("Thank you for your review.", null);
    }

    public synchronized JsonObject reviewList(String storeId, String productId) {
        if (storeId != null) storeOr404(storeId); else productOr404(productId);
        List<Review> list = reviewsFor(storeId, productId);
        List<JsonObject> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Review r = list.get(i);
            out.add(obj("id", r.id, "rate", r.rate, "review", r.review, "user_name", r.user_name, "date", r.date));
        }
        return ok("Reviews", obj("avarage_rating", rating(storeId, productId), "count", String.valueOf(list.size()), "reviews", out));
    }

    public synchronized JsonObject notifyMe(User u, Map<String, String> p) {
        require(p, "product_id");
        Product x = productOr404(p.get("product_id"));
        List<String> ids = idList(p.get("values"));
        for (String id : ids) if (value(x, id) == null) throw fail(422, "The selected option is not valid for this product.");
        NotifyRequest n = new NotifyRequest();
        n.id = next("notify");
        n.user_id = u.id;
        n.product_id = x.id;
        n.value_ids = ids;
        notifyRequests.add(n);
        return ok("We will let you know when " + x.name + " is back in stock.", null);
    }

    // ---- notifications ----

    public synchronized Notification notify(String userId, String title, String message, String type, String typeId) {
        Notification n = new Notification();
        n.id = next("notification");
        n.user_id = userId;
        n.title = title;
        n.message = message;
        n.date_time = now();
        n.type = type;
        n.type_id = typeId;
        n.url = "";
        notifications.add(n);
        return n;
    }

    public synchronized JsonObject notificationList(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (u != null && n.user_id.equals(u.id))
                list.add(obj("id", n.id, "title", n.title, "message", n.message, "date_time", n.date_time,
                        "type", n.type, "type_id", n.type_id, "url", n.url));
        }
        return ok("Notifications", list);
    }

    public synchronized JsonObject clearNotifications(User u) {
        if (u != null) notifications.removeIf(n -> n.user_id.equals(u.id));
        return ok("All notifications cleared.", null);
    }

    // ---- offers, FAQs, pages, countries, app info, contact ----

    public synchronized JsonObject showOffers() {
        return ok("Offers", offers.stream().filter(this::offerActive).map(o -> obj("id", o.id, "name", o.name,
                "image", imageUrl(o.image), "discount_percentege", o.discount_percentege, "end_date", o.discount_end))
                .collect(Collectors.toList()));
    }

    public synchronized JsonObject offerDetails(String id) {
        Offer o = find(offers, x -> x.id.equals(id) && offerActive(x));
        if (o == null) throw fail(404, "Offer not found.");
        Store s = store(o.store_id);
        List<JsonObject> all = new ArrayList<>(), specific = new ArrayList<>();
        for (Product x : products) {
            if (!x.store_id.equals(s.id)) continue;
            JsonObject j = obj("id", x.id, "name", x.name, "description", x.description, "images", images(x.images, "image"));
            all.add(j);
            if (!"1".equals(o.all_products) && o.product_ids.contains(x.id)) specific.add(j);
        }
        return ok(o.name, obj("id", o.id, "name", o.name, "discount_percentege", o.discount_percentege,
                "discount_start", o.discount_start, "discount_end", o.discount_end, "status", o.status,
                "all_products", o.all_products,
                "store", obj("id", s.id, "store_name", s.store_name, "image", imageUrl(s.image), "admin_sub_categories", subCategoriesOf(s)),
                "specific_products", specific, "products", "1".equals(o.all_products) ? all : specific));
    }

    public synchronized JsonObject faqList() { return ok("FAQs", faqs); }

    public synchronized JsonObject page(String slug) {
        Page pg = find(pages, x -> x.slug.equals(slug));
        if (pg == null) throw fail(404, "Page not found.");
        return ok(slug, pg);
    }

    public synchronized JsonObject countryList() { return ok("Countries", countries); }

    public synchronized JsonObject appInfoReply() {
        JsonObject d = appInfo.deepCopy();
        d.addProperty("logo", imageUrl(d.get("logo").getAsString()));
        return ok("App info", d);
    }

    public synchronized JsonObject contact(User u, Map<String, String> p) {
        require(p, "message");
        ContactMessage m = new ContactMessage();
        m.id = next("contact");
        m.message = p.get("message");
        if (u != null) {
            m.user_id = u.id;
            m.name = u.first_name + " " + u.last_name;
            m.email = u.email;
            m.phone_number = u.phone;
        } else {
            require(p, "name", "email");
            m.user_id = "";
            m.name = p.get("name");
            m.email = p.get("email");
            m.phone_number = p.getOrDefault("phone_number", "");
        }
        contactMessages.add(m);
        return ok("Thank you, we will get back to you soon.", null);
    }
}
