/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

/** Reads the stand-in's .gbin format (see {@link GbinFactory}) from a stream. */
class GbinStreamReader<T> implements GbinReader<T> {

    private final InputStream in;
    private final String name;
    private boolean read;

    GbinStreamReader(InputStream in, String name) {
        this.in = in;
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readAllToList(Collection<T> out) throws GaiaException {
        if (read) {
            return;
        }
        read = true;
        try {
            ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(in));
            Object magic = ois.readObject();
            if (!GbinFactory.MAGIC.equals(magic)) {
                throw new GaiaException("Not a gbin file: " + name);
            }
            int n = ois.readInt();
            for (int i = 0; i < n; i++) {
                out.add((T) ois.readObject());
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new GaiaException("Cannot read gbin " + name + ": " + e, e);
        }
    }

    @Override
    public void close() throws GaiaException {
        try {
            in.close();
        } catch (IOException e) {
            throw new GaiaException("Cannot close gbin " + name, e);
        }
    }
}
