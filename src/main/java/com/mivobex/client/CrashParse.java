package com.mivobex.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор крашей, ANR и логов, без зависимостей Android.
 */
public final class CrashParse {

    private CrashParse() {}

    // ================= ANR =================

    private static final Pattern THREAD = Pattern.compile("^\"([^\"]*)\"", Pattern.MULTILINE);

    /** Дамп ANR по потокам, которые говорят что происходит. Лимита на поток нет. */
    public static String anr(String trace, int max) {
        StringBuilder main = new StringBuilder();
        StringBuilder rest = new StringBuilder();
        Matcher matcher = THREAD.matcher(trace);
        // A thread header is a line that starts with a quoted name. Its stack runs to the first
        // blank line after it, or to the end of the trace.
        while (matcher.find()) {
            if (!wanted(matcher.group(1))) continue;
            int block = trace.indexOf("\n\n", matcher.start());
            String stack = trace.substring(matcher.start(),
                    block < 0 ? trace.length() : block).trim();
            (matcher.group(1).equals("main") ? main : rest).append(stack).append("\n\n");
        }
        // main stacks always come before the others. max is counted in UTF-8 bytes and applies
        // after scrubbing.
        return cut(scrub(main.append(rest).toString()), max);
    }

    private static boolean wanted(String thread) {
        return thread.equals("main") || thread.startsWith("GameThread")
                || thread.startsWith("RenderThread") || thread.startsWith("RHIThread");
    }

    // ================= модуль кадра =================

    private static String base(String path) {
        // Takes the part after the last '/' or '!'. Example: "a/base.apk!libfoo.so" gives
        // "libfoo.so".
        int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('!'));
        return cut < 0 ? path : path.substring(cut + 1);
    }

    // ================= состояние боя =================

    public static String battleState(String log) {
        if (log == null) return null;
        Matcher matcher = WHERE.matcher(log);
        String state = null;
        // The last match wins. Example sequence: Browse gives entering, Environmental_Maps gives
        // battle, /Game/Map/ gives back, then "alive: ..., lobby" clears it.
        while (matcher.find()) {
            String hit = matcher.group();
            if (hit.startsWith("LogNet: Browse: ")) {
                state = "entering";
            } else if (hit.startsWith("Bringing World /Game/Environmental_Maps/")
                    || "battle".equals(matcher.group(1))) {
                state = "battle";
            } else if (hit.startsWith("Bringing World /Game/Map/") && state != null) {
                state = "back";
            } else {
                // Прочие совпадения (лобби, логин, старт) сбрасывают состояние.
                state = null;
            }
        }
        return state;
    }

    private static final Pattern WHERE = Pattern.compile(
            "LogNet: Browse: [^/\\s?]+:\\d+/"
                    + "|Bringing World /Game/Environmental_Maps/"
                    + "|Bringing World /Game/Map/"
                    + "|\\[redux\\] alive: [^\\n]*, (battle|lobby|login|start)\\r?$",
            Pattern.MULTILINE);

    // ================= краш UE (NDK crash_dump) =================

    /** Кадров упавшего потока не больше этого. */
    public static final int FRAMES = 64;

    /** Коды причин выхода, имена см. в EXITS. */
    static final int USER_REQUESTED = 10;
    /**
     * These codes are also indices into EXITS: 10 is "user_requested", 11 is "user_stopped" and 1
     * is "exit", so the two have to stay aligned.
     */
    static final int USER_STOPPED = 11;
    static final int EXIT_SELF = 1;

    // ================= ручной JSON =================

    public static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Map entries with null values are left out entirely.
                if (entry.getValue() == null) continue;
                if (!first) out.append(',');
                first = false;
                write(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            String text = String.valueOf(value);
            out.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c == '\n') {
                    out.append("\\n");
                } else if (c == '\r') {
                    out.append("\\r");
                } else if (c == '\t') {
                    out.append("\\t");
                } else if (c < 0x20) {
                    out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }

    // ================= маскировка =================

    private static final String[] KEYS = {
            "[Ss]ession[Kk]ey", "[Ss]ession", "[Ee]nter[Cc]ode", "[Pp]wd", "[Tt]oken",
            "start", "state", "code",
            "[Rr]ole[Ii][Dd]", "[Uu]ser[Ii][Dd]", "[Aa]ccount",
            "[Dd]evice[Uu]nique[Ii][Dd]", "uid", "[Uu]nique[Ii][Dd]"};

    private static final Pattern[] KEY_RE = new Pattern[KEYS.length];

    static {
        for (int i = 0; i < KEYS.length; i++) {
            KEY_RE[i] = Pattern.compile("(?<![A-Za-z0-9])(" + KEYS[i]
                    + ")(?![A-Za-z0-9])(\"?\\s*[=:]\\s*\"?)[^\\s\"'&?,;<]+");
        }
    }

    private static final Pattern IPV4 = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");

    private static final Pattern HEXRUN = Pattern.compile("[0-9A-Fa-f:]+");

    // ================= читалка protobuf =================

    static final class ProtoReader {
        final byte[] data;
        int pos;
        final int end;

        ProtoReader(byte[] data, int from, int to) {
            // The range [from, to) has to lie inside data. Every later read is checked against
            // end, never against data.length.
            if (from < 0 || to > data.length || from > to) {
                throw new IllegalArgumentException("protobuf: out of bounds");
            }
            this.data = data;
            pos = from;
            end = to;
        }

        boolean more() {
            return pos < end;
        }

        private void move(int count) {
            if (count > end - pos) throw new IllegalArgumentException("protobuf: a cut field");
            pos += count;
        }

        /**
         * Each byte gives 7 bits, low group first, and at most 10 bytes are read (shift 0..63).
         * Example: 0xAC 0x02 gives 0x2C + (2 << 7) = 300.
         */
        long varint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) throw new IllegalArgumentException("protobuf: a cut varint");
                int next = data[pos++] & 0xFF;
                result |= (long) (next & 0x7F) << shift;
                if ((next & 0x80) == 0) return result;
            }
            throw new IllegalArgumentException("protobuf: a long varint");
        }

        /** Длину сравниваем с остатком ПЕРЕД приведением к int:
         * длина 4294967297 (2^32+1) int-ом даёт 1, и проверка остаётся зелёной. */
        ProtoReader sub() {
            long length = varint();
            // A 10-byte varint can set bit 63 and come out negative, so length < 0 is rejected
            // too.
            if (length < 0 || length > end - pos) {
                throw new IllegalArgumentException("protobuf: a cut field");
            }
            ProtoReader inner = new ProtoReader(data, pos, pos + (int) length);
            pos += (int) length;
            return inner;
        }

        String str() {
            ProtoReader inner = sub();
            return new String(data, inner.pos, inner.end - inner.pos, StandardCharsets.UTF_8);
        }

        /**
         * Wire types: 0 is a varint, 1 is 8 fixed bytes, 2 is length-prefixed, 5 is 4 fixed bytes.
         * Any other type makes the rest unreadable, so it throws.
         */
        void skip(int wire) {
            switch (wire) {
                case 0:
                    varint();
                    break;
                case 1:
                    move(8);
                    break;
                case 2:
                    sub();
                    break;
                case 5:
                    move(4);
                    break;
                default:
                    throw new IllegalArgumentException("protobuf: wire type " + wire);
            }
        }
    }

    // ================= хвосты и tombstone =================

    /** Хвост лога; при fromStart=false первая строка отбрасывается. */
    public static String tail(byte[] log, boolean fromStart) {
        int from = 0;
        if (!fromStart) {
            while (from < log.length && log[from] != '\n') from++;
            from = Math.min(from + 1, log.length);
        }
        return new String(log, from, log.length - from, StandardCharsets.UTF_8);
    }

    // ================= отпечаток =================

    public static boolean ueCrash(String log) {
        return log != null && log.contains("EVO-CRASH:");
    }

    // ================= разбор crash_dump =================

    /** Сигнал, abort, cause и кадры упавшего потока из tombstone в protobuf. */
    public static Map<String, Object> tombstone(byte[] blob, String project) {
        Map<String, Object> crash = new LinkedHashMap<>();
        ProtoReader root = new ProtoReader(blob, 0, blob.length);
        long crashed = -1;
        List<ProtoReader> threads = new ArrayList<>();
        while (root.more()) {
            long tag = root.varint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 6 && wire == 0) {
                crashed = root.varint();
            } else if (field == 10 && wire == 2) {
                ProtoReader fault = root.sub();
                boolean hasAddress = false;
                long address = 0;
                while (fault.more()) {
                    tag = fault.varint();
                    field = (int) (tag >>> 3);
                    wire = (int) (tag & 7);
                    if (field == 1 && wire == 0) {
                        crash.put("signo", (int) fault.varint());
                    } else if (field == 2 && wire == 2) {
                        crash.put("signal", fault.str());
                    } else if (field == 4 && wire == 2) {
                        crash.put("code_name", fault.str());
                    } else if (field == 8 && wire == 0) {
                        hasAddress = fault.varint() != 0;
                    } else if (field == 9 && wire == 0) {
                        address = fault.varint();
                    } else {
                        fault.skip(wire);
                    }
                }
                // The address is written only when field 8 is nonzero. A field 9 without it is
                // dropped, and the two fields may arrive in either order.
                if (hasAddress) crash.put("fault", "0x" + Long.toHexString(address));
            } else if (field == 14 && wire == 2) {
                crash.put("abort", scrub(root.str()));
            } else if (field == 15 && wire == 2) {
                ProtoReader cause = root.sub();
                while (cause.more()) {
                    tag = cause.varint();
                    // Only the first field-1 string of the first cause is kept; later causes are
                    // skipped.
                    if (tag >>> 3 == 1 && (tag & 7) == 2 && !crash.containsKey("cause")) {
                        crash.put("cause", scrub(cause.str()));
                    } else {
                        cause.skip((int) (tag & 7));
                    }
                }
            } else if (field == 16 && wire == 2) {
                threads.add(root.sub());
            } else {
                root.skip(wire);
            }
        }
        // Threads are buffered because field 16 can come before field 6; the crashed id is only
        // known once the whole root message has been read.
        for (ProtoReader thread : threads) {
            long id = -1;
            ProtoReader body = null;
            while (thread.more()) {
                long tag = thread.varint();
                long field = tag >>> 3;
                // Each thread entry holds its id in field 1 and its body in field 2; only the body
                // whose id equals field 6 is parsed, and the loop stops at the first such match.
                if (field == 1 && (tag & 7) == 0) {
                    id = thread.varint();
                } else if (field == 2 && (tag & 7) == 2) {
                    body = thread.sub();
                } else {
                    thread.skip((int) (tag & 7));
                }
            }
            if (id != crashed || body == null) continue;
            thread(body, project, crash);
            break;
        }
        return crash;
    }

    private static void thread(ProtoReader reader, String project, Map<String, Object> crash) {
        List<Map<String, Object>> frames = new ArrayList<>();
        while (reader.more()) {
            long tag = reader.varint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 2 && wire == 2) {
                crash.put("thread", reader.str());
                continue;
            }
            // Frames past FRAMES are still skipped over, so the thread name can be read even if it
            // comes after them.
            if (field != 4 || wire != 2 || frames.size() >= FRAMES) {
                reader.skip(wire);
                continue;
            }
            ProtoReader frame = reader.sub();
            long pc = 0;
            String symbol = "";
            long offset = 0;
            String file = "";
            String id = "";
            while (frame.more()) {
                tag = frame.varint();
                field = (int) (tag >>> 3);
                wire = (int) (tag & 7);
                if (field == 1 && wire == 0) pc = frame.varint();
                else if (field == 4 && wire == 2) symbol = frame.str();
                else if (field == 5 && wire == 0) offset = frame.varint();
                else if (field == 6 && wire == 2) file = frame.str();
                else if (field == 8 && wire == 2) id = frame.str();
                else frame.skip(wire);
            }
            // Модуль с build id проекта помечается как libUnreal.so.
            String mod = base(file);
            if (!id.isEmpty() && id.equalsIgnoreCase(project)) mod = "libUnreal.so";
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pc", Long.toHexString(pc));
            row.put("mod", mod);
            if (!id.isEmpty()) row.put("bid", id.toLowerCase(Locale.ROOT));
            // The offset is appended in decimal, so symbol "foo" with offset 16 becomes "foo+16".
            // The pc is written as hex with no 0x prefix.
            if (!symbol.isEmpty()) row.put("fn", offset == 0 ? symbol : symbol + "+" + offset);
            frames.add(row);
        }
        crash.put("frames", frames);
    }

    /** Значение key в секции section INI-текста; имя секции без учёта регистра. */
    public static String iniValue(String ini, String section, String key) {
        boolean inside = false;
        for (String raw : ini.split("\r?\n")) {
            String line = raw.trim();
            // The section name is matched without regard to case, but the key is matched exactly.
            // A line with '=' at position 0 or no '=' at all is ignored, and the first match wins.
            if (line.startsWith("[") && line.endsWith("]")) {
                inside = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
            } else if (inside) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /** Выход по воле игрока; для EXIT_SELF нужны нулевой статус и чистый выход UE. */
    public static boolean playerExit(int reason, int status, boolean cleanExit) {
        // Codes 10 and 11 count as player exits whatever the status. EXIT_SELF also needs
        // status == 0 and a clean UE exit.
        return reason == USER_REQUESTED || reason == USER_STOPPED
                || (reason == EXIT_SELF && status == 0 && cleanExit);
    }

    // ================= имена выхода =================

    private static final String[] EXITS = {"unknown", "exit", "signaled", "low_memory", "crash_java",
            "crash_native", "anr", "init_failure", "permission_change", "resource", "user_requested",
            "user_stopped", "dependency_died", "other", "freezer", "package_state",
            "package_updated"};

    /** Пара account/pwd из секции [user], только если обе проходят узкую проверку. */
    public static String[] login(String ini) {
        String account = iniValue(ini, "user", "account");
        String pwd = iniValue(ini, "user", "pwd");
        // Both values have to be present and pass the length and character rules, otherwise null.
        boolean valid = account != null && pwd != null
                && account.length() <= 100 && pwd.length() <= 64
                && account.matches("[A-Za-z0-9._-]+")
                && pwd.matches("[0-9a-fA-F]+");
        return valid ? new String[]{account, pwd} : null;
    }

    public static String scrub(String text) {
        // Masks the value after key=, key: or "key": "...". Example: token=abc&x=1 becomes
        // token=<cut>&x=1. The lookarounds stop "start" from matching inside "restart" or
        // "startX".
        for (Pattern key : KEY_RE) text = key.matcher(text).replaceAll("$1$2<cut>");
        // ipv4 раньше ipv6: иначе в mapped-адресе ::ffff:1.2.3.4 ipv6 съедает группу.
        text = ipv6(ipv4(text));
        // Example: "tg.12345" becomes "tg.<cut>". The lookbehind keeps "xtg.1" unmasked.
        text = TG.matcher(text).replaceAll("$1.<cut>");
        return GO.matcher(text).replaceAll("$1.<cut>");
    }

    private static final Pattern TG = Pattern.compile("(?<![A-Za-z0-9])(tg|ds)\\.\\d+");
    private static final Pattern GO = Pattern.compile("(?<![A-Za-z0-9])(go)\\.[A-Za-z0-9_\\-]+");

    private static boolean isIdentChar(String text, int index, String joiners) {
        if (index < 0 || index >= text.length()) return false;
        char c = text.charAt(index);
        return c < 0x80 && (Character.isLetterOrDigit(c) || joiners.indexOf(c) >= 0);
    }

    private static String ipv4(String text) {
        Matcher m = IPV4.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            boolean address = true;
            if (isIdentChar(text, m.start() - 1, "_.") || isIdentChar(text, m.end(), "_.")) address = false;
            for (int i = 1; i <= 4 && address; i++) address = m.group(i).length() <= 3
                    && Integer.parseInt(m.group(i)) <= 255;
            m.appendReplacement(out, address ? "<ip>" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String ipv6(String text) {
        Matcher m = HEXRUN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String run = m.group();
            int colons = 0;
            for (int i = 0; i < run.length(); i++) {
                if (run.charAt(i) == ':') colons++;
            }
            // A run of hex digits and colons counts as an address only with 3 or more colons and 6
            // or more characters. Example: "fe80::1:2" becomes "<ip>".
            boolean address = colons >= 3 && run.length() >= 6
                    && !isIdentChar(text, m.start() - 1, "_") && !isIdentChar(text, m.end(), "_");
            m.appendReplacement(out, address ? "<ip>" : Matcher.quoteReplacement(run));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String cut(String text, int max) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        if (utf.length <= max) return text;
        int n = max;
        while (n > 0 && (utf[n] & 0xC0) == 0x80) n--;
        return new String(utf, 0, n, StandardCharsets.UTF_8);
    }

    private static long readLittleEndian(byte[] data, int at, int len) {
        long value = 0;
        // Walks from the highest byte down. Example: bytes 34 12 with len 2 give 0x1234.
        for (int i = len - 1; i >= 0; i--) value = (value << 8) | (data[at + i] & 0xFF);
        return value;
    }

    public static boolean cleanExit(String log) {
        return log != null
                && (log.contains("FAndroidMisc::RequestExit(0)") || log.contains("LogExit: Exiting."));
    }

    public static String buildId(byte[] elf) {
        // Build ID из заметки GNU (тип 3) в сегментах PT_NOTE 64-битного little-endian ELF.
        if (elf.length < 64 || elf[0] != 0x7F || elf[1] != 'E' || elf[2] != 'L' || elf[3] != 'F' || elf[4] != 2 || elf[5] != 1) return null;
        // These are the ELF64 header fields e_phoff (offset 32), e_phentsize (54) and e_phnum
        // (56). Byte 4 == 2 and byte 5 == 1 have already required 64-bit little-endian.
        long phoff = readLittleEndian(elf, 32, 8);
        int phentsize = (int) readLittleEndian(elf, 54, 2);
        int phnum = (int) readLittleEndian(elf, 56, 2);
        for (int i = 0; i < phnum; i++) {
            long ph = phoff + (long) i * phentsize;
            // p_type 4 is PT_NOTE. The entry has to reach offset 40, because p_filesz is read at
            // +32.
            if (ph + 40 > elf.length || readLittleEndian(elf, (int) ph, 4) != 4) continue;
            long noteOff = readLittleEndian(elf, (int) ph + 8, 8), noteEnd = noteOff + readLittleEndian(elf, (int) ph + 32, 8);
            while (noteOff + 12 <= noteEnd && noteEnd <= elf.length) {
                int nameLen = (int) readLittleEndian(elf, (int) noteOff, 4), descLen = (int) readLittleEndian(elf, (int) noteOff + 4, 4), type = (int) readLittleEndian(elf, (int) noteOff + 8, 4);
                // The note header is 12 bytes and the name is padded to 4. Example: nameLen 4
                // ("GNU\0") puts desc at noteOff + 16.
                long descOff = noteOff + 12 + ((nameLen + 3) & ~3);
                if (nameLen < 0 || descLen < 0 || descOff + descLen > elf.length) break;
                if (type == 3 && nameLen == 4 && elf[(int) noteOff + 12] == 'G' && elf[(int) noteOff + 13] == 'N' && elf[(int) noteOff + 14] == 'U') {
                    StringBuilder built = new StringBuilder();
                    for (int j = 0; j < descLen; j++) built.append(String.format(Locale.ROOT, "%02x", elf[(int) descOff + j] & 0xFF));
                    return built.toString();
                }
                noteOff = descOff + ((descLen + 3) & ~3);
            }
        }
        return null;
    }

    public static String exitName(int reason) {
        // Codes outside the table come back as "reason_<n>", for example "reason_42".
        return reason >= 0 && reason < EXITS.length ? EXITS[reason] : "reason_" + reason;
    }
}
