// Stand-in for the device-packet encoder that BlePlugin calls, whose real packet format can't be
// had here. Its own plain layout packs every argument and which command it is, so other arguments
// or another command give other bytes.
package com.jingyuan.encodelib;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Tool2 {
    private static final int HEADER = 5;
    private static final int PACKET = 26;

    private Tool2() {
    }

    public static boolean init() {
        return true;
    }

    /** The 26 address bytes: each field in turn, cut or padded with zeros to 26 bytes. */
    public static byte[] encode(int count, int opcode, int uk2, byte[] address, int groupIndex,
            byte[] payloadlength2, int payloadlength1, int src) {
        ByteBuffer buffer = ByteBuffer.allocate(PACKET + address.length + payloadlength2.length);
        buffer.putInt(count).putShort((short) opcode).putShort((short) uk2).put(address)
                .putShort((short) groupIndex).put(payloadlength2).putShort((short) payloadlength1)
                .putShort((short) src);
        return Arrays.copyOf(buffer.array(), PACKET);
    }

    /**
     * A 5-byte header, then the command's 26 bytes: its number, type, var1 (4 bytes), var2 and
     * each further value (2 bytes each), padded with zeros.
     */
    private static byte[] packet(int command, int type, long var1, int var2, int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + PACKET);
        buffer.position(HEADER);
        buffer.put((byte) command).put((byte) type).putInt((int) var1).putShort((short) var2);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static int bit(boolean flag) {
        return flag ? 1 : 0;
    }

    public static byte[] common(int type, long var1, int var2, int opCode, int p0, int p1, int p2,
            int p3, int p4, int p5, int p6) {
        return packet(1, type, var1, var2, opCode, p0, p1, p2, p3, p4, p5, p6);
    }

    public static byte[] temperature(int type, long var1, int var2, short var3, short eid) {
        return packet(2, type, var1, var2, var3, eid);
    }

    public static byte[] dimmingNight(int type, long var1, int var2) {
        return packet(3, type, var1, var2);
    }

    public static byte[] timingClose(int type, long var1, int var2, int var3) {
        return packet(4, type, var1, var2, var3);
    }

    public static byte[] fanSpeed(int type, long var1, int var2, short var3, short var4) {
        return packet(5, type, var1, var2, var3, var4);
    }

    public static byte[] swingOnOff(int type, long var1, int var2, boolean flag) {
        return packet(6, type, var1, var2, bit(flag));
    }

    public static byte[] fanMode(int type, long var1, int var2, short var3) {
        return packet(7, type, var1, var2, var3);
    }

    public static byte[] rgbSwitch(int type, long var1, int var2, int var3, int var4, int var5) {
        return packet(8, type, var1, var2, var3, var4, var5);
    }

    public static byte[] lockOnOff(int type, long var1, int var2, boolean flag) {
        return packet(9, type, var1, var2, bit(flag));
    }

    public static byte[] binding(int type, long var1, int var2, boolean flag) {
        return packet(10, type, var1, var2, bit(flag));
    }

    public static byte[] warmOnOff(int type, long var1, int var2, int var3, boolean flag) {
        return packet(11, type, var1, var2, var3, bit(flag));
    }

    public static byte[] windDircOnOff(int type, long var1, int var2, boolean flag) {
        return packet(12, type, var1, var2, bit(flag));
    }

    public static byte[] sceneReset(int type, long var1, int var2, int var3) {
        return packet(13, type, var1, var2, var3);
    }

    public static byte[] sceneSwitch(int type, long var1, int var2, int var3) {
        return packet(14, type, var1, var2, var3);
    }

    public static byte[] sceneSet(int type, long var1, int var2, int var3) {
        return packet(15, type, var1, var2, var3);
    }

    public static byte[] sceneOn(int type, long var1, int var2) {
        return packet(16, type, var1, var2);
    }

    public static byte[] dimming(int type, long var1, int var2, int var3, int var4) {
        return packet(17, type, var1, var2, var3, var4);
    }

    public static byte[] aidOnOff(int type, long var1, int var2, boolean flag) {
        return packet(18, type, var1, var2, bit(flag));
    }

    public static byte[] rgbAuto(int type, long var1, int var2, boolean flag) {
        return packet(19, type, var1, var2, bit(flag));
    }

    public static byte[] ventilation(int type, long var1, int var2, short var3) {
        return packet(20, type, var1, var2, var3);
    }

    public static byte[] genericOnOff(int type, long var1, int var2, boolean flag) {
        return packet(21, type, var1, var2, bit(flag));
    }

    public static byte[] lampOnOff(int type, long var1, int var2, boolean flag) {
        return packet(22, type, var1, var2, bit(flag));
    }
}
