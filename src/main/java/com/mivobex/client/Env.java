package com.mivobex.client;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Collects device environment data (identity hashes, key attestation chain, input devices, display, capture state) as JSON strings. */
public final class Env {
    /** Screen recording state: -2 before the first registration, -1 unknown, 0 not recorded, 1 recorded. */
    private static volatile int screenCaptureState = -2;
    private static volatile boolean captureRegistered;
    private static final AtomicInteger captureCount = new AtomicInteger();
    /** The activity holding the screenshot callback; a later activity takes it over once that one is destroyed. */
    private static WeakReference<Activity> captureActivity = new WeakReference<>(null);

    private Env() {}

    /** SHA-256 hex of the first package signature; "" when there is none, null on failure. */
    private static String signatureDigest(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) return "";
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(packageInfo.signatures[0].toByteArray());
            return toHex(digest);
        } catch (Throwable error) {
            return null;
        }
    }

    /** Device identity as JSON: keys[0] is the hash salt, keys[1..11] are the keys. Returns "{}" on failure. */
    public static String deviceInfoJson(Context context, String[] keys) {
        try {
            Context appContext = context.getApplicationContext();
            String salt = keys[0];
            JSONObject device = new JSONObject();
            String androidId = getSecureSetting(appContext, Settings.Secure.ANDROID_ID);
            String[] drm = getDrmIds();
            device.put(keys[1], androidId != null ? hashWithSalt(salt, androidId) : JSONObject.NULL);
            device.put(keys[2], drm[0] != null ? hashWithSalt(salt, drm[0]) : JSONObject.NULL);
            device.put(keys[3], drm[1]);
            device.put(keys[4], hashWithSalt(salt, hardwareFingerprint(appContext)));
            device.put(keys[5], truncate(Build.FINGERPRINT, 200));
            String digest = signatureDigest(appContext);
            device.put(keys[6], digest == null ? JSONObject.NULL : digest);
            JSONObject input = new JSONObject();
            int[] inputCounts = inputDeviceCounts(appContext);
            input.put(keys[8], inputCounts[0]);
            input.put(keys[9], inputCounts[1]);
            input.put(keys[10], accessibilityServiceCount(appContext));
            device.put(keys[7], input);
            device.put(keys[11], sensorCount(appContext));
            return device.toString();
        } catch (Throwable error) {
            return "{}";
        }
    }

    /** Generates a throwaway attested EC key under alias outcome[0] and returns outcome[1] followed by the comma-joined Base64 certificate chain (at most 8 entries). On failure returns outcome[2] plus outcome[3] or the exception's class name; "" when the arguments are missing. */
    public static String attestationChain(String challenge, String[] outcome) {
        String alias = outcome != null && outcome.length >= 4 ? outcome[0] : null;
        if (alias == null) return "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            try { keyStore.deleteEntry(alias); } catch (Throwable ignored) {}
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge.getBytes(StandardCharsets.UTF_8))
                    .build());
            generator.generateKeyPair();
            Certificate[] chain = keyStore.getCertificateChain(alias);
            try { keyStore.deleteEntry(alias); } catch (Throwable ignored) {}
            if (chain == null || chain.length == 0) return outcome[2] + outcome[3];
            StringBuilder builder = new StringBuilder(outcome[1]);
            for (int index = 0; index < chain.length && index < 8; index++) {
                if (index > 0) builder.append(',');
                builder.append(Base64.encodeToString(chain[index].getEncoded(), Base64.NO_WRAP));
            }
            return builder.toString();
        } catch (Throwable error) {
            return outcome[2] + truncate(error.getClass().getSimpleName(), 48);
        }
    }

    /** Connected touchscreen devices as a JSON array, capped at six entries. */
    public static String inputDevicesJson(Context context, String[] keys) {
        JSONArray devices = new JSONArray();
        try {
            InputManager inputManager = (InputManager) context.getApplicationContext().getSystemService(Context.INPUT_SERVICE);
            for (int deviceId : inputManager.getInputDeviceIds()) {
                InputDevice device = inputManager.getInputDevice(deviceId);
                if (device == null || (device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN) {
                    continue;
                }
                if (devices.length() >= 6) break;
                JSONObject entry = new JSONObject();
                entry.put(keys[0], deviceId);
                entry.put(keys[1], truncate(device.getName(), 40));
                entry.put(keys[2], String.format(Locale.ROOT, "%04x:%04x", device.getVendorId() & 0xffff, device.getProductId() & 0xffff));
                entry.put(keys[3], Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? device.isExternal() : JSONObject.NULL);
                String descriptor = device.getDescriptor();
                entry.put(keys[4], descriptor != null ? truncate(descriptor, 12) : JSONObject.NULL);
                devices.put(entry);
            }
        } catch (Throwable error) {
            // Returns the devices collected so far.
        }
        return devices.toString();
    }

    /** Default display size: real metrics and the physical size of the current mode. */
    public static String displayJson(Context context, String[] keys) {
        try {
            Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            Display.Mode mode = display.getMode();
            JSONObject environment = new JSONObject();
            environment.put(keys[0], metrics.widthPixels);
            environment.put(keys[1], metrics.heightPixels);
            environment.put(keys[2], mode.getPhysicalWidth());
            environment.put(keys[3], mode.getPhysicalHeight());
            return environment.toString();
        } catch (Throwable error) {
            return "{}";
        }
    }

    /** Screen recording state, screenshot count (API 34+) and salted hashes of enabled accessibility service ids; -1 where a signal is unavailable. */
    public static String securityStateJson(Context context, String[] keys) {
        if (keys == null || keys.length < 4) return "";
        try {
            if (context instanceof Activity) {
                registerCaptureCallbacks((Activity) context);
            }
            JSONObject state = new JSONObject();
            state.put(keys[1], screenCaptureState < -1 ? -1 : screenCaptureState);
            state.put(keys[2], captureRegistered ? captureCount.get() : -1);
            JSONArray services = new JSONArray();
            for (String serviceId : enabledAccessibilityServices(context.getApplicationContext())) {
                if (services.length() >= 8) break;
                services.put(truncate(hashWithSalt(keys[0], serviceId), 16));
            }
            state.put(keys[3], services);
            return state.toString();
        } catch (Throwable error) {
            return "{}";
        }
    }

    private static int sensorCount(Context context) {
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            return sensorManager.getSensorList(Sensor.TYPE_ALL).size();
        } catch (Throwable error) {
            return -1;
        }
    }

    /** Returns {all input devices, virtual input devices}. */
    private static int[] inputDeviceCounts(Context context) {
        int deviceCount = 0;
        int virtualCount = 0;
        try {
            InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            for (int deviceId : inputManager.getInputDeviceIds()) {
                InputDevice device = inputManager.getInputDevice(deviceId);
                if (device != null) {
                    deviceCount++;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && device.isVirtual()) {
                        virtualCount++;
                    }
                }
            }
        } catch (Throwable error) {
            // Returns the counts collected so far.
        }
        return new int[]{deviceCount, virtualCount};
    }

    private static int accessibilityServiceCount(Context context) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            return accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size();
        } catch (Throwable error) {
            return -1;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Private helpers.                                                      */
    /* ------------------------------------------------------------------ */

    /** Returns {Widevine device unique id as hex or null, security level}. */
    private static String[] getDrmIds() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(new UUID(-1301668207276963122L, -6645017420763422227L));
            String hwId = null;
            String drmLevel = "none";
            byte[] hwIdBytes = drm.getPropertyByteArray("deviceUniqueId");
            if (hwIdBytes != null && hwIdBytes.length > 0) hwId = toHex(hwIdBytes);
            try {
                String level = drm.getPropertyString("securityLevel");
                if (level != null && !level.isEmpty()) drmLevel = level;
            } catch (Throwable ignored) {
            }
            return new String[]{hwId, truncate(drmLevel, 8)};
        } catch (Throwable error) {
            return new String[]{null, "none"};
        } finally {
            if (drm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) drm.close(); else drm.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static List<String> enabledAccessibilityServices(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            for (AccessibilityServiceInfo service : accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                String id = service.getId();
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (Throwable error) {
            // Returns the ids collected so far.
        }
        return ids;
    }

    private static String getSecureSetting(Context context, String key) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), key);
        } catch (Throwable error) {
            return null;
        }
    }

    private static String hardwareFingerprint(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.FINGERPRINT).append('|').append(Build.BOARD).append('|').append(Build.HARDWARE).append('|');
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            builder.append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append('@').append(metrics.densityDpi).append('|');
        } catch (Throwable ignored) {
        }
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            builder.append(sensorManager.getSensorList(Sensor.TYPE_ALL).size()).append('|');
        } catch (Throwable ignored) {
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            builder.append(memoryInfo.totalMem);
        } catch (Throwable ignored) {
        }
        return builder.toString();
    }

    private static synchronized void registerCaptureCallbacks(Activity activity) {
        Activity registered = captureActivity.get();
        if (registered != null && !registered.isDestroyed()) return; // once per living activity
        boolean first = screenCaptureState == -2;
        if (first) screenCaptureState = -1; // UNKNOWN unless proven otherwise
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        captureActivity = new WeakReference<>(activity);
        captureRegistered = false;
        Executor executor = activity.getMainExecutor();
        try {
            Class<?> callbackClass = Class.forName("android.app.Activity$ScreenCaptureCallback");
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if ("onScreenCaptured".equals(name)) captureCount.incrementAndGet();
                            else if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            else if ("equals".equals(name)) return args != null && args.length == 1 && args[0] == proxy;
                            else if ("toString".equals(name)) return "cb";
                            return null;
                        }
                    });
            Method register = Activity.class.getMethod("registerScreenCaptureCallback", Executor.class, callbackClass);
            register.invoke(activity, executor, callback);
            captureRegistered = true;
        } catch (Throwable ignored) {
        }
        // The recording callback is process-wide, so it is added on the first call alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || !first) return;
        try {
            final WindowManager windowManager = activity.getWindowManager();
            Consumer<Integer> consumer = new Consumer<Integer>() {
                @Override
                public void accept(Integer value) {
                    screenCaptureState = value != null && value == WindowManager.SCREEN_RECORDING_STATE_VISIBLE ? 1 : 0;
                }
            };
            Method registerRecording = WindowManager.class.getMethod("addScreenRecordingCallback", Executor.class, Consumer.class);
            Object state = registerRecording.invoke(windowManager, executor, consumer);
            screenCaptureState = state instanceof Integer && (Integer) state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE ? 1 : 0;
        } catch (Throwable ignored) {
        }
    }

    private static String hashWithSalt(String salt, String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest((salt + '\u0000' + value).getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (Throwable error) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    private static String truncate(String value, int maxLength) {
        if (value == null) return "";
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
