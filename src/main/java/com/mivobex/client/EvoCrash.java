package com.mivobex.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Collects crash reports about the previous run on the next start: java exceptions caught by our
 * uncaught-exception handler, process exit records from the system (API 30+) and the tail of the game's log.
 * Reports are kept in a pending folder and sent in the background, a few per start.
 */
public final class EvoCrash {

    private static final String TAG = "EvoCrash";

    /* size caps in bytes: a whole report, the attached log tail, a text field, and the importance up to which an exit counts as visible. */
    static final int MAX = 64 * 1024, LOG = 48 * 1024, TEXT = 32 * 1024,
            VISIBLE = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;

    /* the cap on a trace or tombstone read from the system. */
    static final int TRACE_MAX = 8192 * 1024;

    /* how much of the log end is searched for the clean exit and the battle state. */
    static final int WHERE = 1024 * 1024;

    /* the most reports kept waiting; older ones are dropped. */
    static final int PENDING = 24;

    /* a report is dropped after this many failed sends. */
    static final int TRIES = 3;

    /* reports sent per start. */
    static final int PER_START = 3;

    private static final Pattern LOGNAME = Pattern.compile("^(Evolution(-backup-.*)?\\.log|redux-(last|prev)run\\.txt)$");

    /** Reasons that count as crashes; their reports carry the log tail. */
    static final List<String> CRASHES = Arrays.asList("crash_native", "crash_java", "anr", "ue_crash");

    private static final Pattern TEST_AS = Pattern.compile("-EvoTestAs=(https?://[A-Za-z0-9.:/_-]+)");

    /* the main server first, then the backup relay. */
    private static final String MAIN_URL = "https://as.gamecrash.example/crash", BACKUP_URL = "https://relay.gamecrash.example/crash";

    private static volatile boolean started;

    private EvoCrash() {}

    /**
     * Installs the uncaught-exception handler that stores java crashes, and starts a daemon thread of
     * minimal priority that gathers the previous run's reports and sends them. Runs only once.
     */
    public static void start(Context context) {
        // Later calls return here, so the handler is not chained onto itself and no second worker
        // starts.
        if (started) return;
        started = true;

        // The handler and the worker outlive the caller, so they hold only the application context
        // and not the one passed in.
        final Context app = context.getApplicationContext();
        final File dir = new File(app.getFilesDir(), "crash");

        // The previous handler is kept so that, once java.txt is written, the platform still gets
        // the crash and ends the process.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    StringWriter out = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(out));
                    // The handler can fire before gather has created the folder.
                    dir.mkdirs();
                    write(new File(dir, "java.txt"), CrashParse.cut(out + "(the thread " + thread.getName() + ")\n", TEXT));
                } catch (Throwable ignored) {
                    /* a crash handler must not crash. */
                }
                // This sits outside the try, so the previous handler runs even when writing the
                // file failed.
                if (old != null) old.uncaughtException(thread, throwable);
            }
        });

        Thread worker = new Thread(new Runnable() { @Override public void run() {
            try {
                // Gathering comes first so that reports found on this start are already pending
                // when sending begins.
                gather(app, dir);
                send(app, dir);
            } catch (Throwable oops) {
                Log.w(TAG, "crash reports: " + oops);
            }
        }}, TAG);
        // Minimal priority and daemon: the work never competes with the game starting and never
        // keeps the process alive.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.setDaemon(true);
        worker.start();
    }

    // --- gathering --------------------------------------------------------------------

    static void gather(Context context, File dir) throws IOException {
        File pending = new File(dir, "pending");
        // If the folder can't be made, the worker logs the exception and nothing is sent this
        // start.
        if (!pending.isDirectory() && !pending.mkdirs()) throw new IOException("no " + pending);

        File last = new File(dir, "last"), lastlog = new File(dir, "lastlog");
        /* the first run only records where it stands, it sends nothing. */
        boolean first = !last.exists();
        // last holds the newest exit time already handled. A missing or unreadable file reads as
        // "", which parseLong turns into 0.
        long newest = first ? 0 : parseLong(read(last, 64));

        /* wall-clock time at which this process started. */
        long started = System.currentTimeMillis() - (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis());

        String build = ownBuild(context);

        File javaFile = new File(dir, "java.read");
        // The previous run's uncaught-exception handler wrote java.txt. It is moved aside first, so
        // a note that this process's handler writes meanwhile is kept for the next start.
        new File(dir, "java.txt").renameTo(javaFile);
        String javaText = javaFile.isFile() ? CrashParse.scrub(read(javaFile, TEXT)) : null;

        /* the newest game log written before this process started. */
        File earlierLog = earlierLog(context, started);
        String text = null, tail = null, id = null, battle = null;
        boolean silent = false, clean = false;
        if (earlierLog != null) {
            // text is the last WHERE bytes, used only for searching. tail is the last LOG bytes,
            // scrubbed, and is what reports attach.
            text = tailOf(earlierLog, WHERE);
            tail = CrashParse.scrub(tailOf(earlierLog, LOG));
            /* name and time tell whether this log was already looked at. */
            id = earlierLog.getName() + ":" + earlierLog.lastModified();
            // silent is true only when this log's id differs from the one stored in lastlog,
            // meaning the log has not been handled yet.
            silent = !id.equals(read(lastlog, 256));
            clean = CrashParse.cleanExit(text);
            battle = CrashParse.battleState(text);
        }

        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Object> inLog = null;
        boolean quit = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For a log that was already handled, Long.MAX_VALUE is passed so that no exit can be
            // tied to it.
            Ends ended = Exits.collect(context, newest, first, build, javaText, silent ? earlierLog.lastModified() : Long.MAX_VALUE,
                    clean, found);
            newest = ended.newest;
            inLog = ended.inLog;
            quit = ended.quit;
            /* the java crash is already carried by its exit record. */
            for (Map<String, Object> entry : found) {
                if ("crash_java".equals(entry.get("reason")) && entry.containsKey("text")) javaText = null;
            }
        }

        // This is computed after the duplicate check, so it is true only when the java text still
        // needs its own report.
        boolean javaCrash = javaText != null;
        // On the first run a pending java crash is dropped unreported.
        if (javaText != null && !first) {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("reason", "crash_java");
            report.put("time", javaFile.lastModified());
            report.put("text", javaText);
            found.add(report);
        }

        // The file is deleted in every case, so one java crash is reported at most once.
        javaFile.delete();

        boolean converted = false;
        if (earlierLog != null) {
            // converted records a conversion, so no second, bare ue_crash report is added for the
            // same run.
            for (Map<String, Object> entry : found) {
                /* a native crash without frames whose log shows an engine crash becomes ue_crash. */
                if ("crash_native".equals(entry.get("reason")) && !(entry.get("frames") instanceof List
                        && !((List<?>) entry.get("frames")).isEmpty()) && CrashParse.ueCrash(tail)) {
                    entry.put("reason", "ue_crash");
                    converted = true;
                }
            }
            /* without exit records the log alone reports the engine crash. */
            if (silent && !first && !converted && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && CrashParse.ueCrash(tail)) {
                Map<String, Object> bare = new LinkedHashMap<>();
                bare.put("reason", "ue_crash");
                bare.put("time", earlierLog.lastModified());
                found.add(bare);
            }
            /* whether a crash report already covers the log's run. */
            boolean covered = CrashParse.ueCrash(tail) || (inLog != null && CRASHES.contains(inLog.get("reason")));
            covered |= javaCrash;
            if (silent && !first && !clean && battle != null && !quit && !covered) {
                // If the log's exit already has a report, that report takes the silent field
                // instead of a new one being added.
                if (inLog == null) {
                    inLog = new LinkedHashMap<>();
                    inLog.put("reason", "silent");
                    inLog.put("time", earlierLog.lastModified());
                    found.add(inLog);
                }
                /* the run ended without a clean exit during a battle. */
                inLog.put("silent", battle);
            }
            // The id is stored even on the first run, so the next start treats this log as
            // handled.
            write(lastlog, id);
        }

        if (!found.isEmpty()) {
            // Each entry's own fields override the shared ones through putAll.
            Map<String, Object> common = device(context, build);
            int serial = 0;
            for (Map<String, Object> entry : found) {
                Map<String, Object> report = new LinkedHashMap<>(common);
                report.putAll(entry);
                /* crashes, silent ends, visible exits and failed self-exits carry the log tail. */
                boolean attach = CRASHES.contains(entry.get("reason")) || entry.containsKey("silent")
                        || Boolean.TRUE.equals(entry.get("visible"))
                        || ("exit".equals(entry.get("reason")) && !Integer.valueOf(0).equals(entry.get("status")));
                // The file name is millis-serial; serial keeps two reports written in the same
                // millisecond apart. An exit whose status is missing or non-zero counts as a
                // failed self-exit.
                write(new File(pending, System.currentTimeMillis() + "-" + serial + ".json"),
                        fit(report, attach ? tail : null));
                serial++;
            }
        }
        // Trimming runs after writing, so the reports just found are the last to go.
        trim(pending);

        // Written last: if anything above throws, the mark stays unchanged and the same exits are
        // examined again on the next start.
        write(last, Long.toString(newest));
    }

    /**
     * Turns a report into JSON of at most MAX bytes: shortens the text, then cuts the log from its start,
     * and as a last resort drops the log and shortens the text further.
     */
    static String fit(Map<String, Object> report, String log) {
        String text = report.get("text") instanceof String ? (String) report.get("text") : null;
        if (text != null) report.put("text", CrashParse.cut(text, TEXT));
        report.put("log", log);
        String json = CrashParse.json(report);
        // over is the number of bytes beyond MAX. For a 70,000-byte JSON: 70,000 − 65,536 = 4,464.
        int over = json.getBytes(StandardCharsets.UTF_8).length - MAX;
        if (over > 0 && log != null) {
            byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
            // There are 64 bytes of slack on top. In the example, 4,528 bytes are cut from the
            // log's start; Math.min empties the log when over exceeds it.
            over += 64;
            // false, as in tailOf when it doesn't read from offset 0, because the kept bytes begin
            // mid-log.
            report.put("log", CrashParse.tail(Arrays.copyOfRange(bytes, Math.min(bytes.length, over), bytes.length), false));
            json = CrashParse.json(report);
        }
        // Escaping can keep the JSON over MAX even after the cut; the text is then cut again from
        // the original, down to 8192.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX) {
            report.remove("log");
            report.put("text", text != null ? CrashParse.cut(text, 8192) : null);
            json = CrashParse.json(report);
        }
        return json;
    }

    /**
     * The newest game log modified before the given time; on equal times a log named Evolution* wins.
     */
    static File earlierLog(Context context, long started) {
        File external = context.getExternalFilesDir(null);
        File[] children = external == null ? null : new File(external, "UnrealGame/Evolution/Evolution/Saved/Logs").listFiles();
        File best = null;
        for (File file : children == null ? new File[0] : children) {
            // started is this process's start in wall time. Only strictly older files qualify, so
            // the log the current run is writing is never picked. For example, now 1,000,000 ms,
            // uptime 50,000, start uptime 20,000 gives 970,000.
            if (file.isFile() && LOGNAME.matcher(file.getName()).matches() && file.lastModified() < started
                    && (best == null || file.lastModified() > best.lastModified()
                    || (file.lastModified() == best.lastModified() && file.getName().startsWith("Evolution")))) best = file;
        }
        return best;
    }

    // --- process exits ----------------------------------------------------------------

    static final class Ends {
        long newest;
        Map<String, Object> inLog;
        boolean quit;
    }

    static final class Exits {
        private Exits() {}

        /* Adds a report for each new exit of our process that the player didn't cause. Only the newest exit
           can belong to the log; inLog is its report, quit tells whether the player ended it. */
        static Ends collect(Context context, long newest, boolean first, String build, String javaText, long logTime, boolean clean,
                List<Map<String, Object>> out) {
            // Up to 8 records for our own package, all pids.
            List<ApplicationExitInfo> history = ((ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE)).getHistoricalProcessExitReasons(null, 0, 8);
            Ends result = new Ends();
            result.newest = newest;
            boolean mine = true;
            for (ApplicationExitInfo exit : history) {
                // Exits at or before the stored mark were handled already; other processes of the
                // package are ignored.
                if (exit.getTimestamp() <= newest || !context.getPackageName().equals(exit.getProcessName())) continue;
                // mine is cleared at the first new exit, so only that one can be end. It must be
                // at most 60 s older than the log: a log at 100,000 ms takes exits from 40,000 ms
                // on.
                boolean end = mine && exit.getTimestamp() >= logTime - 60_000;
                mine = false;
                // The mark advances even on the first run, which only records where it stands.
                result.newest = Math.max(result.newest, exit.getTimestamp());
                if (first) continue;
                // clean is passed only for the log's own exit. quit can be set only by that exit.
                if (CrashParse.playerExit(exit.getReason(), exit.getStatus(), end && clean)) result.quit |= end;
                else {
                    Map<String, Object> report = exit(exit, build, javaText);
                    out.add(report);
                    if (end) result.inLog = report;
                }
            }
            return result;
        }

        static Map<String, Object> exit(ApplicationExitInfo exit, String build, String javaText) {
            Map<String, Object> report = new LinkedHashMap<>();
            int reason = exit.getReason();
            report.put("reason", CrashParse.exitName(reason));

            switch (reason) {
                case ApplicationExitInfo.REASON_CRASH:
                    if (javaText != null) report.put("text", javaText);
                    break;
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    /* the tombstone is readable from API 31 on. */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // A missing stream gives null and adds no fields; a failed read leaves
                        // only a cause.
                        try {
                            byte[] bytes = readAll(exit.getTraceInputStream(), TRACE_MAX);
                            if (bytes != null) report.putAll(CrashParse.tombstone(bytes, build));
                        } catch (Exception oops) {
                            report.put("cause", "no tombstone: " + oops.getClass().getSimpleName());
                        }
                    }
                    break;
                case ApplicationExitInfo.REASON_ANR:
                    try {
                        byte[] bytes = readAll(exit.getTraceInputStream(), TRACE_MAX);
                        if (bytes != null) report.put("text", CrashParse.anr(new String(bytes, StandardCharsets.UTF_8), TEXT));
                    } catch (Exception oops) {
                        report.put("cause", "no trace: " + oops.getClass().getSimpleName());
                    }
                    break;
                default:
                    break;
            }
            report.put("time", exit.getTimestamp());
            report.put("status", exit.getStatus());
            report.put("importance", exit.getImportance());
            // Importance 100 (foreground) and 200 (visible) count as visible.
            report.put("visible", exit.getImportance() <= VISIBLE);
            report.put("pss", exit.getPss());
            report.put("rss", exit.getRss());
            String desc = exit.getDescription();
            if (desc != null && !desc.isEmpty()) report.put("desc", CrashParse.cut(CrashParse.scrub(desc), 300));
            return report;
        }
    }

    // --- what it had -----------------------------------------------------------------

    /* the device and app fields shared by every report. */
    static Map<String, Object> device(Context context, String build) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("v", 1);
        device.put("platform", "android");
        device.put("os", "android " + Build.VERSION.SDK_INT);
        device.put("model", CrashParse.cut(Build.MANUFACTURER + " " + Build.MODEL, 100));
        try {
            PackageInfo pack = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            device.put("app", pack.versionName);
            // getLongVersionCode exists from API 28 on; older systems give the int versionCode.
            device.put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pack.getLongVersionCode() : pack.versionCode);
        } catch (Exception ignored) { device.put("app", "?"); }
        device.put("build", build);
        device.put("install", install(context));
        try {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            // totalMem is in bytes, so this is KiB.
            device.put("ram", memory.totalMem / 1024);
        } catch (Exception ignored) {}
        return device;
    }

    /* a random id of this installation, created once and kept in the crash folder. */
    static String install(Context context) {
        File id = new File(new File(context.getFilesDir(), "crash"), "install");
        String value = read(id, 64).trim();
        // Any value that isn't 36 hex and dash characters, including the "" of a missing file, is
        // replaced and saved. The file is written only then.
        if (!value.matches("[0-9a-f-]{36}")) { value = UUID.randomUUID().toString(); write(id, value); }
        return value;
    }

    /** The build id of our libUnreal.so, read from the APK and otherwise from the native library folder; null if unknown. */
    static String ownBuild(Context context) {
        // Only the first MiB of the library is read, so buildId must find the id there.
        final int CAP = 1024 * 1024;
        try {
            ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir);
            try {
                // When the APK entry is absent or has no id, the extracted library folder is
                // tried. The finally closes the APK even on the early return.
                ZipEntry entry = apk.getEntry("lib/arm64-v8a/libUnreal.so");
                if (entry != null) {
                    byte[] head = readAll(apk.getInputStream(entry), CAP);
                    String id = head == null ? null : CrashParse.buildId(head);
                    if (id != null) return id;
                }
            } finally {
                apk.close();
            }
            File so = new File(context.getApplicationInfo().nativeLibraryDir, "libUnreal.so");
            if (so.isFile()) {
                byte[] head = readAll(new FileInputStream(so), CAP);
                return head == null ? null : CrashParse.buildId(head);
            }
        } catch (Exception oops) {
            Log.w(TAG, "no build id: " + oops);
        }
        return null;
    }

    // --- sending --------------------------------------------------------------------

    static void send(Context context, File dir) {
        File[] files = new File(dir, "pending").listFiles();
        if (files == null || files.length == 0) return;
        // Names begin with the write time in millis, so sorting sends the oldest first.
        Arrays.sort(files);
        String[] urls = urls(context);
        String[] auth = savedLogin(context);
        int tries = 0;
        for (File report : files) {
            if (!report.getName().endsWith(".json")) continue;
            // This counts reports attempted, not posts. Files that aren't .json, such as .tries
            // and .tmp, are skipped without counting.
            if (tries++ >= PER_START) break;
            File meta = new File(report.getPath() + ".tries");
            // count is the number of this attempt: a missing .tries file gives 0 + 1.
            int count = (int) parseLong(read(meta, 16)) + 1;

            int code = -1;
            // The cap sits above MAX so that a full report is never cut.
            byte[] json = read(report, MAX + 1024).getBytes(StandardCharsets.UTF_8);
            for (String url : urls) {
                code = post(url, json, auth);
                // Any HTTP answer, even an error, stops here. Only a failed connection (-1) moves
                // on to the next URL.
                if (code > 0) break;
            }
            Log.i(TAG, "crash report " + report.getName() + ": " + code);

            /* accepted, rejected for good, or out of tries: the report goes. */
            if (code / 100 == 2 || code / 100 == 4 || code == 507 || count >= TRIES) {
                // 2xx, any 4xx and 507 end the report, and so does the third attempt. A report
                // that keeps getting 500 stores 1, then 2, and is deleted on the third start.
                report.delete();
                meta.delete();
            } else {
                write(meta, Integer.toString(count));
            }
        }
    }

    /* posts the JSON; the login goes along only over https. Returns the HTTP status or -1. */
    static int post(String url, byte[] body, String[] auth) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The account headers go out only over https.
            if (auth != null && url.startsWith("https://")) {
                connection.setRequestProperty("X-Evo-Account", auth[0]);
                connection.setRequestProperty("X-Evo-Token", auth[1]);
            }
            // The length is fixed up front, so the body streams out with a Content-Length header
            // instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try { out.write(body); } finally { out.close(); }
            // An error status returns here as its code. Exceptions become -1.
            return connection.getResponseCode();
        } catch (Exception oops) {
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The account saved by the game in user.ini, or null. */
    static String[] savedLogin(Context context) {
        File external = context.getExternalFilesDir(null);
        File userini = external == null ? null : new File(external, "Res/Config/user.ini");
        return userini != null && userini.isFile() ? CrashParse.login(read(userini, 65536)) : null;
    }

    static String[] urls(Context context) {
        /* -EvoTestAs in the bundled command line replaces both servers. */
        try {
            // Only the first 8192 bytes are searched. A missing asset falls through to the two
            // default servers.
            Matcher match = TEST_AS.matcher(new String(
                    readAll(context.getAssets().open("UECommandLine.txt"), 8192), StandardCharsets.UTF_8));
            // With a test server set there is no backup URL.
            if (match.find()) return new String[]{match.group(1)};
        } catch (Exception ignored) {}
        return new String[]{MAIN_URL, BACKUP_URL};
    }

    // --- files ----------------------------------------------------------------------

    /* keeps only the newest PENDING reports. */
    static void trim(File pending) {
        File[] files = pending.listFiles();
        if (files == null) return;
        List<File> reports = new ArrayList<>();
        for (File file : files) if (file.getName().endsWith(".json")) reports.add(file);
        if (reports.size() <= PENDING) return;
        File[] array = reports.toArray(new File[0]);
        // Name order is age order, so the first size − PENDING files are the oldest; their .tries
        // files go with them.
        Arrays.sort(array);
        for (int i = 0; i < array.length - PENDING; i++) {
            array[i].delete();
            new File(array[i].getPath() + ".tries").delete();
        }
    }

    /* writes to a temporary file and renames it, so a file is never left half written. */
    static void write(File file, String text) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(text.getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
            // On any failure only a warning is logged and the caller isn't told.
            if (!tmp.renameTo(file)) throw new IOException("rename");
        } catch (Exception oops) {
            Log.w(TAG, "not written " + file.getName() + ": " + oops);
        }
    }

    static String read(File file, int cap) {
        // Missing or unreadable files read as "", and callers rely on that instead of null.
        try { return new String(readAll(new FileInputStream(file), cap), StandardCharsets.UTF_8); }
        catch (Exception oops) { return ""; }
    }

    /* reads up to cap bytes and closes the stream; null for a null stream. */
    static byte[] readAll(InputStream in, int cap) throws IOException {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            while (out.size() < cap) {
                // No read asks for more than what is left under cap, so the result never exceeds
                // cap.
                int count = in.read(buffer, 0, Math.min(buffer.length, cap - out.size()));
                if (count <= 0) break;
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /* the last cap bytes of a file as text. */
    static String tailOf(File file, int cap) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long length = in.length();
            // A 100 KiB file with a 48 KiB cap is read from 52 KiB. The int cast holds because
            // length − from ≤ cap.
            long from = Math.max(0, length - cap);
            byte[] bytes = new byte[(int) (length - from)];
            in.seek(from);
            in.readFully(bytes);
            // from == 0 tells tail that the whole file was read.
            return CrashParse.tail(bytes, from == 0);
        } finally {
            in.close();
        }
    }

    static long parseLong(String text) {
        // Empty or malformed text gives 0.
        try { return Long.parseLong(text.trim()); } catch (Exception notFound) { return 0; }
    }
}
