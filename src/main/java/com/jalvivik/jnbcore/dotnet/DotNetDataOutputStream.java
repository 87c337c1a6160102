package com.jalvivik.jnbcore.dotnet;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.CompressionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Writes what DotNetDataInputStream reads: little-endian numbers, big-endian chars, one type
 * byte before each array element, and the JNB4 frame around a message.
 */
public final class DotNetDataOutputStream implements BridgeThrowable {

    DataOutputStream output;

    public DotNetDataOutputStream(DataOutputStream out) {
        output = out;
    }

    public void writeByte(int b) throws IOException {
        output.write(b);
    }

    public void writeBoolean(boolean b) throws IOException {
        output.write(b ? 1 : 0);
    }

    public void writeLittleEndianShort(int s) throws IOException {
        output.write(s & 0xff);
        output.write((s >>> 8) & 0xff);
    }

    public void writeInt(int i) throws IOException {
        writeLittleEndianShort(i);
        writeLittleEndianShort(i >>> 16);
    }

    public void writeLong(long l) throws IOException {
        writeInt((int) l);
        writeInt((int) (l >>> 32));
    }

    public void writeFloat(float f) throws IOException {
        writeInt(Float.floatToIntBits(f));
    }

    public void writeDouble(double d) throws IOException {
        writeLong(Double.doubleToLongBits(d));
    }

    public void writeChars(String s) throws IOException {
        output.writeChars(s);
    }

    /**
     * Writes an array's elements, each after the type byte; a char goes as one unused byte and two
     * big-endian bytes, as readCharArray reads it.
     */
    public void writeArray(Object array, int typeByte) throws IOException {
        int n = java.lang.reflect.Array.getLength(array);
        for (int i = 0; i < n; i++) {
            output.write(typeByte);
            if (array instanceof boolean[]) writeBoolean(((boolean[]) array)[i]);
            else if (array instanceof byte[]) writeByte(((byte[]) array)[i]);
            else if (array instanceof char[]) { output.write(0); output.writeChar(((char[]) array)[i]); }
            else if (array instanceof short[]) writeLittleEndianShort(((short[]) array)[i]);
            else if (array instanceof int[]) writeInt(((int[]) array)[i]);
            else if (array instanceof long[]) writeLong(((long[]) array)[i]);
            else if (array instanceof float[]) writeFloat(((float[]) array)[i]);
            else writeDouble(((double[]) array)[i]);
        }
    }

    /**
     * Writes the JNB4 frame: '0' and the length, or, when compression is asked for and not
     * turned off by javaSide.noCompress, '1', the deflated length, the length and the raw
     * deflated bytes.
     */
    public void writeMessage(ByteArrayOutputStream message, boolean compress) throws IOException {
        output.writeBytes("JNB4");
        if (compress && !CompressionManager.getInstance().NoCompression()) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            message.writeTo(out);
            out.close();
            output.write('1');
            writeInt(deflated.size());
            writeInt(message.size());
            deflated.writeTo(output);
        } else {
            output.write('0');
            writeInt(message.size());
            message.writeTo(output);
        }
    }

    public void endMessage() throws IOException {
        output.flush();
    }
}
