/*
 * Static byte and bit helpers: hex conversion, byte reversal, extraction of bit ranges, unsigned
 * shifts across whole arrays, parity, XOR and MD5. Arrays are read as big-endian bit strings, so
 * bit 0 is the top bit of bytes[0]. The bit methods build on each other: extractBitsFromBytes uses
 * the two array shifts, the shifts use the single-byte getMSBits and getLSBits, and the array
 * getMSBits uses rightShiftUnsigned to right-align its result. Results of the extract and MS/LS
 * array methods are right-aligned, with unused high bits of the first byte set to zero.
 */
package ru.caldelia.sphinxnfcterminal.util;

import java.security.MessageDigest;
import java.util.Arrays;

public class Common {

    /**
     * Emits two uppercase hex digits per byte; Formatter treats a negative Byte as its unsigned
     * value, so {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (Byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Inverse of bytesToHexString, accepting either letter case; each pair of characters becomes
     * one byte, high digit first. The length must be even: with an odd length, charAt(i + 1)
     * throws at the last pair.
     */
    public static byte[] hexStringToBytes(String hexString) {
        final int length = hexString.length();
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            result[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return result;
    }

    /**
     * Returns a new array in reverse order, so {1, 2, 3} becomes {3, 2, 1}; the input is left
     * unchanged.
     */
    public static byte[] reverseBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[result.length - i - 1];
        }
        return result;
    }

    /**
     * Returns length bits starting at bit offset from, counted from the top bit of bytes[0],
     * right-aligned in ceil(length / 8) bytes.
     */
    public static byte[] extractBitsFromBytes(byte[] bytes, int from, int length) {
        if (from < 0 || from >= bytes.length * 8)
            throw new IllegalArgumentException("offset=" + from);
        if (length <= 0 || from + length > bytes.length * 8)
            throw new IllegalArgumentException("offset=" + from + ". length=" + length);

        // Shifting left by from drops the unwanted leading bits, then shifting right by total bits
        // minus length drops the trailing ones and leaves the wanted bits at the low end. Example:
        // {0xAB, 0xCD}, from 4, length 8: the left shift gives {0xBC, 0xD0}, the right shift by 8
        // gives {0x00, 0xBC}, and the copy below keeps {0xBC}.
        bytes = leftShiftUnsigned(bytes, from);
        bytes = rightShiftUnsigned(bytes, bytes.length * 8 - length);

        bytes = Arrays.copyOfRange(bytes, bytes.length - (length / 8) - (length % 8 == 0 ? 0 : 1), bytes.length);

        return bytes;
    }

    // returns byte, which contains count most significant bits of byte.
    public static byte getMSBits(byte source, int count) {
        if (count <= 0 || count > 8)
            throw new IllegalArgumentException("count=" + count);

        // Converting to unsigned first keeps sign bits out of the shift: 0xB4 with count 3 gives
        // 0x05.
        return (byte) (Byte.toUnsignedInt(source) >>> (8 - count));
    }

    // returns byte, which contains count least significant bits of byte.
    public static byte getLSBits(byte source, int count) {
        if (count <= 0 || count > 8)
            throw new IllegalArgumentException("count=" + count);

        // Masks with count low ones: 0xB4 with count 3 uses mask 0x07 and gives 0x04.
        return (byte) (source & (0xFF >>> (8 - count)));
    }

    // returns byte array, which contains count most significant bits of bytes.
    public static byte[] getMSBits(byte[] bytes, int count) {
        if (count <= 0)
            throw new IllegalArgumentException("count=" + count);

        // Up to eight bits come from bytes[0] alone.
        if (count <= 8)
            return new byte[]{getMSBits(bytes[0], count)};

        final int bytesLength = bytes.length;
        final int evenBytesCount = count / 8;
        final int unevenBitsCount = count % 8;

        byte[] resultBytes = new byte[evenBytesCount + (unevenBitsCount == 0 ? 0 : 1)];

        // When count covers the whole input, the input is copied right-aligned and the extra high
        // bytes stay zero.
        if (count >= bytesLength * 8) {
            System.arraycopy(bytes, 0, resultBytes, evenBytesCount - bytesLength + (unevenBitsCount == 0 ? 0 : 1), bytesLength);
            return resultBytes;
        }

        System.arraycopy(bytes, 0, resultBytes, 0, evenBytesCount);
        if (unevenBitsCount == 0) {
            return resultBytes;
        }

        // The partial byte's top bits go to the top of the last slot, then the whole result is
        // shifted right so it ends on a byte boundary. Example: {0xAB, 0xCD, 0xEF} with count 12
        // builds {0xAB, 0xC0}, which shifted right by 4 gives {0x0A, 0xBC}.
        resultBytes[evenBytesCount] = (byte) (getMSBits(bytes[evenBytesCount], unevenBitsCount) << (8 - unevenBitsCount));
        resultBytes = rightShiftUnsigned(resultBytes, (8 - unevenBitsCount));

        return resultBytes;
    }

    // returns byte array, which contains count least significant bits of bytes.
    public static byte[] getLSBits(byte[] bytes, int count) {
        if (count <= 0)
            throw new IllegalArgumentException("count=" + count);

        final int bytesLength = bytes.length;

        // Up to eight bits come from the last byte alone.
        if (count <= 8)
            return new byte[]{getLSBits(bytes[bytesLength - 1], count)};

        final int evenBytesCount = count / 8;
        final int unevenBitsCount = count % 8;

        byte[] resultBytes = new byte[evenBytesCount + (unevenBitsCount == 0 ? 0 : 1)];

        if (count >= bytesLength * 8) {
            System.arraycopy(bytes, 0, resultBytes, evenBytesCount - bytesLength + (unevenBitsCount == 0 ? 0 : 1), bytesLength);
            return resultBytes;
        }

        // Whole bytes are copied from the tail, leaving slot 0 free when there are leftover bits;
        // slot 0 then gets the low bits of the byte just before them. Example: {0xAB, 0xCD, 0xEF}
        // with count 12 gives {0x0D, 0xEF}.
        System.arraycopy(bytes, bytesLength - evenBytesCount, resultBytes, 1 - (unevenBitsCount == 0 ? 1 : 0), evenBytesCount);

        if (unevenBitsCount == 0) {
            return resultBytes;
        }

        resultBytes[0] = getLSBits(bytes[bytesLength - evenBytesCount - 1], unevenBitsCount);

        return resultBytes;
    }

    // returns byte array, which is bytes right-shifted by count;
    // vacated leading bits are filled with zeros.
    public static byte[] rightShiftUnsigned(byte[] bytes, int count) {
        if (count < 0)
            throw new IllegalArgumentException("count=" + count);
        // A zero shift returns the input array itself, not a copy.
        if (count == 0)
            return bytes;

        int bytesLength = bytes.length;
        int evenBytesCount = count / 8;

        // Shifting by the whole width or more gives an all-zero array of the same length.
        if (evenBytesCount >= bytesLength)
            return new byte[bytesLength];

        int unevenBitsCount = count % 8;

        // Whole-byte part: bytes move evenBytesCount slots toward the end and zeros fill the
        // front.
        if (evenBytesCount > 0) {
            byte[] tmp = new byte[bytesLength];
            System.arraycopy(bytes, 0, tmp, evenBytesCount, bytesLength - evenBytesCount);
            bytes = tmp;
        }
        // This return is needed because the bit loop below would call getLSBits with count 0,
        // which throws.
        if (unevenBitsCount == 0)
            return bytes;
        byte[] resultBytes = new byte[bytesLength];
        // carSum carries the low bits of the previous byte to the top of the next one; the loop
        // starts at evenBytesCount because earlier slots are already zero. Example: {0xAB, 0xCD}
        // shifted by 4 gives {0x0A, 0xBC}.
        byte carSum = (byte) 0;
        int i = evenBytesCount;
        while (i < bytesLength) {
            resultBytes[i] = (byte) (carSum | getMSBits(bytes[i], 8 - unevenBitsCount));
            carSum = (byte) ((Byte.toUnsignedInt(getLSBits(bytes[i], unevenBitsCount))) << (8 - unevenBitsCount));
            i++;
        }
        return resultBytes;
    }

    // returns byte array, which is bytes left-shifted by count;
    // vacated trailing bits are filled with zeros.
    public static byte[] leftShiftUnsigned(byte[] bytes, int count) {
        if (count < 0)
            throw new IllegalArgumentException("count=" + count);
        if (count == 0)
            return bytes;

        int bytesLength = bytes.length;
        int evenBytesCount = count / 8;

        if (evenBytesCount >= bytesLength)
            return new byte[bytesLength];

        int unevenBitsCount = count % 8;

        // Whole-byte part: bytes move toward the front and zeros fill the tail.
        if (evenBytesCount > 0) {
            byte[] tmp = new byte[bytesLength];
            System.arraycopy(bytes, evenBytesCount, tmp, 0, bytesLength - evenBytesCount);
            bytes = tmp;
        }
        // A whole-byte shift must return here, since the bit loop would call getMSBits with count
        // 0, which throws.
        if (unevenBitsCount == 0)
            return bytes;
        byte[] resultBytes = new byte[bytesLength];
        int i = 0;
        // Each byte keeps its low bits moved up and takes the top bits of its successor; the last
        // live byte, at bytesLength - evenBytesCount - 1, has no successor and gets zeros below,
        // as do the slots after it. Example: {0xAB, 0xCD} shifted by 4 gives {0xBC, 0xD0}.
        while (i < bytesLength - evenBytesCount - 1) {
            resultBytes[i] = (byte) ((Byte.toUnsignedInt(getLSBits(bytes[i], 8 - unevenBitsCount)))
                    << unevenBitsCount | getMSBits(bytes[i + 1], unevenBitsCount));
            i++;
        }
        resultBytes[i] = (byte) ((Byte.toUnsignedInt(getLSBits(bytes[i], 8 - unevenBitsCount)))
                << unevenBitsCount);
        return resultBytes;
    }

    /**
     * Returns the parity of all bits: 1 if the number of set bits is odd, else 0. {0x07} gives 1,
     * while {0x03} and an empty array give 0.
     */
    public static byte xorBits(byte[] array) {
        byte result = (byte) 0;

        for (int i = 0; i < array.length; i++) {
            byte b = array[i];

            for (int j = 1; j <= 8; j++) {
                result ^= (Byte.toUnsignedInt(b) >>> (8 - j)) & 0x01;
            }
        }

        return result;
    }

    /**
     * Element-wise XOR into a new array; arrays of different lengths are rejected with
     * IllegalArgumentException.
     */
    public static byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length)
            throw new IllegalArgumentException("bytes1 length = " + bytes1.length
                    + ". bytes2 length = " + bytes2.length);

        byte[] result = new byte[bytes1.length];
        for (int i = 0; i < bytes1.length; i++) {
            result[i] = (byte) (bytes1[i] ^ bytes2[i]);
        }
        return result;
    }

    /**
     * Returns the 16-byte MD5 digest of the string's UTF-8 bytes; any checked exception from the
     * digest or encoding lookup is rethrown wrapped in RuntimeException.
     */
    public static byte[] md5(String string) {
        try {
            return MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private Common() {
    }
}
