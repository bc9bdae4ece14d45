/*
 * Stand-in for Minecraft's FriendlyByteBuf (stubs/, not part of Sable Waves): a growable byte array
 * with a read index, holding bounded UTF-8 strings behind a VarInt length.
 */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writeIndex;
    private int readIndex;

    public FriendlyByteBuf() {
    }

    /**
     * Writes s as a VarInt byte length and its UTF-8 bytes. A string longer than maxLength
     * characters is refused and nothing is written.
     */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        Objects.requireNonNull(s, "string");
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf8.length);
        writeBytes(utf8);
        return this;
    }

    /**
     * Reads a string written by {@link #writeUtf}, refusing a byte length over maxLength * 3, a
     * length past the end of the data, or a string longer than maxLength characters.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > maxLength * 3L) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3L + ")");
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length
                    + ", but got " + readableBytes());
        }
        String s = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** Bytes written but not yet read. */
    public int readableBytes() {
        return writeIndex - readIndex;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            if (readableBytes() < 1) {
                throw new IllegalStateException("Not enough bytes in buffer for a VarInt");
            }
            int b = bytes[readIndex++] & 0xFF;
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    private void writeByte(int b) {
        ensureRoom(1);
        bytes[writeIndex++] = (byte) b;
    }

    private void writeBytes(byte[] b) {
        ensureRoom(b.length);
        System.arraycopy(b, 0, bytes, writeIndex, b.length);
        writeIndex += b.length;
    }

    private void ensureRoom(int n) {
        if (writeIndex + n > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeIndex + n));
        }
    }
}
