package com.mivobex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.IScreenCaptureObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.InputDevice;
import android.view.accessibility.AccessibilityManager;

import com.mivobex.stubs.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String sha256(String text) throws Exception {
        return LibUpdaterTest.sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private void touchscreens(int count) {
        for (int i = 1; i <= count; i++) {
            shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(i)
                    .setName("touch " + i).setVendorId(0x1a).setProductId(0x2b0 + i).setDescriptor("descriptor-of-" + i)
                    .setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        }
    }

    private void accessibilityServices(int count) {
        List<AccessibilityServiceInfo> services = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AccessibilityServiceInfo service = new AccessibilityServiceInfo();
            ReflectionHelpers.callInstanceMethod(service, "setComponentName",
                    ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName("reader.app", "Service" + i)));
            services.add(service);
        }
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(services);
    }

    @Test
    public void deviceDataAndAttestationChain() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        byte[] signature = {1, 2, 3, 4};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(signature)};
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        touchscreens(2);
        accessibilityServices(1);

        JSONObject device = new JSONObject(Env.deviceInfoJson(app,
                new String[] {"salt", "aid", "drm", "level", "hw", "fp", "sig", "input", "all", "virtual", "a11y", "sensors"}));
        assertEquals(sha256("salt\u0000a1b2c3"), device.getString("aid"));
        assertEquals(LibUpdaterTest.sha256(signature), device.getString("sig"));
        assertEquals(2, device.getJSONObject("input").getInt("all"));
        assertEquals(1, device.getJSONObject("input").getInt("a11y"));
        assertEquals(2, device.getInt("sensors"));

        Security.addProvider(new AndroidKeyStoreProvider());
        String chain;
        try {
            chain = Env.attestationChain("challenge-123", new String[] {"attest", "ok:", "failed:", "empty"});
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
        assertTrue(chain, chain.startsWith("ok:"));
        String[] certificates = chain.substring(3).split(",");
        assertEquals(2, certificates.length);
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certificates[0], Base64.DEFAULT)));
        String extension = new String(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), StandardCharsets.ISO_8859_1);
        assertTrue(extension.contains("challenge-123"));
    }

    @Test
    public void attestationChainFailures() {
        assertEquals("", Env.attestationChain("c", new String[] {"attest", "ok:", "failed:"}));
        assertEquals("failed:KeyStoreException", Env.attestationChain("c", new String[] {"attest", "ok:", "failed:", "empty"}));
    }

    @Test
    public void inputDevicesKeepsSixTouchscreens() throws Exception {
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(99)
                .setName("keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        touchscreens(7);
        JSONArray devices = new JSONArray(Env.inputDevicesJson(app, new String[] {"id", "name", "vp", "ext", "desc"}));
        assertEquals(6, devices.length());
        JSONObject first = devices.getJSONObject(0);
        assertEquals(1, first.getInt("id"));
        assertEquals("001a:02b1", first.getString("vp"));
        assertEquals("descriptor-o", first.getString("desc"));
    }

    @Test
    public void displayGivesRealAndPhysicalSize() throws Exception {
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2400);
        JSONObject json = new JSONObject(Env.displayJson(app, new String[] {"w", "h", "pw", "ph"}));
        assertEquals(1080, json.getInt("w"));
        assertEquals(2400, json.getInt("h"));
        assertEquals(display.getMode().getPhysicalWidth(), json.getInt("pw"));
        assertEquals(display.getMode().getPhysicalHeight(), json.getInt("ph"));
    }

    @Test
    public void securityStateHashesEightServices() throws Exception {
        assertEquals("", Env.securityStateJson(app, new String[] {"salt", "rec", "shots"}));
        accessibilityServices(9);
        JSONObject state = new JSONObject(Env.securityStateJson(app, new String[] {"salt", "rec", "shots", "a11y"}));
        JSONArray services = state.getJSONArray("a11y");
        assertEquals(8, services.length());
        assertEquals(sha256("salt\u0000reader.app/Service0").substring(0, 16), services.getString(0));
    }

    @Test
    public void screenshotsCountOnALaterActivity() throws Exception {
        String[] outcome = {"salt", "rec", "shots", "a11y"};
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Env.securityStateJson(first.get(), outcome);
        first.destroy();
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        int shots = new JSONObject(Env.securityStateJson(later, outcome)).getInt("shots");
        IScreenCaptureObserver observer = ReflectionHelpers.getField(
                ReflectionHelpers.getField(later, "mScreenCaptureCallbackHandler"), "mObserver");
        observer.onScreenCaptured();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shots + 1, new JSONObject(Env.securityStateJson(later, outcome)).getInt("shots"));
    }
}
