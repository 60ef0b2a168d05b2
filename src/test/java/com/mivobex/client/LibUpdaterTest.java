/*
 * Tests LibUpdater on a folder of versioned library builds: installing and refusing signed builds,
 * the codes of checking the current build, replacing a build's pak, removing stale folders, the
 * run history and reading a library's build id. RSA pairs are made once per class and each test
 * works in a fresh temporary folder. Every signature is made over
 * LibUpdater.buildSignedMessage(version, hash) so that it fits what installBuild checks.
 */
package com.mivobex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LibUpdater with key pairs made here; EvoLib's embedded key is not ours to sign with. */
public class LibUpdaterTest {
    /**
     * key signs every build; other only makes a signature that key's public key must reject.
     */
    private static KeyPair key, other;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA generation is slow, so @BeforeClass runs it once and all tests share both
        // pairs.
        generator.initialize(2048);
        key = generator.generateKeyPair();
        other = generator.generateKeyPair();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, so {0x0a, 0xff} gives 0aff; a 2048-bit signature
        // becomes 512 characters.
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String sign(KeyPair by, String version, String hash) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(by.getPrivate());
        signature.update(LibUpdater.buildSignedMessage(version, hash));
        return hex(signature.sign());
    }

    /**
     * Writes into the folder root, replacing any earlier file of that name; a successful
     * installBuild removes the library it is given, so every call makes its own.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Installs a library with the given text, signed by the test key; returns LibUpdater's answer. */
    private String install(File base, String version, String previous, String text, File pak, String pakHash) throws Exception {
        // Hashes and signs the text with key; a dummy pak signature file is passed only when a pak
        // is.
        String hash = sha256(text.getBytes(StandardCharsets.UTF_8));
        return LibUpdater.installBuild(base, version, file("lib.so", text), hash, sign(key, version, hash), previous,
                key.getPublic(), pak, pakHash, pak == null ? null : file("pak.sig", "sig"));
    }

    @Test
    public void signedBuildIsInstalledAndVerified() throws Exception {
        File base = tmp.newFolder("base");
        File lib = file("lib.so", "library 2");
        String hash = sha256("library 2".getBytes(StandardCharsets.UTF_8));
        assertEquals("", LibUpdater.installBuild(base, "000000000002", lib, hash, sign(key, "000000000002", hash),
                "000000000001", key.getPublic(), null, null, null));

        File live = new File(base, "000000000002/libUnreal.so");
        assertEquals("library 2", read(live));
        // No OWNER_WRITE, GROUP_WRITE or OTHERS_WRITE bit is left, so the installed library is
        // read-only; an empty answer means success.
        assertTrue(Files.getPosixFilePermissions(live.toPath()).stream().noneMatch(p -> p.name().endsWith("WRITE")));
        assertTrue(new File(base, "000000000002/lib.sig").isFile());
        // State holds the current version, a space, the previous version and a newline.
        assertEquals("000000000002 000000000001\n", read(new File(base, "state")));
        assertFalse(lib.exists());

        LibUpdater.BuildResult result = LibUpdater.checkCurrentBuild(base, key.getPublic());
        assertEquals(0, result.code);
        assertEquals(live, result.file);
        assertEquals("000000000002", result.version);
    }

    @Test
    public void refusedInstallsLeaveStateAsItWas() throws Exception {
        File base = tmp.newFolder("base");
        assertEquals("", install(base, "000000000002", "000000000001", "good", null, null));
        String hash = sha256("bad".getBytes(StandardCharsets.UTF_8));
        String sig = sign(key, "000000000003", hash);
        PublicKey pub = key.getPublic();
        // A version or previous version that is not twelve digits, such as 3 or two, is refused as
        // build.
        assertEquals("build", LibUpdater.installBuild(base, "3", file("l", "bad"), hash, sig, "000000000002", pub, null, null, null));
        assertEquals("build", LibUpdater.installBuild(base, "000000000003", file("l", "bad"), hash, sig, "two", pub, null, null, null));
        // An uppercase hash, or a signature one hex digit too long (513 instead of 512), is
        // refused as fields.
        assertEquals("fields", LibUpdater.installBuild(base, "000000000003", file("l", "bad"), hash.toUpperCase(), sig, "000000000002", pub, null, null, null));
        assertEquals("fields", LibUpdater.installBuild(base, "000000000003", file("l", "bad"), hash, sig + "0", "000000000002", pub, null, null, null));
        // Content whose digest differs from the hash gives sha256; a correct hash signed by the
        // other key gives signature 3.
        assertEquals("sha256", LibUpdater.installBuild(base, "000000000003", file("l", "other"), hash, sig, "000000000002", pub, null, null, null));
        assertEquals("signature 3", LibUpdater.installBuild(base, "000000000003", file("l", "bad"), hash,
                sign(other, "000000000003", hash), "000000000002", pub, null, null, null));
        // After every refusal state is unchanged and no folder for 000000000003 is left.
        assertEquals("000000000002 000000000001\n", read(new File(base, "state")));
        assertEquals("[000000000002, state]", new TreeSet<>(Arrays.asList(base.list())).toString());
    }

    @Test
    public void checkCurrentBuildCodes() throws Exception {
        File base = tmp.newFolder("base");
        assertEquals(1, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
        // An empty base gives 1; unparsable state, or state naming a version without a folder such
        // as 000000000009, gives 2.
        file("base/state", "garbled");
        assertEquals(2, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
        file("base/state", "000000000009 000000000001\n");
        assertEquals(2, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);

        assertEquals("", install(base, "000000000002", "000000000001", "lib", null, null));
        File live = new File(base, "000000000002/libUnreal.so");
        // The library was installed read-only, so it must be made writable to change it; a changed
        // library gives 3 and no file.
        live.setWritable(true);
        Files.write(live.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        LibUpdater.BuildResult changed = LibUpdater.checkCurrentBuild(base, key.getPublic());
        assertEquals(3, changed.code);
        assertNull(changed.file);

        // This install succeeds, yet state naming 000000000001 as current over 000000000002 as
        // previous checks as 4.
        assertEquals("", install(base, "000000000001", "000000000002", "lib", null, null));
        assertEquals(4, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);

        String pakHash = sha256("pak".getBytes(StandardCharsets.UTF_8));
        assertEquals("", install(base, "000000000003", "000000000002", "lib", file("pak", "pak"), pakHash));
        assertEquals(0, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
        // The pak lands in the version folder as pakchunk7-Android_ASTC.pak; changing or deleting
        // it both give 7.
        File pak = new File(base, "000000000003/pakchunk7-Android_ASTC.pak");
        Files.write(pak.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        assertEquals(7, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
        pak.delete();
        assertEquals(7, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
    }

    @Test
    public void installPakReplacesTheCurrentBuildsPak() throws Exception {
        File base = tmp.newFolder("base");
        assertEquals("", install(base, "000000000002", "000000000001", "lib", null, null));
        String pakHash = sha256("new pak".getBytes(StandardCharsets.UTF_8));
        // Only the version state names as current is accepted; success adds the pak's hash as a
        // third field of the state line.
        assertEquals("not the current build", LibUpdater.installPak(base, "000000000001", file("pak", "new pak"), pakHash, file("s", "s")));
        assertEquals("", LibUpdater.installPak(base, "000000000002", file("pak", "new pak"), pakHash, file("s", "s")));
        assertEquals("new pak", read(new File(base, "000000000002/pakchunk7-Android_ASTC.pak")));
        assertEquals("000000000002 000000000001 " + pakHash + "\n", read(new File(base, "state")));
        assertEquals(0, LibUpdater.checkCurrentBuild(base, key.getPublic()).code);
    }

    @Test
    public void deleteStaleDirsKeepsTheNamedVersionAndOtherFolders() throws Exception {
        File base = tmp.newFolder("base");
        for (String name : new String[] {"000000000001", "000000000002", "000000000002.new", "000000000003.new", "cache", "12.new"}) {
            new File(base, name + "/x").mkdirs();
        }
        // Twelve-digit folders and their .new folders go, 000000000002.new included, so only the
        // exact named folder survives; cache and 12.new stay.
        LibUpdater.deleteStaleDirs(base, "000000000002");
        assertEquals("[000000000002, 12.new, cache]", new TreeSet<>(Arrays.asList(base.list())).toString());
    }

    @Test
    public void historyKeepsEightRecordsAndFindsTheLatestTag() throws Exception {
        File history = new File(tmp.getRoot(), "lib/runs");
        // Times 100 to 1000 with tags tag1 to tag9, the last untagged and written as a dash; only
        // the newest eight of ten remain, from 300.
        for (int i = 1; i <= 10; i++) LibUpdater.appendHistory(history, i * 100, "apk", 0, i == 10 ? null : "tag" + i);
        String text = read(history);
        assertEquals(8, text.split("\n").length);
        assertTrue(text.startsWith("300 apk 0 tag3\n"));
        assertTrue(text.endsWith("1000 apk 0 -\n"));
        // The record at or before the time gives the tag: at 550 that is 500 tag5; at 1000 the
        // untagged record gives null despite tag9 at 900; 99999 lies after 999 and is skipped.
        assertEquals("tag5", LibUpdater.findLatestTag(text, 550));
        assertNull(LibUpdater.findLatestTag(text, 1000));
        assertEquals("tag9", LibUpdater.findLatestTag(text + "99999 apk 0 future\n", 999));
    }

    @Test
    public void readFileOrEntryGivesTheBuildId() throws Exception {
        // The bytes passed to CrashParseTest.elf come back as hex, 1 2 3 4 giving 01020304, from a
        // plain file or a zip entry named after !/; a missing file gives null.
        byte[] elf = CrashParseTest.elf(new byte[] {1, 2, 3, 4});
        File so = tmp.newFile("libUnreal.so");
        Files.write(so.toPath(), elf);
        File zip = tmp.newFile("archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/arm64-v8a/libUnreal.so"));
            out.write(elf);
        }
        assertEquals("01020304", LibUpdater.readFileOrEntry(so.getPath()));
        assertEquals("01020304", LibUpdater.readFileOrEntry(zip.getPath() + "!/lib/arm64-v8a/libUnreal.so"));
        assertNull(LibUpdater.readFileOrEntry(new File(tmp.getRoot(), "missing.so").getPath()));
    }

    @Test
    public void installFromArgsWantsFiveArguments() {
        // Four arguments make installFromArgs answer args.
        assertEquals("args", EvoLib.installFromArgs(new String[] {"000000000002", "lib", "hash", "sig"}));
    }
}
