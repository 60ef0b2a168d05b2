package com.mivobex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CrashParseTest {

    /** A 64-bit little-endian ELF with one PT_NOTE segment holding a GNU build-id note. */
    static byte[] elf(byte[] id) {
        ByteBuffer out = ByteBuffer.allocate(136 + id.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[] {0x7F, 'E', 'L', 'F', 2, 1});
        out.putLong(32, 64).putShort(54, (short) 56).putShort(56, (short) 1);
        out.putInt(64, 4).putLong(72, 120).putLong(96, 16 + id.length);
        out.putInt(120, 4).putInt(124, id.length).putInt(128, 3);
        out.position(132);
        out.put(new byte[] {'G', 'N', 'U', 0}).put(id);
        return out.array();
    }

    /** Protobuf writing for tombstones: a varint field, or a length-delimited one. */
    static byte[] field(int number, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof Number) {
            varint(out, (long) number << 3);
            varint(out, ((Number) value).longValue());
        } else {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(out, (long) number << 3 | 2);
            varint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    static byte[] message(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] each : fields) out.write(each, 0, each.length);
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    @Test
    public void scrubMasksSecretsAddressesAndIdsButNotWordsThatContainThem() {
        assertEquals("token=<cut>&x=1 \"sessionKey\": \"<cut>\" restart=5",
                CrashParse.scrub("token=abc&x=1 \"sessionKey\": \"s3cr3t\" restart=5"));
        assertEquals("from <ip> and <ip> v1.2.3.4.5", CrashParse.scrub("from 203.0.113.7 and fe80::1:2:3 v1.2.3.4.5"));
        assertEquals("tg.<cut> ds.<cut> go.<cut> xtg.1 ergo.abc", CrashParse.scrub("tg.12345 ds.7 go.ab_c-d xtg.1 ergo.abc"));
    }

    @Test
    public void cutKeepsWholeCharactersAndJsonEscapes() {
        assertEquals("é", CrashParse.cut("éé", 3));
        assertEquals("abc", CrashParse.cut("abc", 3));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", "q\"\\\n\t\u0001");
        map.put("gone", null);
        map.put("list", Arrays.asList(1, true));
        assertEquals("{\"a\":\"q\\\"\\\\\\n\\t\\u0001\",\"list\":[1,true]}", CrashParse.json(map));
    }

    @Test
    public void tombstoneWithACutFieldThrows() {
        try {
            CrashParse.tombstone(new byte[] {(10 << 3) | 2, 5, 1}, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("protobuf: a cut field", expected.getMessage());
        }
    }

    @Test
    public void buildIdOfElfAndNothingElse() {
        assertEquals("0a0bff", CrashParse.buildId(elf(new byte[] {10, 11, (byte) 255})));
        assertNull(CrashParse.buildId(new byte[100]));
    }

    @Test
    public void loginWantsAHexPassword() {
        assertArrayEquals(new String[] {"player.1", "00ff"}, CrashParse.login("[User]\naccount = player.1\npwd=00ff\n"));
        assertNull(CrashParse.login("[user]\naccount=player\npwd=secret\n"));
    }

    @Test
    public void battleStateFollowsTheLog() {
        String entering = "LogNet: Browse: 127.0.0.1:7777/Game/Map\n";
        String battle = entering + "Bringing World /Game/Environmental_Maps/Desert\n";
        assertEquals("entering", CrashParse.battleState(entering));
        assertEquals("battle", CrashParse.battleState(battle));
        assertEquals("back", CrashParse.battleState(battle + "Bringing World /Game/Map/Lobby\n"));
        assertNull(CrashParse.battleState(battle + "[redux] alive: 5, lobby\n"));
        assertEquals("battle", CrashParse.battleState("[redux] alive: 5, battle\r\n"));
    }

    @Test
    public void exitNames() {
        assertEquals("user_requested", CrashParse.exitName(10));
        assertEquals("reason_42", CrashParse.exitName(42));
    }
}
