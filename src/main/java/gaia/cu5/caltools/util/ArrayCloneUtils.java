package gaia.cu5.caltools.util;

import java.lang.reflect.Array;

/**
 * Utilities to clone arrays
 *
 */
public class ArrayCloneUtils {

    /**
     * @param src
     *            the source primitive array to deep copy. src must be
     *            an multi dim array of primitive types.
     * @return a deep copy of the source, or src itself if it is
     *         <code>null</code> or empty; elements that are not arrays of
     *         primitives or arrays are left <code>null</code>
     */
    @SuppressWarnings("unchecked")
    public static <L> L[] cloneMultiDimPrimitiveArray(final L[] src) {

        // Null and zero-length input are returned as the same reference, not as a copy.
        if (src == null || src.length < 1) {
            return src;
        }
        // The result has the same runtime component type as src, so for example a double[][]
        // source yields a double[][] copy.
        final Class<? extends Object[]> objectClass = (Class<? extends Object[]>) src.getClass();
        final L[] clonedArray = (L[]) Array.newInstance(objectClass.getComponentType(), src.length);
        for (int i = 0; i < src.length; i++) {
            final L element = src[i];
            // Null rows stay null in the copy.
            if (element == null) {
                continue;
            }
            final Class<? extends Object> dimObjectClass = element.getClass();
            // A non-array element is skipped and left null, matching the javadoc.
            if (dimObjectClass.isArray()) {
                final Class<? extends Object> arraComponentClass = dimObjectClass.getComponentType();
                if (arraComponentClass.isPrimitive()) {
                    // please noe L[] is actually a multi dim array so the
                    // implicit down cast is legal!!
                    clonedArray[i] = clonePrimitiveArray(element);
                } else if (arraComponentClass.isArray()) {
                    // Nested object arrays recurse, so each level of, for example, an int[][][] is
                    // copied separately.
                    clonedArray[i] = (L) cloneMultiDimPrimitiveArray((Object[]) element);
                } else {
                    // Arrays of non-primitive, non-array objects are not copied.
                    clonedArray[i] = null;
                }
            }
        }
        return clonedArray;
    }

    /**
     * @param src
     *            the source object to clone. must be a primitive array (Java 1d
     *            1d array)
     * @return a deep copy of the source OR null if the src is not
     *         a primitive array
     */
    @SuppressWarnings("unchecked")
    public static <L> L clonePrimitiveArray(final L src) {

        if (src == null) {
            return null;
        }

        final Class<? extends Object> objectClass = src.getClass();
        // Non-array input gives null, not an exception.
        if (!objectClass.isArray()) {
            return null;
        }

        final Class<? extends Object> objectComponenetClass = objectClass.getComponentType();
        final int arrayLength = Array.getLength(src);
        final L clonedArray = (L) Array.newInstance(objectComponenetClass, arrayLength);

        // A shallow copy of a 1-D primitive array already copies all values, since primitives hold
        // no references.
        System.arraycopy(src, 0, clonedArray, 0, arrayLength);
        return clonedArray;
    }
}
