/*
 * Decodes values from a DataInputStream in a mostly little-endian layout, unlike DataInputStream's
 * own big-endian readers. Single ints, longs, floats, doubles and readLittleEndianShort take their
 * bytes lowest first, while readShort and readChars take them highest first. Each array reader
 * pulls n fixed-size groups in one readFully call and decodes only part of each group, skipping
 * its leading byte or bytes. Framing starts with readPreamble, which checks a fixed signature and
 * reads a mode byte; readMessage builds on it to return one whole payload.
 */
package com.jalvivik.jnbcore.dotnet;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.protocol.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Helper class that makes a DataInputStream "DotNet-savvy".
 */

public final class DotNetDataInputStream implements DotNetInput, BridgeThrowable {

    /**
     * Every read below goes through this stream, so bytes are consumed in call order and values
     * must be requested in exactly the order they were written.
     */
    DataInputStream input;
    /** Buffer for reading int's. */
    private byte intBuf[] = null;
    /** Buffer for reading long's. */
    private byte longBuf[] = null;
    /**
     * Reused two-byte buffer for readLittleEndianShort, allocated on first use like the other
     * per-type buffers.
     */
    private byte shortLeBuf[] = null;
    /** Buffer for reading floats's. */
    private byte floatBuf[] = null;
    /** Buffer for reading doubles's. */
    private byte doubleBuf[] = null;
    /**
     * Reused two-byte buffer for the big-endian readShort.
     */
    private byte shortBuf[] = null;
    /**
     * Set only by readPreamble when the mode byte is 0x32; nothing here resets it to false, so it
     * stays set for the life of the instance.
     */
    private boolean compressed = false;
    /**
     * Holds a four-byte signature followed by one mode byte, overwritten on each readPreamble
     * call.
     */
    byte preamble[] = new byte[5];

    /** Constructs a DotNetDataInputStream that reads out of <code>in</code>.
     */
    public DotNetDataInputStream(DataInputStream in) {
        input = in;
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, even zero, so callers must check the
     * returned count.
     */
    public long skipBytes(long i) throws IOException {
        return input.skip(i);
    }

    /**
     * Uses read(), so end of stream gives -1 instead of an EOFException, unlike readByte and
     * readBoolean.
     */
    public int readUnsignedByte() throws IOException {
        return input.read();
    } 

    public int readInt() throws IOException {
        if (intBuf == null)
            intBuf = new byte[4];
        // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
        // first.
        input.readFully(intBuf);

        // Little-endian: bytes 01 00 00 00 give 1 and 00 00 00 80 give Integer.MIN_VALUE; masking
        // with 0xff stops each byte from sign-extending.
        return ((intBuf[3] & 0xff) << 24)
            | ((intBuf[2] & 0xff) << 16)
            | ((intBuf[1] & 0xff) << 8)
            | (intBuf[0] & 0xff);
    }

    /**
     * Converts an element count into the bytes it takes on the wire, rejecting negative counts and
     * any count whose product would overflow an int. For n = 3 and width 5 the result is 15; with
     * width 9, any n above 238609294 is refused before multiplying.
     */
    private static int wireLength(int n, int width) throws IOException {
        if (n < 0 || n > Integer.MAX_VALUE / width)
            throw new IOException("Invalid array length: " + n);
        return n * width;
    }

    public int[] readIntArray(int n) throws IOException {
        // Each int takes five bytes; byte 0 of each group is skipped and bytes 1 to 4 are read
        // lowest first, so xx 01 00 00 00 yields 1.
        int realLength = wireLength(n, 5);
        byte b[] = new byte[realLength];
        input.readFully(b);
	int[] result = new int[n];
        // i steps through the byte buffer by the group width while j counts decoded elements; n =
        // 0 reads nothing and returns an empty array.
        for (int i = 0, j = 0; i < realLength; i+=5) {
		result[j++] = ((b[i + 4] & 0xff) << 24)
				| ((b[i + 3] & 0xff) << 16)
				| ((b[i + 2] & 0xff) << 8)
				| (b[i + 1] & 0xff);
	}
        return result;
    }

    public long readLong() throws IOException {
        if (longBuf == null)
            longBuf = new byte[8];
        input.readFully(longBuf);

        // Same byte order as readInt, but masked with 0xffL so shifts of 32 and more act on a long
        // instead of wrapping within an int.
        return (((longBuf[7] & 0xffL) << 56)
                       | ((longBuf[6] & 0xffL) << 48)
                       | ((longBuf[5] & 0xffL) << 40)
                       | ((longBuf[4] & 0xffL) << 32)
                       | ((longBuf[3] & 0xffL) << 24)
                       | ((longBuf[2] & 0xffL) << 16)
                       | ((longBuf[1] & 0xffL) << 8)
                       | (longBuf[0] & 0xffL));
    }

    public long[] readLongArray(int n) throws IOException {
        int realLength = wireLength(n, 9);
        byte b[] = new byte[realLength];
        input.readFully(b);
	long[] result = new long[n];
        // Nine-byte groups: byte 0 is skipped and bytes 1 to 8 form the long lowest byte first.
        for (int i = 0, j = 0; i < realLength; i+=9) {
		result[j++] = (((b[i + 8] & 0xffL) << 56)
                       | ((b[i + 7] & 0xffL) << 48)
                       | ((b[i + 6] & 0xffL) << 40)
                       | ((b[i + 5] & 0xffL) << 32)
                       | ((b[i + 4] & 0xffL) << 24)
                       | ((b[i + 3] & 0xffL) << 16)
                       | ((b[i + 2] & 0xffL) << 8)
                       | (b[i + 1] & 0xffL));
	}
        return result;
    }

    public short readLittleEndianShort() throws IOException {
        if (shortLeBuf == null)
            shortLeBuf = new byte[2];
        input.readFully(shortLeBuf);

        // Low byte first, so bytes 34 12 give 0x1234; the short cast keeps the sign, so ff ff
        // gives -1.
        return (short) ((((int) (shortLeBuf[1] & 0xff)) << 8)
                        | (0xff & ((int)(shortLeBuf[0]))));
    }

    public short[] readShortArray(int n) throws IOException {
        int realLength = wireLength(n, 3);
        byte b[] = new byte[realLength];
        input.readFully(b);
	short[] result = new short[n];
        // Three-byte groups; byte 0 is skipped and bytes 1 and 2 form the short low byte first.
        for (int i = 0, j = 0; i < realLength; i+=3) {
		result[j++] = (short) ((((int) (b[i + 2] & 0x00ff)) << 8) | (b[i + 1] & 0xff));
	}
        return result;
    }

    public float readFloat() throws IOException {
        if (floatBuf == null)
            floatBuf = new byte[4];
        input.readFully(floatBuf);

	int data =  ((floatBuf[3] & 0xff) << 24)
            | ((floatBuf[2] & 0xff) << 16)
            | ((floatBuf[1] & 0xff) << 8)
            | (floatBuf[0] & 0xff);

        // The bits are taken as an IEEE 754 float, so bytes 00 00 80 3f give 1.0f.
        return Float.intBitsToFloat(data);
    }

    public float[] readFloatArray(int n) throws IOException {
        int realLength = wireLength(n, 5);
        byte b[] = new byte[realLength];
        input.readFully(b);
	float[] result = new float[n];
        for (int i = 0, j = 0; i < realLength; i+=5) {

		// Same five-byte grouping as readIntArray, with the int bits then reinterpreted as a
		// float.
		int data =  ((b[i + 4] & 0xff) << 24)
                	| ((b[i + 3] & 0xff) << 16)
                	| ((b[i + 2] & 0xff) << 8)
                	| (b[i + 1] & 0xff);
		result[j++] = Float.intBitsToFloat(data);
	}
        return result;
    }

    public double readDouble() throws IOException {
        if (doubleBuf == null)
            doubleBuf = new byte[8];
        input.readFully(doubleBuf);

	long data =  ((doubleBuf[7] & 0xffL) << 56)
            | ((doubleBuf[6] & 0xffL) << 48)
            | ((doubleBuf[5] & 0xffL) << 40)
            | ((doubleBuf[4] & 0xffL) << 32)
            | ((doubleBuf[3] & 0xffL) << 24)
            | ((doubleBuf[2] & 0xffL) << 16)
            | ((doubleBuf[1] & 0xffL) << 8)
            |  (doubleBuf[0] & 0xffL);

        // Bytes 00 00 00 00 00 00 f0 3f assemble to 0x3ff0000000000000, which is 1.0.
        return Double.longBitsToDouble(data);
    }

    public double[] readDoubleArray(int n) throws IOException {
        int realLength = wireLength(n, 9);
        byte b[] = new byte[realLength];
        input.readFully(b);
	double[] result = new double[n];
        for (int i = 0, j = 0; i < realLength; i+=9) {

		// Nine-byte groups as in readLongArray, reinterpreted as double bits.
		long data =  ((b[i + 8] & 0xffL) << 56)
            		| ((b[i + 7] & 0xffL) << 48)
            		| ((b[i + 6] & 0xffL) << 40)
            		| ((b[i + 5] & 0xffL) << 32)
            		| ((b[i + 4] & 0xffL) << 24)
            		| ((b[i + 3] & 0xffL) << 16)
            		| ((b[i + 2] & 0xffL) << 8)
			        |  (b[i + 1] & 0xffL);

		result[j++] = Double.longBitsToDouble(data);
	}
        return result;
    }

    public short readShort() throws IOException {
        if (shortBuf == null)
            shortBuf = new byte[2];
        input.readFully(shortBuf);

	// Unlike readLittleEndianShort this takes the high byte first, so bytes 12 34 give 0x1234.
	return (short) ((((int) (0xff & shortBuf[0])) << 8)
				| (0xff & ((int)(shortBuf[1]))));
    }

    public char[] readCharArray(int n) throws IOException {
        int realLength = wireLength(n, 4);
        byte b[] = new byte[realLength];
        input.readFully(b);
	char[] result = new char[n];

        for (int i = 0, j = 0; i < realLength; i+=4) {
		// Four-byte groups: bytes 0 and 1 are skipped and bytes 2 and 3 form the char high byte
		// first, so xx xx 00 41 gives the char with code 0x41; going through short loses no bits.
		short tempS = (short) ((((int) (b[i + 2] & 0xff)) << 8) | (b[i + 3] & 0xff));
		result[j++] = (char) tempS;
	}

        return result;
    }

    public byte readByte() throws IOException {
        return input.readByte();
    } 

    public byte[] readByteArray(int n) throws IOException {
        int realLength = wireLength(n, 2);
        byte b[] = new byte[realLength];
        input.readFully(b);
	byte[] result = new byte[n];
        // Two-byte groups; only the second byte of each pair is kept.
        for (int i = 0, j = 0; i < realLength; i+=2)
		result[j++] = b[i + 1];
        return result;
    }

    public boolean readBoolean() throws IOException {
        int ch = input.readUnsignedByte();
        // Any nonzero byte counts as true, not just 1.
        if (ch != 0)
            return (true);
        else
            return (false);
    } 

    public boolean[] readBooleanArray(int n) throws IOException {
        int realLength = wireLength(n, 2);
        byte b[] = new byte[realLength];
        input.readFully(b);
	boolean[] result = new boolean[n];
        for (int i = 0, j = 0; i < realLength; i+=2) {
		// Two-byte groups as in readByteArray; the second byte decides the value.
		if (b[i + 1] != 0)
			result[j++] = true;
		else
			result[j++] = false;
	}
	return result;
    }

    public void readChars(char[] chars) throws IOException {
        // Two bytes per char with no per-element prefix; an empty array reads nothing.
        byte b[] = new byte[chars.length * 2];

        input.readFully(b);
        for (int i = 0; i < chars.length; i++) {
            // High byte first, as in readShort.
            chars[i] = (char) ((((int) (0xff & b[2 * i])) << 8)
                               | (0xff & ((int)(b[2 * i + 1]))));
        }
    } 

    public void readBytes(byte buf[]) throws IOException {
        input.readFully(buf);
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean readPreamble() throws IOException, ProtocolException {
        readBytes(preamble);
        // A signature mismatch is rejected before the mode byte is looked at.
        if (preamble[0] != 'J' || preamble[1] != 'N'
            || preamble[2] != 'B' || preamble[3] != '4')
            throw new ProtocolException(MessageBundle.getMessage("DOTNETDATAINPUTSTREAM_READPREAMBLE_1"));
        // Only 0x31 returns true, which readMessage treats as a deflated payload; 0x32 returns
        // false but sets compressed.
        switch (preamble[4]) {
            case 0x30:
                return false;
            case 0x31:
                return true;
            case 0x32:
                compressed = true;
                return false;
            // An unknown mode byte gets the same message as a bad signature.
            default:
                throw new ProtocolException(MessageBundle.getMessage("DOTNETDATAINPUTSTREAM_READPREAMBLE_1"));
        }
    }

    /**
     * Reads a whole frame as DotNetDataOutputStream.writeMessage writes it: the preamble, the
     * length (and, when deflated, the inflated length), and the payload, inflated if it came
     * deflated.
     */
    public byte[] readMessage() throws IOException {
        boolean deflated = readPreamble();
        // This length counts the payload bytes on the wire, so for a deflated frame it is the
        // deflated size.
        int length = readInt();
        // This second int appears only in deflated frames; it is read to stay aligned with the
        // stream and its value is not used.
        if (deflated)
            readInt();
        if (length < 0)
            throw new IOException("Invalid content length");
        byte[] payload = new byte[length];
        readBytes(payload);
        if (deflated)
            payload = new InflaterInputStream(new ByteArrayInputStream(payload), new Inflater(true)).readAllBytes();
        return payload;
    }
}
