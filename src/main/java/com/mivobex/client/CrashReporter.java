/*
 * Turns evidence of earlier abnormal exits into crash reports and delivers them. install() chains
 * a default uncaught-exception handler that leaves a java.txt note, then starts a daemon thread
 * that runs processCrashes and then resendPending. processCrashes merges the Java note, the newest
 * engine log and, on API 30+, the system exit records into report maps. It adds shared device
 * fields and writes each one as a size-capped JSON file under crash/pending. The files "last" and
 * "lastlog" record what was already handled, and resendPending posts the oldest pending files,
 * deleting each one based on the answer or the retry count.
 */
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

// Collects crash reports from the Java crash handler, the engine log and (on
// Android 11+) the system's process exit records, stores them as pending JSON
// files and posts them to the crash collectors.
public final class CrashReporter {
    // Crash reasons; reports with one of these carry the engine log tail.
    static final List<String> reportKinds =
            Arrays.asList("crash_native", "crash_java", "anr", "ue_crash");

    // set once install() ran in this process
    private static volatile boolean installed;

    /**
     * Captures the http(s) URL after -EvoTestAs= in the command-line asset; the character class
     * excludes spaces and quotes, so the match ends at the first one.
     */
    private static final Pattern testArgPattern = Pattern.compile("-EvoTestAs=(https?://[A-Za-z0-9.:/_-]+)");
    /**
     * Accepts only the engine log, its backup copies and the two redux run files; findLatestLog
     * ignores any other file in the logs folder.
     */
    private static final Pattern logFilePattern =
            Pattern.compile("^(Evolution(-backup-.*)?\\.log|redux-(last|prev)run\\.txt)$");

    // Fields every report of this process shares.
    static Map<String, Object> baseFields(Context ctx, String build) {
        // LinkedHashMap keeps insertion order, so these fields lead each serialized report; when
        // processCrashes later puts the same key, the value is replaced in its original position.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("platform", "android");
        m.put("os", "android " + Build.VERSION.SDK_INT);
        // Manufacturer and model are joined and capped at 100 via ByteCodec.truncate.
        m.put("model", ByteCodec.truncate(Build.MANUFACTURER + " " + Build.MODEL, 100));
        try {
            final PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            m.put("app", pi.versionName);
            // getLongVersionCode exists from API 28; older releases fall back to the int
            // versionCode widened to long.
            m.put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            // When the package lookup fails, app becomes "?" and no code field is written.
            m.put("app", "?");
        }
        m.put("build", build);
        // readInstallId may create and store a fresh id on its first call.
        m.put("install", readInstallId(ctx));
        try {
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            // Total RAM converted from bytes to KiB; when the service lookup throws, the field is
            // simply absent.
            m.put("ram", mi.totalMem / 1024);
        } catch (Exception ignored) {}
        return m;
    }

    // Newest engine log written before the cutoff; on equal times the
    // Evolution*.log wins. Null when none.
    static File findLatestLog(Context ctx, long before) {
        // getExternalFilesDir can return null when shared storage is unavailable, and then no log
        // is found.
        final File external = ctx.getExternalFilesDir(null);
        final File[] files = external != null
                ? new File(external, "UnrealGame/Evolution/Evolution/Saved/Logs").listFiles()
                : null;
        File best = null;
        // listFiles returns null for a missing folder, which the empty array turns into no
        // candidates.
        for (final File f : files != null ? files : new File[0]) {
            // Only logs modified strictly before the cutoff count, so a log touched after it is
            // excluded. Example: redux-lastrun.txt and Evolution.log share an mtime; whichever
            // comes second, Evolution.log ends up as best.
            if (f.isFile() && logFilePattern.matcher(f.getName()).matches() && f.lastModified() < before
                    && (best == null || f.lastModified() > best.lastModified()
                        || (f.lastModified() == best.lastModified() && f.getName().startsWith("Evolution")))) {
                best = f;
            }
        }
        return best;
    }

    // Serializes a report to at most 64 KB: the log tail is shortened first,
    // then dropped together with a shorter text.
    static String fitReport(Map<String, Object> m, String logTail) {
        // m is modified in place; text is capped at 32768 before the first serialization.
        final String text = m.get("text") instanceof String s ? s : null;
        if (text != null) m.put("text", ByteCodec.truncate(text, 32768));
        m.put("log", logTail);
        String json = ByteCodec.toJson(m);
        // The budget covers the whole JSON, measured in UTF-8 bytes.
        int overflow = json.getBytes(StandardCharsets.UTF_8).length - 65536;
        // keep the newest tail, drop only the oldest share of the overflow
        if (overflow > 0 && logTail != null) {
            final byte[] bytes = logTail.getBytes(StandardCharsets.UTF_8);
            // Drops the overflow plus 64 more bytes from the oldest end of the tail. Example:
            // 70,000 bytes of JSON give an overflow of 4,464, so the first 4,528 tail bytes go; a
            // shorter tail becomes empty. The false flag matches readTail's call for a buffer that
            // does not start at the file's beginning.
            m.put("log", ByteCodec.decodeText(Arrays.copyOfRange(bytes, Math.min(bytes.length, overflow + 64), bytes.length), false));
            json = ByteCodec.toJson(m);
        }
        // still too large: file without the log and with a shorter text
        if (json.getBytes(StandardCharsets.UTF_8).length > 65536) {
            m.remove("log");
            // With no text originally present, this writes a null text value.
            m.put("text", text != null ? ByteCodec.truncate(text, 8192) : null);
            json = ByteCodec.toJson(m);
        }
        return json;
    }

    // ---- crash dir -----------------------------------------------------------

    // Turns what earlier processes left behind (the Java crash note, the engine
    // log, the system exit records newer than the "last" stamp) into pending
    // JSON reports.
    static void processCrashes(Context ctx, File dir) throws IOException {
        // Creating pending also creates the crash dir; failure aborts the whole pass with an
        // exception that the worker in install logs.
        final File pending = new File(dir, "pending");
        if (!pending.isDirectory() && !pending.mkdirs()) throw new IOException("no " + pending);
        final File lastFile = new File(dir, "last");
        // With no "last" stamp this is the first pass: every filing branch below skips, but the
        // stamps are still written so later passes only see newer events.
        final boolean first = !lastFile.exists();
        // last is the timestamp of the newest system exit record already handled; unparsable
        // content gives 0.
        long last = first ? 0 : parseCounter(readText(lastFile, 64));
        // Wall-clock start of this process: current time minus the uptime elapsed since the
        // process started. Example: now 1,000,000 ms, uptime 500,000, start uptime 480,000 gives
        // 980,000.
        final long launchTime = System.currentTimeMillis() - (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis());
        // Fallback build id for reports whose time the run ledger cannot place.
        final String installBuild = readBuildId(ctx);
        // The runs ledger lets buildIdFor pick the build in effect at each report's time.
        final String runs = LibUpdater.readText(new File(new File(ctx.getFilesDir(), "lib"), "runs"), 4096);

        final File javaFile = new File(dir, "java.read");
        // Note left by the uncaught-exception handler of an earlier process; null when absent. It is
        // moved aside first, so a note this process's handler writes meanwhile stays for the next start.
        new File(dir, "java.txt").renameTo(javaFile);
        String exception = javaFile.isFile() ? ByteCodec.sanitize(readText(javaFile, 32768)) : null;

        // the newest engine log written before this process started
        final File latestLog = findLatestLog(ctx, launchTime);
        final File lastLogFile = new File(dir, "lastlog");
        final boolean logNew, logClean, background;
        final String logTail, silentLabel, logKey;
        if (latestLog != null) {
            // The last 1 MiB is scanned for exit markers, while only the last 48 KiB is kept as
            // the tail attached to reports.
            final String text = readTail(latestLog, 1048576);
            logTail = ByteCodec.sanitize(readTail(latestLog, 49152));
            // Name plus mtime identifies one log write; a match with the stored lastlog key means
            // an earlier pass already examined this log.
            logKey = latestLog.getName() + ":" + latestLog.lastModified();
            logNew = !logKey.equals(readText(lastLogFile, 256));
            logClean = ByteCodec.isCleanExit(text);
            silentLabel = ByteCodec.silentCause(text);
            background = ByteCodec.wasBackground(text);
        } else {
            silentLabel = null;
            logKey = null;
            logTail = null;
            background = false;
            logNew = false;
            logClean = false;
        }

        final List<Map<String, Object>> reports = new ArrayList<>();
        final Map<String, Object> fresh;
        final boolean needsDefer;
        // ApplicationExitInfo exists from API 30; older systems rely only on the Java note and the
        // log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final CollectedExits ce = ExitReasonCollector.collect(ctx, last, first, runs, installBuild,
                    exception, logNew ? latestLog.lastModified() : Long.MAX_VALUE, logClean, reports);
            // Advances to the newest record seen, including ignorable ones and those from a first
            // pass.
            last = ce.latestTime;
            fresh = ce.latestReport;
            needsDefer = ce.freshExitIgnored;
            // the system record already carries the Java crash
            for (final Map<String, Object> r : reports) {
                if ("crash_java".equals(r.get("reason")) && r.containsKey("text")) {
                    // Clearing the note keeps the same Java crash from being filed a second time
                    // from java.txt.
                    exception = null;
                }
            }
        } else {
            fresh = null;
            needsDefer = false;
        }
        // True only if the note still has to be filed here; when a system record carried it, that
        // record may still count through fresh below.
        final boolean javaCrash = exception != null;
        // On the first pass the note is not filed, but it is still deleted below.
        if (exception != null && !first) {
            final Map<String, Object> r = new LinkedHashMap<>();
            r.put("reason", "crash_java");
            r.put("time", javaFile.lastModified());
            r.put("text", exception);
            reports.add(r);
        }
        // Deleted whether or not a report was made, so the same note is never read twice.
        javaFile.delete();

        if (latestLog != null) {
            // a native crash without frames is an engine crash when the log says so
            boolean ueReported = false;
            for (final Map<String, Object> r : reports) {
                // A native record becomes an engine crash when it has no parsed frames and
                // ByteCodec.hasUeCrash finds an engine crash in the tail.
                if ("crash_native".equals(r.get("reason"))
                        && (!(r.get("frames") instanceof List) || ((List<?>) r.get("frames")).isEmpty())
                        && ByteCodec.hasUeCrash(logTail)) {
                    r.put("reason", "ue_crash");
                    ueReported = true;
                }
            }
            // On API 29 and below there are no system records, so a new log showing an engine
            // crash is filed as its own ue_crash report.
            if (logNew && !first && !ueReported && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ByteCodec.hasUeCrash(logTail)) {
                final Map<String, Object> r = new LinkedHashMap<>();
                r.put("reason", "ue_crash");
                r.put("time", latestLog.lastModified());
                reports.add(r);
            }
            // A silent report is held back when a crash already explains the exit: a Java note, an
            // engine crash in the log, or a fresh system record whose reason is in reportKinds.
            final boolean crashKnown = javaCrash || ByteCodec.hasUeCrash(logTail)
                    || fresh != null && reportKinds.contains(fresh.get("reason"));
            // Needs a new, unclean log with a recognized silent cause and no fresh ignorable exit
            // (needsDefer). When a fresh system record exists, the label goes onto it instead of a
            // new report.
            if (logNew && !first && !logClean && silentLabel != null && !needsDefer && !crashKnown) {
                final Map<String, Object> target;
                if (fresh == null) {
                    target = new LinkedHashMap<>();
                    target.put("reason", "silent");
                    target.put("time", latestLog.lastModified());
                    reports.add(target);
                } else {
                    target = fresh;
                }
                target.put("silent", silentLabel);
            }
            // The background flag marks only the fresh system record and silent reports.
            if (logNew && !first && background) {
                for (final Map<String, Object> r : reports) {
                    if (r == fresh || "silent".equals(r.get("reason"))) r.put("bg", true);
                }
            }
            // Stored even on the first pass, so this log is not treated as new next time.
            writeAtomic(lastLogFile, logKey);
        }
        if (!reports.isEmpty()) {
            // Shared fields are computed once; each report copies them, and its own entries
            // override matching keys.
            final Map<String, Object> base = baseFields(ctx, installBuild);
            int n = 0;
            for (final Map<String, Object> r : reports) {
                final Map<String, Object> report = new LinkedHashMap<>(base);
                report.putAll(r);
                // The build is looked up by each report's own time, replacing the base value.
                report.put("build", buildIdFor(runs, r.get("time"), installBuild));
                // The tail goes with crash kinds, silent reports, exits while visible, and exit
                // records whose status is not 0.
                boolean attachTail = reportKinds.contains(r.get("reason"))
                        || r.containsKey("silent")
                        || Boolean.TRUE.equals(r.get("visible"))
                        || "exit".equals(r.get("reason")) && !Integer.valueOf(0).equals(r.get("status"));
                // Millisecond time plus a running index keeps names distinct when several reports
                // are written in the same millisecond.
                writeAtomic(new File(pending, System.currentTimeMillis() + "-" + n++ + ".json"),
                        fitReport(report, attachTail ? logTail : null));
            }
        }
        // Runs even when nothing was added, keeping at most 24 pending files.
        prunePending(pending);
        // Written last, so an exception earlier in the pass leaves the old stamp and the same
        // exits are read again next pass.
        writeAtomic(lastFile, Long.toString(last));
    }

    // One random id per install, kept in the crash dir.
    static String readInstallId(Context ctx) {
        final File f = new File(new File(ctx.getFilesDir(), "crash"), "install");
        final String existing = readText(f, 64).trim();
        // A 36-character run of hex digits and dashes is reused; anything else, including an
        // unreadable file, yields a new UUID that is stored.
        if (existing.matches("[0-9a-f-]{36}")) return existing;
        final String fresh = UUID.randomUUID().toString();
        writeAtomic(f, fresh);
        return fresh;
    }

    // The build the run ledger names for the given time, else the given build.
    static String buildIdFor(String runs, Object exitTime, String build) {
        // Only a Long time triggers a ledger lookup; without a matching tag the given build is
        // returned.
        final String tag = exitTime instanceof Long t ? LibUpdater.findLatestTag(runs, t) : null;
        return tag != null ? tag : build;
    }

    // Build id of libUnreal.so, read from the arm64 lib inside the APK or else
    // from the extracted native lib dir. Null when not found.
    static String readBuildId(Context ctx) {
        try {
            // The APK is a zip, so the arm64 library is read straight from it, capped at 1 MiB.
            final ZipFile apk = new ZipFile(ctx.getApplicationInfo().sourceDir);
            try {
                final ZipEntry e = apk.getEntry("lib/arm64-v8a/libUnreal.so");
                if (e != null) {
                    final byte[] bytes = readBytes(apk.getInputStream(e), 1 << 20);
                    final String id = bytes != null ? ByteCodec.elfBuildId(bytes) : null;
                    if (id != null) return id;
                }
            } finally {
                // Closed before the fallback, so the zip is not held open during the second read.
                apk.close();
            }
            // Fallback when the entry is missing or yields no id, for installs with an extracted
            // library dir.
            final File f = new File(ctx.getApplicationInfo().nativeLibraryDir, "libUnreal.so");
            if (f.isFile()) {
                final byte[] bytes = readBytes(new FileInputStream(f), 1 << 20);
                return bytes != null ? ByteCodec.elfBuildId(bytes) : null;
            }
        } catch (Exception e) {
            // Any I/O or parse failure only logs and yields null.
            Log.w("EvoCrash", "no build id: " + e);
        }
        return null;
    }

    static long parseCounter(String s) {
        // Whitespace is trimmed, and missing or unparsable content becomes 0.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    // HTTP status of the POST, -1 on failure
    static int postReport(String base, byte[] body, String[] account) {
        // Any HTTP answer, 4xx and 5xx included, comes back as its status; only a failure to
        // connect, send or read the status gives -1.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (account != null && base.startsWith("https://")) { // never token over cleartext
                conn.setRequestProperty("X-Evo-Account", account[0]);
                conn.setRequestProperty("X-Evo-Token", account[1]);
            }
            // Sends the body with a fixed Content-Length instead of buffering it inside the
            // connection.
            conn.setFixedLengthStreamingMode(body.length);
            final OutputStream os = conn.getOutputStream();
            try { os.write(body); } finally { os.close(); }
            return conn.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static String readText(File f, int maxBytes) {
        // Any failure, such as a missing file, yields empty text instead of an exception.
        try { return new String(readBytes(new FileInputStream(f), maxBytes), StandardCharsets.UTF_8); }
        catch (Exception e) { return ""; }
    }

    // reads at most maxBytes and closes the stream; null for a null stream
    static byte[] readBytes(InputStream in, int maxBytes) throws IOException {
        if (in == null) return null;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            int n;
            while (bos.size() < maxBytes && (n = in.read(buf, 0, Math.min(buf.length, maxBytes - bos.size()))) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            // Closed here even though the caller opened the stream.
            in.close();
        }
    }

    /**
     * Default collectors, tried in this order by resendPending.
     */
    static final String collectorUrl = "https://as.crash-collector.example/crash";
    static final String relayUrl = "https://relay.crash-collector.example/crash";

    // Account and token from Res/Config/user.ini, sent as headers with each
    // report; null when the file is missing.
    static String[] loadAccount(Context ctx) {
        final File external = ctx.getExternalFilesDir(null);
        final File ini = external != null ? new File(external, "Res/Config/user.ini") : null;
        // postReport uses the returned pair as account[0] and account[1].
        return ini != null && ini.isFile() ? ByteCodec.parseAccount(readText(ini, 65536)) : null;
    }

    // Posts up to three pending reports, oldest first. A report is deleted once
    // delivered, rejected, answered with 507 or tried three times.
    static void resendPending(Context ctx, File dir) {
        final File[] files = new File(dir, "pending").listFiles();
        if (files == null || files.length == 0) return;
        // Names begin with the millisecond write time, so sorting puts the oldest first.
        Arrays.sort(files);
        final String[] endpoints = loadEndpoints(ctx);
        final String[] account = loadAccount(ctx);
        int sent = 0;
        for (final File f : files) {
            // Skips the .tries counters and other companion files.
            if (!f.getName().endsWith(".json")) continue;
            // sent counts attempts, not deliveries, so at most three files are tried per pass.
            if (sent >= 3) return;
            sent++;
            final File tries = new File(f.getPath() + ".tries");
            // Attempt number: a missing counter reads as 0, so the first try is 1.
            final int n = (int) parseCounter(readText(tries, 16)) + 1;
            int status = -1;
            // The read cap leaves room above the 64 KB JSON limit set by fitReport.
            final byte[] body = readText(f, 65536 + 1024).getBytes(StandardCharsets.UTF_8);
            for (final String base : endpoints) {
                status = postReport(base, body, account);
                // A later endpoint is tried only when the previous one could not be reached at
                // all.
                if (status > 0) break; // any HTTP status: endpoint reached
            }
            Log.i("EvoCrash", "crash report " + f.getName() + ": " + status);
            // Other 5xx answers and network failures are retried. Example: two failures store 1
            // and then 2; the third has n = 3 and deletes the report anyway.
            if (status / 100 == 2 || status / 100 == 4 || status == 507 || n >= 3) {
                f.delete();
                tries.delete();
            } else {
                writeAtomic(tries, Integer.toString(n));
            }
        }
    }

    // Installs the Java crash handler and starts the background pass that
    // files and sends reports. Runs once per process.
    public static void install(Context context) {
        // Later calls in the same process return here, so the handler is not chained twice.
        if (installed) return;
        installed = true;

        // The application context is used, so the handler and worker do not keep the passed-in
        // context.
        final Context appContext = context.getApplicationContext();
        final File dir = new File(appContext.getFilesDir(), "crash");
        // Kept so the usual crash handling still runs after the note is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // The worker may not have created the folder yet when a crash comes early.
                    dir.mkdirs();
                    // Stack trace plus thread name, capped at 32768; the next launch's
                    // processCrashes turns it into a crash_java report.
                    writeAtomic(new File(dir, "java.txt"), ByteCodec.truncate(sw + "(the thread " + t.getName() + ")\n", 32768));
                } catch (Throwable ignored) {
                    // the previous handler still runs
                }
                // Called last, so the previous handler runs only after the note is on disk.
                if (previous != null) previous.uncaughtException(t, e);
            }
        });

        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Filing comes first, so reports created in this pass can be sent in the same
                    // pass.
                    processCrashes(appContext, dir);
                    resendPending(appContext, dir);
                } catch (Throwable t) {
                    Log.w("EvoCrash", "crash reports: " + t);
                }
            }
        }, "EvoCrash");
        worker.setPriority(Thread.MIN_PRIORITY);
        // Daemon, so it never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    // newest maxBytes of a file, decoded as text
    static String readTail(File f, int maxBytes) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            final long len = raf.length();
            // Example: a 100,000-byte file with maxBytes 49152 is read from offset 50,848; a
            // shorter file is read whole from 0.
            final long start = Math.max(0, len - maxBytes);
            final byte[] buf = new byte[(int) (len - start)];
            raf.seek(start);
            raf.readFully(buf);
            // The flag tells ByteCodec.decodeText whether the buffer begins at the file start.
            return ByteCodec.decodeText(buf, start == 0);
        } finally {
            raf.close();
        }
    }

    // keeps the newest 24 reports
    static void prunePending(File pending) {
        final File[] files = pending.listFiles();
        if (files == null) return;
        final List<File> jsons = new ArrayList<>();
        // Only report files count; their .tries companions are deleted along with them below.
        for (final File f : files) if (f.getName().endsWith(".json")) jsons.add(f);
        if (jsons.size() <= 24) return;
        final File[] sorted = jsons.toArray(new File[0]);
        // Name order is time order, so the first entries are the oldest.
        Arrays.sort(sorted);
        // Example: 30 reports delete the oldest 6.
        for (int i = 0; i < sorted.length - 24; i++) {
            sorted[i].delete();
            new File(sorted[i].getPath() + ".tries").delete();
        }
    }

    // a test endpoint from assets/UECommandLine.txt, else the stock collectors
    static String[] loadEndpoints(Context ctx) {
        try {
            // The asset command line, up to 8 KiB; a missing asset lands in the catch.
            final String ucmd = new String(readBytes(ctx.getAssets().open("UECommandLine.txt"), 8192), StandardCharsets.UTF_8);
            final Matcher m = testArgPattern.matcher(ucmd);
            // A test URL replaces both collectors.
            if (m.find()) return new String[] { m.group(1) };
        } catch (Exception ignored) {}
        return new String[] { collectorUrl, relayUrl };
    }

    static void writeAtomic(File f, String text) {
        // The temp file sits next to the target, so the rename stays within one folder and a
        // reader sees old or complete new content.
        final File tmp = new File(f.getPath() + ".tmp");
        try {
            final FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(text.getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
            // renameTo signals failure by returning false, which becomes an exception so the log
            // line covers it; the caller never learns of a failure.
            if (!tmp.renameTo(f)) throw new IOException("rename");
        } catch (Exception e) {
            Log.w("EvoCrash", "not written " + f.getName() + ": " + e);
        }
    }

    // Reads the system's process exit records (Android 11+) newer than the
    // last stamp into report maps.
    static final class ExitReasonCollector {
        /**
         * Appends a report map to reports for each exit newer than last that is not ignorable. It
         * returns the new stamp, the fresh exit's report and whether the fresh exit was ignored.
         */
        static CollectedExits collect(Context ctx, long last, boolean first,
                String runs, String installBuild, String exception, long newLogMtime,
                boolean logClean, List<Map<String, Object>> reports) {
            final ActivityManager am =
                    (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            final CollectedExits result = new CollectedExits();
            result.latestTime = last;
            final List<ApplicationExitInfo> exits = new ArrayList<>();
            ApplicationExitInfo freshExit = null;
            // Reads at most 8 records; a null package means this app's own records and pid 0 means
            // any process.
            for (final ApplicationExitInfo e : am.getHistoricalProcessExitReasons(null, 0, 8)) {
                // Only records named after the package and newer than the stamp count.
                if (e.getTimestamp() > last && ctx.getPackageName().equals(e.getProcessName())) {
                    exits.add(e);
                    // Fresh means no older than one minute before the new log's mtime; records come
                    // newest first, so if several qualify, the first one in list order wins.
                    if (freshExit == null && e.getTimestamp() >= newLogMtime - 60000) freshExit = e;
                }
            }
            for (final ApplicationExitInfo ex : exits) {
                final boolean isFresh = ex == freshExit;
                // The stamp rises for every considered exit, even on the first pass, so these
                // records are never filed later.
                result.latestTime = Math.max(result.latestTime, ex.getTimestamp());
                if (first) continue;
                // An ignorable fresh exit still sets freshExitIgnored, which holds back the
                // silent report in processCrashes.
                if (ByteCodec.isIgnorableExit(ex.getReason(), ex.getStatus(), isFresh && logClean, ex.getDescription())) {
                    result.freshExitIgnored |= isFresh;
                    continue;
                }
                // Build chosen by exit time from the run ledger.
                final Map<String, Object> r = toReportMap(ex, buildIdFor(runs, ex.getTimestamp(), installBuild), exception);
                reports.add(r);
                if (isFresh) result.latestReport = r;
            }
            return result;
        }

        // one exit's report details
        static Map<String, Object> toReportMap(ApplicationExitInfo ex, String build, String javaFallback) {
            final Map<String, Object> r = new LinkedHashMap<>();
            final int reason = ex.getReason();
            r.put("reason", ByteCodec.reasonName(reason));
            // Tombstone traces are read only from API 31; on 30 a native crash carries just the
            // generic fields.
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Trace read capped at 8 MiB.
                    final byte[] bytes = readBytes(ex.getTraceInputStream(), 1 << 23);
                    if (bytes != null) r.putAll(ByteCodec.parseTombstone(bytes, build));
                } catch (Exception e) {
                    // A read failure is recorded as cause with only the exception type.
                    r.put("cause", "no tombstone: " + e.getClass().getSimpleName());
                }
            } else if (reason == ApplicationExitInfo.REASON_ANR) {
                try {
                    final byte[] bytes = readBytes(ex.getTraceInputStream(), 1 << 23);
                    if (bytes != null) r.put("text", ByteCodec.trimTrace(new String(bytes, StandardCharsets.UTF_8), 32768));
                } catch (Exception e) {
                    r.put("cause", "no trace: " + e.getClass().getSimpleName());
                }
            } else if (reason == ApplicationExitInfo.REASON_CRASH && javaFallback != null) {
                // Attaching java.txt here makes processCrashes skip filing the note separately.
                r.put("text", javaFallback);
            }
            r.put("time", ex.getTimestamp());
            r.put("status", ex.getStatus());
            r.put("importance", ex.getImportance());
            // visible or more important
            r.put("visible", ex.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
            r.put("pss", ex.getPss());
            r.put("rss", ex.getRss());
            final String desc = ex.getDescription();
            // Description sanitized and capped at 300.
            if (desc != null && !desc.isEmpty()) r.put("desc", ByteCodec.truncate(ByteCodec.sanitize(desc), 300));
            return r;
        }
    }

    /**
     * Result of collect: newest exit timestamp, the report built for the fresh exit if any, and
     * whether a fresh exit was ignored.
     */
    static final class CollectedExits {
        long latestTime;
        Map<String, Object> latestReport;
        boolean freshExitIgnored;
    }

}
