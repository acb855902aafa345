/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;

public class ObjectFactory<T> implements java.io.Serializable {
    public ObjectFactory(Class<T> p0) {
        // TODO
    }
    public static void convert(GaiaRoot p0, GaiaRoot p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public static <I> Class<? extends I> getImplementingClass(Class<I> p0) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
    public T convert(GaiaRoot p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
