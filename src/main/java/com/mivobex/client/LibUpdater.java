/*
 * Installs signed native library builds into versioned folders under a base directory and checks
 * the current one. installBuild stages libUnreal.so, its signature and an optional pak in
 * <version>.new, verifies the SHA-256 hashes and the RSA signature, renames the folder into place
 * and only then rewrites base/state. checkCurrentBuild reads that state back and re-verifies the
 * named folder. installPak swaps the pak of the build already named in state, and deleteStaleDirs
 * clears other version and staging folders. State and history files are replaced through a .tmp
 * file plus a rename.
 */
package com.mivobex.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs and verifies signed library builds: hash-and-copy, .new staging,
 * atomic tmp+rename state writes, synced-to-disk installs, current-build
 * verification and stale-folder cleanup.
 *
 * Failures are plain return codes rather than exceptions.
 */
public final class LibUpdater {

  /** Read limit for the state file. */
  static final int MAX_STATE = 256;

  /**
   * Append a history record (atomic rewrite, keeps the last 8). A null {@code tag} is written as {@code -}. No-op on failure.
   */
  public static void appendHistory(File history, long now, String version,
      int code, String tag) {
    // Existing records are read with a 4096-byte cap, and blank or whitespace-only lines are
    // dropped so they never count toward the eight kept.
    List<String> lines = new ArrayList<>();
    for (String line : readText(history, 4096).split("\n")) {
      if (!line.trim().isEmpty()) lines.add(line.trim());
    }
    lines.add(now + " " + version + " " + code + " "
        + (tag == null ? "-" : tag));
    StringBuilder out = new StringBuilder();
    // Keeps only the newest eight lines: with 10 lines the loop starts at index 2, with 3 lines it
    // starts at 0.
    for (int i = Math.max(0, lines.size() - 8); i < lines.size(); i++) {
      out.append(lines.get(i)).append('\n');
    }
    File tmp = new File(history.getPath() + ".tmp");
    try {
      File parent = history.getParentFile();
      if (parent != null) parent.mkdirs();
      OutputStream fos = new FileOutputStream(tmp);
      try {
        fos.write(out.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
        fos.close();
      }
      // If the rename fails, the old history stays intact and the temporary copy is removed.
      if (!tmp.renameTo(history)) tmp.delete();
    } catch (IOException ignored) {
      tmp.delete();
    }
  }

  /** A file, or a zip entry given as "path!/entry", its GNU build id. null when absent or unreadable. */
  public static String readFileOrEntry(String fromPath) {
    try {
      // Only the first "!/" splits the archive path from the entry name, so "a.zip!/b/c.txt" opens
      // a.zip and reads entry b/c.txt; both branches read at most 1 << 20 bytes.
      int bang = fromPath.indexOf("!/");
      if (bang < 0) return CrashParse.buildId(readBytes(new FileInputStream(fromPath), 1 << 20));
      ZipFile zip = new ZipFile(fromPath.substring(0, bang));
      try {
        ZipEntry entry = zip.getEntry(fromPath.substring(bang + 2));
        return entry == null ? null
            : CrashParse.buildId(readBytes(zip.getInputStream(entry), 1 << 20));
      } finally {
        zip.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The tag of the last record whose time is <= now. null when there is no
   * such record or its tag is "-".
   */
  public static String findLatestTag(String history, long now) {
    String best = null;
    // Records are scanned in file order and each valid one overwrites best, so a later "-" record
    // clears an earlier tag even if its time is smaller.
    for (String line : history.split("\n")) {
      String[] parts = line.trim().split(" ");
      // Lines without exactly four space-separated fields, blank lines included, are ignored.
      if (parts.length != 4) continue;
      try {
        if (Long.parseLong(parts[0]) > now) continue; // record from the future
      } catch (NumberFormatException e) {
        continue;
      }
      best = parts[3].equals("-") ? null : parts[3];
    }
    return best;
  }

  // ---- install verification ------------------------------------------------

  /**
   * SHA256withRSA over "evo-lib\n<version>\n<lib-sha256-hex>", checked against
   * folder/lib.sig. Returns 0 on a valid signature, 3 when it does not verify,
   * 2 when the files or the verifier could not be set up.
   */
  static int verifySignature(File folder, String version, PublicKey key) {
    String libHash;
    byte[] sig;
    Signature verifier;
    try {
      libHash = hashFile(new File(folder, "libUnreal.so"));
      // Reads up to 4096 bytes, enough for the at most 2048 signature bytes installBuild writes.
      sig = readBytes(new FileInputStream(new File(folder, "lib.sig")), 4096);
      verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
    } catch (Exception e) {
      return 2; // unreadable: not a forgery verdict
    }
    try {
      verifier.update(buildSignedMessage(version, libHash));
      // The hash is recomputed from the file on disk, so a changed libUnreal.so fails even with an
      // untouched lib.sig; a malformed signature throws and also yields 3.
      return verifier.verify(sig) ? 0 : 3;
    } catch (SignatureException e) {
      return 3;
    }
  }

  /**
   * Deletes every build folder and .new staging folder in base except keepVersion.
   */
  public static void deleteStaleDirs(File base, String keepVersion) {
    File[] entries = base.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      // The folder named keepVersion is skipped, but its <keepVersion>.new staging folder is not,
      // since that name differs.
      if (!entry.isDirectory() || entry.getName().equals(keepVersion)) continue;
      boolean staging = entry.getName().endsWith(".new")
          && isValidVersion(entry.getName().substring(0, entry.getName().length() - 4));
      // Only twelve-digit names, or twelve digits plus .new, are deleted: with keep 000000000002,
      // the folders 000000000001 and 000000000002.new go, while a folder named cache stays.
      if (isValidVersion(entry.getName()) || staging) deleteRecursively(entry);
    }
  }

  /**
   * Copies from into to, syncs it, and returns the SHA-256 hex of the bytes copied.
   */
  private static String copyAndHash(File from, File to) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("no SHA-256");
    }
    InputStream in = new FileInputStream(from);
    try {
      FileOutputStream out = new FileOutputStream(to);
      try {
        byte[] buf = new byte[1 << 20];
        int n;
        // The digest covers exactly the bytes written to the copy, so a hash match vouches for the
        // copy and not just the source.
        while ((n = in.read(buf)) > 0) {
          md.update(buf, 0, n);
          out.write(buf, 0, n);
        }
        out.getFD().sync(); // durable before any rename points at it
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    return toHex(md.digest());
  }

  private static void deleteRecursively(File file) {
    File[] kids = file.listFiles();
    // Children go first because File.delete removes only empty directories; failed deletes are
    // ignored.
    if (kids != null) for (File kid : kids) deleteRecursively(kid);
    file.delete();
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // b & 0xff turns the signed byte into 0..255, so each byte gives two lowercase digits and a
    // 32-byte digest becomes the 64-character form that the [0-9a-f]{64} checks expect.
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return sb.toString();
  }

  /**
   * Install a build into base/version/:
   * libUnreal.so + lib.sig (+ pakchunk7-Android_ASTC.pak + .sig when a
   * pak is given). Returns "" or a failure code.
   */
  public static String installBuild(File base, String version, File libSrc,
      String libHash, String libSigHex,
      String previousVersion, PublicKey libKey, File pakSrc, String pakHash, File pakSigSrc) {
    // previousVersion must also be twelve digits; it is only stored in state and later compared
    // by checkCurrentBuild.
    if (!isValidVersion(version) || !isValidVersion(previousVersion)) return "build";
    // The signature hex must be an even 2 to 4096 characters, that is 1 to 2048 bytes; hashes must
    // be lowercase, matching toHex.
    if (libHash == null || !libHash.matches("[0-9a-f]{64}")
        || libSigHex == null || !libSigHex.matches("([0-9a-f]{2}){1,2048}")) return "fields";
    if (pakSrc != null && (pakHash == null || !pakHash.matches("[0-9a-f]{64}") || pakSigSrc == null)) return "lua fields";
    // Everything is staged in <version>.new, so a half-copied build never sits at base/<version>.
    File tmp = new File(base, version + ".new");
    File live = new File(tmp, "libUnreal.so");
    deleteRecursively(tmp); // clear a leftover staging folder
    if (!tmp.mkdirs()) return "folder";
    String err = null;
    try {
      // copy and hash, then write and check the signature
      if (!copyAndHash(libSrc, live).equals(libHash)) err = "sha256";
      else if (pakSrc != null && !copyAndHash(pakSrc, new File(tmp, "pakchunk7-Android_ASTC.pak")).equals(pakHash)) err = "lua sha256";
      else {
        // The pak signature is copied as it is; only the pak itself is hash-checked here.
        if (pakSrc != null) copyAndHash(pakSigSrc, new File(tmp, "pakchunk7-Android_ASTC.sig"));
        // Hex pairs become bytes, so "0aff" gives {0x0a, (byte) 0xff}.
        byte[] sigBytes = new byte[libSigHex.length() / 2];
        for (int i = 0; i < sigBytes.length; i++) {
          sigBytes[i] = (byte) Integer.parseInt(libSigHex.substring(i * 2, i * 2 + 2), 16);
        }
        // lib.sig must be on disk first, because verifySignature reads it back from the staging
        // folder.
        writeSynced(new File(tmp, "lib.sig"), sigBytes);
        int verdict = verifySignature(tmp, version, libKey);
        // A verdict of 2 or 3 becomes "signature 2" or "signature 3"; after success libUnreal.so
        // is made read-only for everyone, and if that fails the install is aborted.
        if (verdict != 0) err = "signature " + verdict;
        else if (!live.setWritable(false, false)) err = "read-only";
      }
    } catch (IOException e) {
      err = "io " + e.getMessage();
    }
    File target = new File(base, version);
    if (err == null) {
      // An existing folder for the same version is removed first, so the rename has no directory
      // in its way.
      deleteRecursively(target);
      if (!tmp.renameTo(target)) err = "rename";
    }
    if (err != null) {
      // On any failure the staging folder is removed and base/state is untouched, so the previous
      // build stays current.
      deleteRecursively(tmp);
      return err;
    }
    // State is written only after the folder is in place, so checkCurrentBuild never names a
    // folder that is not there; the pak hash is recorded only when a pak was installed.
    String stateErr = writeState(base, version, previousVersion, pakSrc != null ? pakHash : null);
    if (!stateErr.isEmpty()) return stateErr;
    // Source files are deleted only after full success, so a failed install can be retried from
    // them.
    libSrc.delete();
    if (pakSrc != null) {
      pakSrc.delete();
      pakSigSrc.delete();
    }
    return "";
  }

  /**
   * Replace the pak and its signature in the current build's folder. Returns
   * "" or a failure code.
   */
  public static String installPak(File base, String version, File pakSrc, String pakHash,
      File pakSigSrc) {
    String[] state = readState(base);
    // Only the build currently named in state can have its pak replaced.
    if (state == null || !state[0].equals(version)) return "not the current build";
    if (pakHash == null || !pakHash.matches("[0-9a-f]{64}")
        || pakSrc == null || pakSigSrc == null) return "lua fields";
    File dir = new File(base, version);
    // The .new files are staged inside the live folder itself, so the renames below replace the
    // installed pak and signature within one directory.
    File pakTmp = new File(dir, "pakchunk7-Android_ASTC.pak.new");
    File sigTmp = new File(dir, "pakchunk7-Android_ASTC.sig.new");
    if (!dir.isDirectory()) return "folder";
    String err = null;
    try {
      if (!copyAndHash(pakSrc, pakTmp).equals(pakHash)) {
        pakTmp.delete();
        err = "lua sha256";
      } else {
        copyAndHash(pakSigSrc, sigTmp);
      }
    } catch (IOException e) {
      pakTmp.delete();
      sigTmp.delete();
      err = "io " + e.getMessage();
    }
    if (err == null) {
      // The signature is renamed before the pak; state is then rewritten with the same previous
      // version and the new pak hash, so checkCurrentBuild checks the new pak.
      if (sigTmp.renameTo(new File(dir, "pakchunk7-Android_ASTC.sig"))
          && pakTmp.renameTo(new File(dir, "pakchunk7-Android_ASTC.pak"))) {
        String stateErr = writeState(base, version, state[1], pakHash);
        if (!stateErr.isEmpty()) return stateErr;
        pakSrc.delete();
        pakSigSrc.delete();
        return "";
      }
      pakTmp.delete();
      sigTmp.delete();
      err = "rename";
    }
    return err;
  }

  /**
   * Hex-encoded DER SubjectPublicKeyInfo -> RSA public key.
   */
  public static PublicKey parsePublicKey(String hex) throws NoSuchAlgorithmException,
      InvalidKeySpecException {
    // The parameter holds hex text: every two characters become one byte, and a trailing odd
    // character is ignored.
    byte[] der = new byte[hex.length() / 2];
    for (int i = 0; i < der.length; i++) {
      der[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }

  /** The library signature's message: "evo-lib\n<version>\n<lib-sha256-hex>". */
  public static byte[] buildSignedMessage(String version, String libHash) {
    // There is no trailing newline: for version 000000000001 the message is evo-lib, newline,
    // 000000000001, newline, then the 64 hex digits.
    return ("evo-lib\n" + version + "\n" + libHash).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Verifies the build named in base/state. Codes: 0 = verified (file set),
   * 1 = no state, 2 = malformed state or unusable files, 3 = bad signature,
   * 4 = build older than its previous one, 7 = pak missing or mismatched.
   */
  public static BuildResult checkCurrentBuild(File base, PublicKey key) {
    // Reading the raw text first separates a missing or empty state (1) from one that exists but
    // does not parse (2).
    String marker = readText(new File(base, "state"), MAX_STATE);
    if (marker.isEmpty()) return new BuildResult(null, null, 1); // no state yet
    String[] state = readState(base);
    if (state == null) return new BuildResult(null, null, 2); // marker garbled
    File folder = new File(base, state[0]);
    File live = new File(folder, "libUnreal.so");
    File sig = new File(folder, "lib.sig");
    // From here on the result carries the version even on failure, and carries the file only when
    // every check passes.
    if (!live.isFile() || !sig.isFile()) return new BuildResult(null, state[0], 2);
    // current build older than the one it replaced
    if (state[0].compareTo(state[1]) < 0) return new BuildResult(null, state[0], 4);
    int verdict = verifySignature(folder, state[0], key);
    // Codes 2 and 3 from verifySignature are passed through unchanged.
    if (verdict != 0) return new BuildResult(null, state[0], verdict);
    // A third state field means a pak was installed: its file and signature must exist and the pak
    // must hash to the recorded value, otherwise the result is 7.
    if (state.length == 3) {
      File pak = new File(folder, "pakchunk7-Android_ASTC.pak");
      try {
        if (!pak.isFile()
            || !new File(folder, "pakchunk7-Android_ASTC.sig").isFile()
            || !hashFile(pak).equals(state[2])) return new BuildResult(null, state[0], 7);
      } catch (Exception e) {
        return new BuildResult(null, state[0], 7);
      }
    }
    // The library is made read-only for everyone on each check, and failing that counts as
    // unusable files (2).
    if (!live.setWritable(false, false)) return new BuildResult(null,
        state[0], 2);
    return new BuildResult(live, state[0], 0);
  }

  /**
   * Result of checkCurrentBuild: file is non-null only for code 0, and version is null when no
   * usable state was read.
   */
  public static final class BuildResult {
    public final File file;
    public final String version;
    public final int code;

    BuildResult(File file, String version, int code) {
      this.file = file;
      this.version = version;
      this.code = code;
    }
  }

  /** "" when the file is missing or unreadable — the caller decides what that means. */
  public static String readText(File file, int max) {
    try {
      return new String(readBytes(new FileInputStream(file), max), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  static byte[] readBytes(InputStream in, int max) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      // Each read asks for at most the bytes still allowed, so the result never exceeds max, and a
      // max of 0 reads nothing; the stream is closed in every case.
      while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  static String hashFile(File file) throws IOException, NoSuchAlgorithmException {
    // Produces the same lowercase hex as copyAndHash, so stored and recomputed hashes can be
    // compared with equals.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    InputStream in = new FileInputStream(file);
    try {
      byte[] buf = new byte[1 << 20];
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
    } finally {
      in.close();
    }
    return toHex(md.digest());
  }

  /**
   * {version, previous_version[, pak_hash]} from base/state, or null for a
   * malformed state file.
   */
  public static String[] readState(File base) {
    // trim and split on whitespace absorb the trailing newline that writeState adds; an empty file
    // splits into one empty field and is rejected. A full line is 12+1+12+1+64+1 = 91 bytes,
    // within MAX_STATE.
    String[] s = readText(new File(base, "state"), MAX_STATE).trim().split("\\s+");
    // version + previous_version, optionally + pak_hash.
    if ((s.length != 2 && s.length != 3) || !isValidVersion(s[0]) || !isValidVersion(s[1])
        || (s.length == 3 && !s[2].matches("[0-9a-f]{64}"))) return null;
    return s;
  }

  /**
   * A version name is exactly twelve ASCII digits.
   */
  public static boolean isValidVersion(String v) {
    // Only ASCII 0 to 9 pass, so other Unicode digits are rejected, and an eleven-character name
    // such as 00000000001 is invalid.
    if (v == null || v.length() != 12) return false;
    for (int i = 0; i < 12; i++) {
      if (v.charAt(i) < '0' || v.charAt(i) > '9') return false;
    }
    return true;
  }

  private static void writeSynced(File file, byte[] data) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
      // sync forces the bytes to storage before the caller renames the file or relies on it.
      out.getFD().sync();
    } finally {
      out.close();
    }
  }

  /** Atomically writes "version previous_version[ pak_hash]" to base/state;
   * {@code pakHash}, when not null, is the optional third field.
   * Returns "" or a failure code. */
  private static String writeState(File base, String version, String previousVersion,
      String pakHash) {
    try {
      File tmp = new File(base, "state.tmp");
      writeSynced(tmp, (version + " " + previousVersion
          + (pakHash != null ? " " + pakHash : "") + "\n")
          .getBytes(StandardCharsets.UTF_8));
      // The synced temporary file is renamed over state; a failed rename returns "state", and an
      // I/O error returns "state" plus its message.
      if (!tmp.renameTo(new File(base, "state"))) return "state";
    } catch (IOException e) {
      return "state " + e.getMessage();
    }
    return "";
  }
}
