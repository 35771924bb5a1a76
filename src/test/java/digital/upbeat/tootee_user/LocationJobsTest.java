package digital.upbeat.tootee_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import digital.upbeat.tootee_user.activity.HostPage;
import digital.upbeat.tootee_user.activity.PickLocation;
import digital.upbeat.tootee_user.activity.ShareLocation;
import digital.upbeat.tootee_user.stubserver.ApiStore;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 1: share the device's location on first run (share my location / choose manually), and later from Home. */
@Config(shadows = LocationJobsTest.LocationPermissionChecked.class)
public class LocationJobsTest extends AppTestBase {
    private static final String PLACE = "Corniche Road, Abu Dhabi";

    /** As on a phone, the system refuses the last known location to an app without a location permission. */
    @Implements(LocationManager.class)
    public static class LocationPermissionChecked extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            Context app = RuntimeEnvironment.getApplication();
            if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("uid does not have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    @Before
    public void permission() {
        // the phone's geocoder service: every position is on the Corniche
        Address answer = new Address(Locale.getDefault());
        answer.setAddressLine(0, PLACE);
        GeocoderAnswer.answer = Collections.singletonList(answer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Taps the button that opens PickLocation and runs it: the phone knows `here` (its last network location) or the
     * user moves the map to `to` and confirms; the picker's result is handed back to `share`.
     */
    private PickLocation pick(Activity share, int button, Location here, LatLng to) {
        click(share, button);
        IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
        ActivityController<PickLocation> controller = Robolectric.buildActivity(PickLocation.class, started.intent);
        if (here != null) {
            LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        }
        PickLocation pick = controller.setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await("the map", () -> map[0] != null);
        if (to != null) {
            map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(to, 15f));
            String place = GeocoderAnswer.answer.get(0).getAddressLine(0);
            await("the address", () -> place.equals(text(pick, R.id.pick_location_txt)));
        }
        if (here == null) click(pick, R.id.pick_confirm_location);
        if (pick.isFinishing()) {
            shadowOf(share).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
            awaitReply();
        }
        return pick;
    }

    private ApiStore.Location posted() {
        return store.locations.stream().filter(l -> "device-1".equals(l.device_id)).findFirst().orElse(null);
    }

    private void assertPostedAndHome(Activity share, String lat, String lng) {
        ApiStore.Location l = posted();
        assertEquals(lat + "," + lng + " " + PLACE, l.latitude + "," + l.longitude + " " + l.address);
        Intent next = nextStarted(share);
        assertEquals(HostPage.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(share.isFinishing());
        assertFalse("the first run is over", prefs().getInitialTime());
    }

    @Test
    public void shareMyLocationOnFirstRun() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.4539);
        here.setLongitude(54.3773);
        ShareLocation share = launch(ShareLocation.class, null);
        PickLocation pick = pick(share, R.id.shareMyLocation, here, null);
        assertTrue("no confirm tap is needed", pick.isFinishing());
        assertPostedAndHome(share, "24.4539", "54.3773");
    }

    @Test
    public void chooseLocationManuallyOnFirstRun() {
        ShareLocation share = launch(ShareLocation.class, null);
        pick(share, R.id.chooseLocationManually, null, new LatLng(24.4539, 54.3773));
        assertPostedAndHome(share, "24.4539", "54.3773");
    }

    @Test
    public void changeLocationFromHomeAndShopsRefetchesThem() {
        notFirstRun();
        HostPage host = launch(HostPage.class, null);
        awaitReply();
        String before = text(host, R.id.currentLocation);
        assertNotEquals(PLACE, before);
        changeLocation(host, "Home", new LatLng(24.4539, 54.3773));
        assertEquals(PLACE, text(host, R.id.currentLocation));
        tap(shown(host).requireView(), "Food");
        awaitReply();
        assertEquals(PLACE, text(shown(host).requireView(), R.id.currentLocation));
        GeocoderAnswer.answer.get(0).setAddressLine(0, "Marina Walk, Dubai");
        changeLocation(host, "Shops", new LatLng(25.0805, 55.1403));
        assertEquals("Marina Walk, Dubai", text(shown(host).requireView(), R.id.currentLocation));
    }

    /** The screen's location row, a manual pick, and ShareLocation's result handed back: the screen fetches again. */
    private void changeLocation(HostPage host, String screen, LatLng to) {
        click(shown(host).requireView(), R.id.updateMyLocation);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen, started.intent.getStringExtra("viaFrom"));
        ShareLocation share = launch(ShareLocation.class, started.intent);
        pick(share, R.id.chooseLocationManually, null, to);
        assertEquals(String.valueOf(to.getLatitude()), posted().latitude);
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        shadowOf(host).receiveResult(started.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        awaitReply();
    }

    @Test
    public void noPositionOrCancelledPickPostsNothing() {
        ShareLocation share = launch(ShareLocation.class, null);
        // share my location while the phone knows no position: the map comes to rest at 0,0, which is no place,
        // so the picker waits (a confirm tap there does nothing either)
        PickLocation mine = pick(share, R.id.shareMyLocation, null, null);
        assertFalse(mine.isFinishing());
        // no device location and no map move yet: confirm keeps the picker open
        PickLocation pick = pick(share, R.id.chooseLocationManually, null, null);
        assertFalse(pick.isFinishing());
        // backing out of the picker gives RESULT_CANCELED: nothing is posted, the screen stays
        pick.onBackPressed();
        shadowOf(share).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        awaitReply();
        assertTrue(server.requests.isEmpty());
        assertFalse(share.isFinishing());
        assertTrue(prefs().getInitialTime());
    }

    @Test
    public void withoutPermissionOrConnection() throws Exception {
        // the user has not allowed the location: the picker opens all the same and a manual pick goes on
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShareLocation share = launch(ShareLocation.class, null);
        // to a post that fails without a connection: the alert, and the screen stays for another try
        offline();
        pick(share, R.id.chooseLocationManually, null, new LatLng(24.4539, 54.3773));
        assertOfflineAlert();
        assertFalse(share.isFinishing());
        assertTrue(prefs().getInitialTime());
        online();
        pick(share, R.id.chooseLocationManually, null, new LatLng(24.4539, 54.3773));
        assertPostedAndHome(share, "24.4539", "54.3773");
    }
}
