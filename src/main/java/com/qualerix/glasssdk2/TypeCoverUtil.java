/*
 * Decodes little-endian byte arrays into unsigned bytes, ints, longs and floats, with the float
 * helpers reinterpreting the bits of the int decoder.
 */
package com.qualerix.glasssdk2;

public class TypeCoverUtil {
    public static int U8toInt(byte[] data,int offset){
        return data[offset] & 0xFF;
    }

    public static int LEtoInt(byte[] data,int offset){
        int ret = 0;
        // Walks from the highest byte down, shifting left before each OR, so the byte at offset
        // ends lowest; for example, 01 02 00 00 gives 0x201, which is 513.
        for(int i=3;i>=0;i--){
            ret <<= 8;
            // Masking with 0xFF stops a negative byte from sign-extending over the bytes already
            // gathered.
            ret |= (data[i + offset] & 0xFF);
        }
        return ret;
    }

    public static int LEtoInt(byte[] data){
        return LEtoInt(data,0);
    }

    public static long LEtoLong(byte[] data,int offset){
        long ret = 0;
        for(int i=7;i>=0;i--){
            ret <<= 8;
            ret |= (data[i + offset] & 0xFF);
        }
        return ret;
    }

    public static long LEtoLong(byte[] data){
        return LEtoLong(data,0);
    }

    public static float LEtoFloat(byte[] data){
        return Float.intBitsToFloat(LEtoInt(data));
    }

    public static float LEtoFloat(byte[] data,int offset){
        return Float.intBitsToFloat(LEtoInt(data,offset));
    }

    public static float[] LEtoFloatArray(byte[] bytes, int floatCount) {
        return LEtoFloatArray(bytes, 0, floatCount);
    }

    public static float[] LEtoFloatArray(byte[] bytes, int offset, int floatCount) {
        float[] floatArray = new float[floatCount];
        for (int i = 0; i < floatCount; i++) {
            // Each float takes 4 bytes, so float i starts at offset + 4*i, and bytes must hold
            // offset + 4*floatCount.
            floatArray[i] = LEtoFloat(bytes, i * 4 + offset);
        }
        return floatArray;
    }
}
