package com.mivobex.client;

import static com.mivobex.client.CrashParseTest.field;
import static com.mivobex.client.CrashParseTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import com.mivobex.stubs.CrashCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EvoCrashTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "crash");

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The game's log of an earlier run, last written an hour ago. */
    private void log(String text, long age) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "UnrealGame/Evolution/Evolution/Saved/Logs/Evolution.log");
        write(file, text);
        file.setLastModified(System.currentTimeMillis() - age);
    }

    private List<JSONObject> pending() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        File[] files = new File(dir, "pending").listFiles((d, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files) reports.add(new JSONObject(read(file)));
        return reports;
    }

    private void exit(int reason, long time, byte[] trace) {
        ApplicationExitInfoBuilder builder = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setTimestamp(time).setProcessName(app.getPackageName()).setImportance(100);
        if (trace != null) builder.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(builder.build());
    }

    @Test
    public void previousRunsJavaCrashIsFiledAndDelivered() throws Exception {
        write(new File(dir, "last"), "1");
        write(new File(dir, "java.txt"), "java.lang.IllegalStateException: token=abc123\n\tat Game.run(Game.java:1)\n");
        log("LogInit: started\nthe last line\n", 3_600_000);

        EvoCrash.gather(app, dir);
        File[] files = new File(dir, "pending").listFiles();
        assertEquals(1, files.length);
        String json = read(files[0]);
        JSONObject report = new JSONObject(json);
        assertEquals("crash_java", report.getString("reason"));
        assertEquals("android", report.getString("platform"));
        assertEquals("android 35", report.getString("os"));
        assertEquals(36, report.getString("install").length());
        assertTrue(report.getString("text").startsWith("java.lang.IllegalStateException: token=<cut>\n"));
        assertEquals("LogInit: started\nthe last line\n", report.getString("log"));
        assertFalse(new File(dir, "java.txt").exists());

        CrashCollector collector = new CrashCollector(18765, tmp.newFolder());
        try {
            EvoCrash.send(app, dir);
        } finally {
            collector.stop();
        }
        assertEquals(1, collector.reports().length);
        assertEquals(json, read(collector.reports()[0]));
        assertEquals(0, new File(dir, "pending").listFiles().length);
    }

    @Test
    public void firstRunFilesNothingButRecordsWhereItStands() throws Exception {
        write(new File(dir, "java.txt"), "java.lang.Error\n");
        log("[redux] alive: 1, battle\n", 3_600_000);
        EvoCrash.gather(app, dir);
        assertEquals(0, pending().size());
        assertTrue(new File(dir, "last").exists());
        assertTrue(new File(dir, "lastlog").exists());
        assertFalse(new File(dir, "java.txt").exists());
    }

    @Test
    public void exitRecordsGiveTheirReports() throws Exception {
        File apk = tmp.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libUnreal.so"));
            zip.write(CrashParseTest.elf(new byte[] {(byte) 0xab, (byte) 0xcd}));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        byte[] ours = field(4, message(field(1, 0x1000), field(4, "tick"), field(5, 16),
                field(6, "/data/app/base.apk!libUnreal.so"), field(8, "ABCD")));
        byte[] libc = field(4, message(field(1, 0x2000), field(6, "/system/lib64/libc.so"), field(8, "ff")));
        byte[] tombstone = message(field(6, 42),
                field(16, message(field(1, 7), field(2, message(field(2, "Other"), libc)))),
                field(10, message(field(1, 11), field(2, "SIGSEGV"), field(4, "SEGV_MAPERR"), field(9, 16), field(8, 1))),
                field(14, "abort token=1"), field(15, message(field(1, "null pointer dereference"))),
                field(16, message(field(1, 42), field(2, message(field(2, "GameThread"), ours, libc)))));
        String anr = "\"GameThread\" prio=5 tid=20\n  at Engine.tick\n\n\"Binder:1\" prio=5\n  at Binder.run\n\n"
                + "\"main\" prio=5 tid=1\n  at Game.loop\n";
        write(new File(dir, "last"), "1");
        write(new File(dir, "java.txt"), "java.lang.Error: boom\n");
        exit(ApplicationExitInfo.REASON_CRASH, 1000, null);
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2000, null);
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3000, tombstone);
        exit(ApplicationExitInfo.REASON_ANR, 4000, anr.getBytes(StandardCharsets.UTF_8));

        EvoCrash.gather(app, dir);
        Map<String, JSONObject> byReason = new LinkedHashMap<>();
        for (JSONObject report : pending()) byReason.put(report.getString("reason"), report);
        assertEquals(3, pending().size());
        assertEquals(new HashSet<>(Arrays.asList("anr", "crash_native", "crash_java")), byReason.keySet());
        assertEquals("4000", read(new File(dir, "last")));

        assertTrue(byReason.get("crash_java").getString("text").startsWith("java.lang.Error: boom"));

        JSONObject crash = byReason.get("crash_native");
        assertEquals(11, crash.getInt("signo"));
        assertEquals("SIGSEGV", crash.getString("signal"));
        assertEquals("0x10", crash.getString("fault"));
        assertEquals("abort token=<cut>", crash.getString("abort"));
        assertEquals("null pointer dereference", crash.getString("cause"));
        assertEquals("GameThread", crash.getString("thread"));
        JSONArray frames = crash.getJSONArray("frames");
        assertEquals(2, frames.length());
        assertEquals("{\"pc\":\"1000\",\"mod\":\"libUnreal.so\",\"bid\":\"abcd\",\"fn\":\"tick+16\"}", frames.get(0).toString());
        assertEquals("libc.so", frames.getJSONObject(1).getString("mod"));

        assertEquals("\"main\" prio=5 tid=1\n  at Game.loop\n\n\"GameThread\" prio=5 tid=20\n  at Engine.tick\n\n",
                byReason.get("anr").getString("text"));
    }

    @Test
    public void nativeCrashWithoutFramesAndAnEngineCrashInTheLogIsUeCrash() throws Exception {
        write(new File(dir, "last"), "1");
        log("Fatal error: EVO-CRASH: assert failed\n", 3_600_000);
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 2000, null);
        EvoCrash.gather(app, dir);
        assertEquals(1, pending().size());
        assertEquals("ue_crash", pending().get(0).getString("reason"));
        assertEquals("Fatal error: EVO-CRASH: assert failed\n", pending().get(0).getString("log"));
    }

    @Test
    public void uncleanLogEndingInABattleIsSilentOnce() throws Exception {
        write(new File(dir, "last"), "1");
        log("[redux] alive: 1, battle\nLogExit: Exiting.\n", 3_600_000);
        EvoCrash.gather(app, dir);
        assertEquals(0, pending().size());

        log("[redux] alive: 1, battle\n", 1_800_000);
        EvoCrash.gather(app, dir);
        EvoCrash.gather(app, dir);
        assertEquals(1, pending().size());
        assertEquals("silent", pending().get(0).getString("reason"));
        assertEquals("battle", pending().get(0).getString("silent"));
    }

    @Test
    public void sendRetriesThreeReportsAStartAndTrimKeepsTheNewest() throws Exception {
        File pending = new File(dir, "pending");
        for (int i = 0; i < 5; i++) write(new File(pending, "100" + i + "-0.json"), "{}");
        EvoCrash.send(app, dir);
        assertEquals("1", read(new File(pending, "1002-0.json.tries")));
        assertFalse(new File(pending, "1003-0.json.tries").exists());
        EvoCrash.send(app, dir);
        assertEquals("2", read(new File(pending, "1000-0.json.tries")));
        EvoCrash.send(app, dir);
        assertEquals("[1003-0.json, 1004-0.json]", new TreeSet<>(Arrays.asList(pending.list())).toString());

        for (int i = 10; i < 35; i++) write(new File(pending, "10" + i + "-0.json"), "{}");
        EvoCrash.trim(pending);
        assertEquals(24, pending.list().length);
        assertFalse(new File(pending, "1004-0.json").exists());
        assertTrue(new File(pending, "1011-0.json").exists());
    }

    @Test
    public void fitCutsTheLogFromItsStartThenDropsIt() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("text", "short");
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 10_000; i++) log.append("line ").append(i).append('\n');
        String json = EvoCrash.fit(report, log.toString());
        assertTrue(json.length() <= EvoCrash.MAX);
        assertTrue(json.endsWith("line 9999\\n\"}"));
        assertFalse(json.contains("\"line 0\\n"));

        report = new LinkedHashMap<>();
        report.put("text", new String(new char[30_000]).replace('\0', '\u0001'));
        json = EvoCrash.fit(report, "log");
        assertFalse(json.contains("\"log\""));
        assertEquals(8192 * 6 + "{\"text\":\"\"}".length(), json.length());
    }
}
