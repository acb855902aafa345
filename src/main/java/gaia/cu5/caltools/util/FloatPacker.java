package gaia.cu5.caltools.util;

import java.nio.ByteBuffer;

/** A class to pack/unpack {@code float} arrays into  
 * {@code double} arrays. In order to simplify the job, some of the 
 * packing scenarios implemented here imply padding and as such require 
 * the additional flag. 
 * 
 *
 */
public final class FloatPacker {

    /** Private constructor */
    private FloatPacker() {
    }

    /** Pack the two floats into a double using {@code ByteBuffer}.
     * 
     * @param one 
     *            the first float
     * @param two 
     *            the second float
     * 
     * @return a double with the byte equivalent of the two floats
     */
    public static double pack(float one, float two) {
        // Eight bytes in big-endian order: the first float fills bytes 0 to 3 and the second fills
        // bytes 4 to 7, and the result is read back as one double. The result may be NaN, so
        // callers must not compare packed values arithmetically.
        return ByteBuffer.allocate( Double.SIZE / 8 )//
                .putFloat( 0, one )//
                .putFloat( Float.SIZE / 8, two )//
                .getDouble();
    }

    /** 
     * Unpack the double into two floats using {@code ByteBuffer}.
     * 
     * @param doubleValue 
     *            a double that represents two floats
     * @return an array with two floats
     */
    public static float[] unpack(double doubleValue) {
        // Writes the double at position 0 in the same big-endian layout that pack uses, so the two
        // floats read back are the ones packed.
        ByteBuffer byteBuffer = ByteBuffer.allocate( Double.SIZE / 8 )//
                .putDouble( doubleValue );
        return new float[] {
                byteBuffer.getFloat( 0 ),
                byteBuffer.getFloat( Float.SIZE / 8 ) };
    }

    /** Pack the float array into a double array.
     * 
     * @param toPack 
     *            the float array to pack
     * @return a packed double array
     */
    public static double[] pack(float[] toPack) {
        // Rounds up, so 5 floats give 3 doubles and the last one carries a NaN pad.
        int nPacked = ( toPack.length + 1 ) / 2;
        final boolean odd = toPack.length % 2 == 1;
        double[] packed = new double[nPacked];
        for ( int j = 0; j < nPacked; j++ ) {
            final float f1 = toPack[2 * j];
            float f2 = Float.NaN;
            // The second slot is read only when it exists; the last double of an odd-length input
            // keeps the NaN pad.
            if ( !odd || j != nPacked - 1 ) {
                f2 = toPack[2 * j + 1];
            }
            packed[j] = pack( f1, f2 );
        }
        return packed;
    }

    /** 
     * Unpack the double array into a float[] array.
     * 
     * @param toUnpack 
     *            the array of packed doubles
     * @param padded
     *            {@code true} if the last packed float is padding
     * @return an unpacked float array
     */
    public static float[] unpack(double[] toUnpack, boolean padded) {
        // The padded flag is not stored in the packed data. The caller must pass the flag that
        // matches the original length parity, or one float is lost or a pad appears.
        int nUnpacked = 2 * toUnpack.length;
        if ( padded ) {
            nUnpacked--;
        }
        float[] unpacked = new float[nUnpacked];
        for ( int j = 0; j < toUnpack.length; j++ ) {
            float[] pair = unpack( toUnpack[j] );
            unpacked[2 * j] = pair[0];
            if ( 2 * j + 1 < nUnpacked ){
                unpacked[2 * j + 1] = pair[1];
            }
        }
        return unpacked;
    }

}
