/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Writes the stand-in's .gbin format (see {@link GbinFactory}). */
class GbinFileWriter implements GbinWriter {

    @Override
    public <T extends GaiaRoot> void writeToFile(File file, List<T> objects, boolean append) throws GaiaException {
        if (file == null) {
            throw new GaiaException("No gbin file given");
        }
        if (objects == null) {
            throw new GaiaException("No objects given to write to " + file.getPath());
        }
        List<GaiaRoot> all = new ArrayList<>();
        if (append && file.isFile() && file.length() > 0) {
            try (GbinReader<GaiaRoot> old = GbinFactory.getGbinReader(file)) {
                old.readAllToList(all);
            }
        }
        all.addAll(objects);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new GaiaException("Cannot create directory " + dir);
        }
        // written to a temporary file first, so a failed write leaves the old file as it was
        File tmp;
        try {
            tmp = File.createTempFile(file.getName(), ".part", dir);
        } catch (IOException e) {
            throw new GaiaException("Cannot write in " + dir, e);
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
                ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(os))) {
            oos.writeObject(GbinFactory.MAGIC);
            oos.writeInt(all.size());
            for (GaiaRoot o : all) {
                oos.writeObject(o);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new GaiaException("Cannot write gbin " + file.getPath() + ": " + e, e);
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
            throw new GaiaException("Cannot replace gbin " + file.getPath(), e);
        }
    }
}
