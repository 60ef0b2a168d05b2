/*
 * Loads the native library "Unreal", choosing between a build installed under the process's
 * files/lib directory and the copy packaged with the APK. loadUnreal asks
 * LibUpdater.checkCurrentBuild for a verified build and prepends that build's directory to the
 * class loader's native search path by reflection. It loads through that path only if findLibrary
 * then resolves to exactly that file; otherwise it restores the saved path elements and loads the
 * APK copy. Every attempt is appended to the runs history with a status code, and a successful
 * build load starts a watchdog that later lets LibUpdater remove stale directories.
 */
package com.mivobex.client;

import android.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Loads libUnreal.so, preferring a verified build from the app's lib directory over the APK's copy. */
public final class EvoLib {
    /** "apk" until a downloaded build is loaded; then that build's version. */
    private static volatile String libSource = "apk";

    private EvoLib() {}

    /** Installs a build or a pack from the given arguments; returns LibUpdater's result, "args" for too few arguments, or "error <exception>". */
    public static String installFromArgs(String[] args) {
        try {
            // Fewer than five arguments cannot supply args[0] to args[4], which the build install
            // reads, so the call stops before touching any file.
            if (args == null || args.length < 5) return "args";
            boolean hasPack = args.length >= 8;
            // With eight or more arguments, args[5] to args[7] describe a pack; an empty args[1]
            // means no build file, so only the pack is installed.
            if (hasPack && args[1].isEmpty()) {
                return LibUpdater.installPak(libDir(), args[0], new File(args[5]), args[6], new File(args[7]));
            }
            // Uses the same embedded key as loadUnreal, so a build installed here passes the later
            // load check only while both keys stay identical.
            return LibUpdater.installBuild(libDir(), args[0], new File(args[1]), args[2], args[3], args[4],
                    LibUpdater.parsePublicKey("30820222300d06092a864886f70d01010105000382020f003082020a0282020100bb6e6ddc5995c49f98a380143950af3003d4804adae3c0d65c370163ae9575d535413363a91658c2aa41c9e242eea5d55d281b88392dde8d80520e03f82c287fc55a820021a3965ca35ceb347194f142e67a62cb167e7a8775bbee4132421f773e42d0de3e3475d4179236002252cf6edf19474f13cd4f068b9d0aad27cf1b380a62726bc26d25c750c89aad1b9a365b96be8080a5b5ab54e34538c2570969472e080a4cdfcdd34d8c20472945c77297c633048be65676afd06471189552a130bf3fbb2e129588d11d30f8b7e6d45cedb1c0dbeb014b4d13409d64a428385fc14f82668dd59cbadfb74297d5133294536a9bddbe9a3b77498f0d8e96cb6fdf696226bcaefb9e52ef4518a58a58d0e7c9a1b30ba452c62fa434d4e4ee337dbdb0c65e2210b4ea286455cc4456f47bfd95a28efbf4ae5208d6dd09d5e26e96343592b36c1c5e399f81f38665a3b864f7f4b6e284a86d30f09fe79699e62e05ecc2ba334007a9015ad569ac0ad39634f79b553b4f710fa261845973260e163faa66fa8704d7fd42ec042db190c1a44520f819ab52880eac3d33f3ed05c16577b0d52cf43fc9f4b5bf5573f17ca25df63ce714e13430b5c9cc44b9b7dfb84848734c98d44d4287f275fb5c77a2f2f43c805fef3137144144d7258bfe042b9c39a767d992c91890e83f784a58b91466ae1aa4e273678270c4cde2959d905c790edc0f0203010001"),
                    hasPack ? new File(args[5]) : null,
                    hasPack ? args[6] : null, hasPack ? new File(args[7]) : null);
        } catch (Throwable e) {
            // Any throwable, including a key parse failure, becomes a string result, so callers
            // never receive an exception.
            return "error " + e.getClass().getSimpleName();
        }
    }

    /** The loaded library's source followed by the stored build state, or "- - -" when there is none. */
    public static String describeLibrary() {
        String[] state = LibUpdater.readState(libDir());
        // A two-entry state {a, b} yields "apk a b -", and a three-entry state yields its third
        // field in place of "-".
        return libSource + " " + (state != null ? state[0] + " " + state[1] + " " + (state.length == 3 ? state[2] : "-") : "- - -");
    }

    /** Puts the saved native library path elements back after a failed injection. */
    private static void restoreNativePaths(BaseDexClassLoader loader, Object elements) {
        // A null value means the old elements were never captured, so there is nothing to restore.
        if (elements == null) return;
        try {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field field = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
            field.setAccessible(true);
            field.set(pathList, elements);
        } catch (Throwable e) {
            // Failure is only logged; the loader keeps the injected elements while the APK copy is
            // loaded afterwards.
            Log.w("EvoLib", "the search not put back: " + e);
        }
    }

    private static String canonicalPath(String path) {
        // On IOException the raw path is returned, so the watchdog still compares a value, though
        // it may not match the canonical form.
        try { return new File(path).getCanonicalPath(); } catch (IOException e) { return path; }
    }

    private static List<File> readFileList(Class<?> pathListClass, Object pathList, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = pathListClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        List<File> result = new ArrayList<File>();
        // The entries are copied into a new list, so adding to the combined directory list leaves
        // the loader's own list unchanged.
        for (File file : (List<File>) field.get(pathList)) result.add(file);
        return result;
    }

    /** Puts the update directory ahead of the class loader's native library directories; returns the previous path elements for a revert. */
    private static Object injectNativePath(BaseDexClassLoader loader, File updateDir)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = pathListField.get(loader);
        Class<?> pathListClass = pathList.getClass();
        Field elementsField = pathListClass.getDeclaredField("nativeLibraryPathElements");
        elementsField.setAccessible(true);
        Object oldValue = elementsField.get(pathList);
        List<File> directories = new ArrayList<File>();
        // The update directory goes first, so findLibrary searches it before the app and system
        // native directories.
        directories.add(updateDir);
        directories.addAll(readFileList(pathListClass, pathList, "nativeLibraryDirectories"));
        directories.addAll(readFileList(pathListClass, pathList, "systemNativeLibraryDirectories"));
        Method makePathElements = pathListClass.getDeclaredMethod("makePathElements", List.class);
        makePathElements.setAccessible(true);
        // makePathElements is invoked with a null receiver, so it must be static; its result
        // replaces the whole element array.
        elementsField.set(pathList, makePathElements.invoke(null, directories));
        return oldValue;
    }

    /** The process's files/lib directory, built from the process name in /proc/self/cmdline. */
    private static File libDir() {
        String cmdline = LibUpdater.readText(new File("/proc/self/cmdline"), 512);
        // cmdline holds NUL-separated arguments, and the process name is the first one.
        int nul = cmdline.indexOf(0);
        if (nul >= 0) cmdline = cmdline.substring(0, nul);
        int colon = cmdline.indexOf(':');
        // Cutting at ':' maps a secondary process such as "pkg:remote" to "pkg", so every process
        // of the app shares one lib directory.
        String processName = colon >= 0 ? cmdline.substring(0, colon) : cmdline;
        // Dividing the uid by 100000 gives the Android user id; uid 1010123 gives user 10 and the
        // path /data/user/10/pkg/files/lib.
        return new File("/data/user/" + (android.os.Process.myUid() / 100000) + "/" + processName.trim() + "/files/lib");
    }

    /** Loads libUnreal.so from a verified build when it resolves through the injected path, otherwise the APK's copy; records the attempt in the run history. */
    public static void loadUnreal() {
        long startTime = System.currentTimeMillis();
        BaseDexClassLoader loader = (BaseDexClassLoader) EvoLib.class.getClassLoader();
        // Resolved before any injection, so this is the APK's copy and is used only for the
        // fallback history record.
        String apkPath = loader.findLibrary("Unreal");
        File libDir = libDir();
        File runs = new File(libDir, "runs");

        LibUpdater.BuildResult build;
        try {
            build = LibUpdater.checkCurrentBuild(libDir, LibUpdater.parsePublicKey("30820222300d06092a864886f70d01010105000382020f003082020a0282020100bb6e6ddc5995c49f98a380143950af3003d4804adae3c0d65c370163ae9575d535413363a91658c2aa41c9e242eea5d55d281b88392dde8d80520e03f82c287fc55a820021a3965ca35ceb347194f142e67a62cb167e7a8775bbee4132421f773e42d0de3e3475d4179236002252cf6edf19474f13cd4f068b9d0aad27cf1b380a62726bc26d25c750c89aad1b9a365b96be8080a5b5ab54e34538c2570969472e080a4cdfcdd34d8c20472945c77297c633048be65676afd06471189552a130bf3fbb2e129588d11d30f8b7e6d45cedb1c0dbeb014b4d13409d64a428385fc14f82668dd59cbadfb74297d5133294536a9bddbe9a3b77498f0d8e96cb6fdf696226bcaefb9e52ef4518a58a58d0e7c9a1b30ba452c62fa434d4e4ee337dbdb0c65e2210b4ea286455cc4456f47bfd95a28efbf4ae5208d6dd09d5e26e96343592b36c1c5e399f81f38665a3b864f7f4b6e284a86d30f09fe79699e62e05ecc2ba334007a9015ad569ac0ad39634f79b553b4f710fa261845973260e163faa66fa8704d7fd42ec042db190c1a44520f819ab52880eac3d33f3ed05c16577b0d52cf43fc9f4b5bf5573f17ca25df63ce714e13430b5c9cc44b9b7dfb84848734c98d44d4287f275fb5c77a2f2f43c805fef3137144144d7258bfe042b9c39a767d992c91890e83f784a58b91466ae1aa4e273678270c4cde2959d905c790edc0f0203010001"));
        } catch (Throwable t) {
            // A check that throws is recorded as status 2 with no build file, which goes straight
            // to the APK path.
            build = new LibUpdater.BuildResult(null, null, 2);
        }
        int status = build.code;
        File buildFile = build.file;
        if (buildFile != null) {
            Object savedElements = null;
            try {
                savedElements = injectNativePath(loader, buildFile.getParentFile());
                String winner = loader.findLibrary("Unreal");
                // An exact path comparison: if another directory still wins resolution, the build
                // is not loaded and status 5 is recorded.
                if (!buildFile.getPath().equals(winner)) {
                    status = 5; // the injected path did not win; the APK's library is used
                } else {
                    // The history entry is written before loading, so a crash inside loadLibrary
                    // still leaves a record of the attempted version.
                    LibUpdater.appendHistory(runs, startTime, build.version, 0,
                            LibUpdater.readFileOrEntry(winner));
                    System.loadLibrary("Unreal");
                    libSource = build.version;
                    Log.i("EvoLib", "build " + build.version + " in " + (System.currentTimeMillis() - startTime) + " ms");
                    startWatchdog(libDir, build.version, winner);
                    return;
                }
            } catch (UnsatisfiedLinkError e) {
                // Status 6 marks a link failure of the build itself; execution continues to the
                // revert and the APK copy.
                status = 6;
            } catch (Throwable t) {
                status = 5;
            }
            // Reverts the injection before falling back to the APK's library.
            restoreNativePaths(loader, savedElements);
        }
        LibUpdater.appendHistory(runs, startTime, "apk", status, apkPath != null ? LibUpdater.readFileOrEntry(apkPath) : null);
        System.loadLibrary("Unreal");
        Log.i("EvoLib", "the APK's library, reason " + status
                + (build.version != null ? " (build " + build.version + ")" : ""));
    }

    /** After 10 seconds, checks /proc/self/maps: if only the applied libUnreal.so is mapped, hands the version to LibUpdater.deleteStaleDirs, otherwise logs the mapped paths. */
    private static void startWatchdog(final File libDir, final String version, final String appliedPath) {
        Thread watchdog = new Thread(new Runnable() {
            @Override public void run() {
                // An interrupt ends the watchdog without any cleanup.
                try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
                Set<String> coreMaps = new LinkedHashSet<String>();
                // Reads at most 16 MiB of the mapping list.
                String maps = LibUpdater.readText(new File("/proc/self/maps"), 16 << 20);
                for (String line : maps.split("\n")) {
                    int slash = line.indexOf('/');
                    // Keeps the text from the first '/' and canonicalises it, so symlinked paths
                    // to one file count once.
                    if (slash >= 0 && line.endsWith("/libUnreal.so")) coreMaps.add(canonicalPath(line.substring(slash)));
                }
                // Deletion needs exactly one mapped libUnreal.so equal to the applied path; if
                // both the APK copy and the build are mapped, the set has two entries and nothing
                // is deleted.
                if (coreMaps.size() != 1 || !coreMaps.contains(canonicalPath(appliedPath))) {
                    Log.w("EvoLib", "after 10 s: " + coreMaps);
                    return;
                }
                LibUpdater.deleteStaleDirs(libDir, version);
            }
        }, "EvoLibWatch");
        // A daemon thread, so the pending sleep never keeps the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
