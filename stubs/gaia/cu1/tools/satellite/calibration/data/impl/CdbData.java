/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.calibration.data.impl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the stand-in's calibration database file (stubs/cdb/cdb.txt; see that file for its format), read
 * once.
 */
public final class CdbData {

    static final String DATA_FILE = "stubs/cdb/cdb.txt";
    /** Nominal revolution [ns]. */
    static final double REV_NS = 2.16e13;

    private static CdbData loaded;

    /** One record: its type and fields (after the type). */
    public static final class Record {
        final String type;
        final String[] fields;
        final int line;

        Record(String type, String[] fields, int line) {
            this.type = type;
            this.fields = fields;
            this.line = line;
        }

        public String get(int i) throws GaiaException {
            if (i >= fields.length) {
                throw new GaiaException("CDB record '" + type + "' at line " + line + " lacks field " + (i + 1));
            }
            return fields[i];
        }

        public double getDouble(int i) throws GaiaException {
            try {
                return Double.parseDouble(get(i));
            } catch (NumberFormatException e) {
                throw new GaiaException("CDB record '" + type + "' at line " + line + ": not a number: " + get(i), e);
            }
        }

        public long getLong(int i) throws GaiaException {
            return Math.round(getDouble(i));
        }

        public int size() {
            return fields.length;
        }

        /** OBMT [ns] of a revolution field. */
        public long getObmt(int i) throws GaiaException {
            return Math.round(getDouble(i) * REV_NS);
        }

        /** Rows named by a row field ('*' for all). */
        public List<CCD_ROW> getRows(int i) throws GaiaException {
            String s = get(i);
            if (s.equals("*")) {
                List<CCD_ROW> all = new ArrayList<>();
                Collections.addAll(all, CCD_ROW.values());
                return all;
            }
            try {
                return Collections.singletonList(CCD_ROW.getCcdRow(Integer.parseInt(s)));
            } catch (IllegalArgumentException e) {
                throw new GaiaException("CDB record '" + type + "' at line " + line + ": bad row " + s, e);
            }
        }

        /** Strips of a row named by a strip field ('*' for all the row has). */
        public List<CCD_STRIP> getStrips(int i, CCD_ROW row) throws GaiaException {
            String s = get(i);
            List<CCD_STRIP> strips = new ArrayList<>();
            for (CCD_STRIP strip : CCD_STRIP.values()) {
                if ((s.equals("*") || s.equals(strip.name())) && strip.getInstrument(row) != null) {
                    strips.add(strip);
                }
            }
            if (!s.equals("*") && strips.isEmpty() && !isStrip(s)) {
                throw new GaiaException("CDB record '" + type + "' at line " + line + ": bad strip " + s);
            }
            return strips;
        }

        private static boolean isStrip(String s) {
            for (CCD_STRIP strip : CCD_STRIP.values()) {
                if (strip.name().equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final String path;
    private final Map<String, List<Record>> records = new HashMap<>();

    private CdbData(String path) throws GaiaException {
        this.path = path;
        File file = new File(path);
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GaiaException("Cannot read the CDB data file " + file.getAbsolutePath(), e);
        }
        for (int n = 0; n < lines.size(); n++) {
            String l = lines.get(n);
            int hash = l.indexOf('#');
            if (hash >= 0) {
                l = l.substring(0, hash);
            }
            l = l.trim();
            if (l.isEmpty()) {
                continue;
            }
            String[] parts = l.split("\\s+");
            String[] fields = new String[parts.length - 1];
            System.arraycopy(parts, 1, fields, 0, fields.length);
            records.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(new Record(parts[0], fields, n + 1));
        }
    }

    /** The data of the file. */
    public static synchronized CdbData get() throws GaiaException {
        if (loaded == null) {
            loaded = new CdbData(DATA_FILE);
        }
        return loaded;
    }

    /** Records of a type, in file order (empty if none). */
    public List<Record> getRecords(String type) {
        List<Record> list = records.get(type);
        return list == null ? Collections.<Record>emptyList() : list;
    }

    public String getPath() {
        return path;
    }
}
