/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.calibration.data.impl;

import gaia.cu1.mdb.cdb.fpa.dm.PemMode;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TDmaFpaPemConfig;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TMagToPrioMngtAttr;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl.TCiParamImpl;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl.TDmaFpaPemConfigImpl;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl.TMagToPrioMngtAttrImpl;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl.TModeDependantParamImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29ActiveCentringBias;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29DoActiveCentring;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.AfMagToCcdGate;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.Af29ActiveCentringBiasImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.Af29DoActiveCentringImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.AfMagToCcdGateImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.CiParamImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.VoDefinitionImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dm.GModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dmimpl.GModeDependantParamImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.Af29C12AcDelta;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.AlgoParamId9;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.RpAcZoom;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.SmoWindowsPriority;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.Af29C12AcDeltaImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.AlgoParamId9Impl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.DynAlShiftImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.RpAcZoomImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.SmoWindowsPriorityImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuMode;
import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuModeImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.calibration.data.impl.CdbData.Record;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.GMag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Calibration database served from the stand-in's data file (see {@link CdbData}): gains by device, AL phasing by
 * device and time, and the versions of the VPU parameters of each CCD row, built from the file's records.
 */
public class CdbDataManagerImpl implements CdbDataManager {

    /** On-board magnitude codes (10 bits). */
    static final int MAG_CODES = 1024;
    /** AF1 AC coordinates covered by the AC-dependent tables. */
    static final int AC_POSITIONS = 2048;

    private CdbData data;
    private Map<String, Double> gains;
    private Map<Class<?>, Map<CCD_ROW, NavigableMap<Long, VpuParameter>>> versions;
    private Map<String, NavigableMap<Long, Map<CCD_ROW, Map<CCD_STRIP, Long>>>> phasing;
    private Map<Short, String> voPatterns;

    public CdbDataManagerImpl() {
    }

    @Override
    public long getAlPhasingOffset(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException {
        return getPhasing("alPhasing", row, strip, obmt);
    }

    @Override
    public long getAlgoPhasingAcShift(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException {
        return getPhasing("algoPhasingAcShift", row, strip, obmt);
    }

    @Override
    public double getFpaGain(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException {
        return getGain(row, strip, null);
    }

    @Override
    public double getFpaGainRvs(CCD_ROW row, CCD_STRIP strip, PemMode mode, long obmt) throws GaiaException {
        return getGain(row, strip, mode);
    }

    @Override
    public CCD_GATE getPermanentGate(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException {
        GModeDependantParam param = getVpuParameter(GModeDependantParam.class, row, obmt);
        int mask = param.getGModeDependantParam()[0].getFpaPemConfig()[strip.getCcdStripNumber()].getGate() & 0xFFF;
        for (int gate = 1; gate <= 12; gate++) {
            if ((mask & (1 << (gate - 1))) != 0) {
                return CCD_GATE.getCcdGate(gate);
            }
        }
        return CCD_GATE.NOGATE;
    }

    @Override
    public String getVoPatternName(VoDefinition voDefinition) throws GaiaException {
        load();
        if (!(voDefinition instanceof VoDefinitionImpl)) {
            throw new GaiaException("No VO pattern id in " + voDefinition);
        }
        short id = ((VoDefinitionImpl) voDefinition).getVoPatternId();
        String name = voPatterns.get(id);
        if (name == null) {
            throw new GaiaException("No VO pattern with id " + id + " in " + data.getPath());
        }
        return name;
    }

    @Override
    public <T extends VpuParameter> T getVpuParameter(Class<T> type, CCD_ROW row, long obmt) throws GaiaException {
        return getVpuParameter(type, row, obmt, true);
    }

    @Override
    public <T extends VpuParameter> ArrayList<T> getVpuParameter(Class<T> type, CCD_ROW row, long startObmt,
        long endObmt) throws GaiaException {
        NavigableMap<Long, VpuParameter> timeline = timeline(type, row);
        ArrayList<T> result = new ArrayList<>();
        if (startObmt > endObmt) {
            return result;
        }
        Long first = timeline.floorKey(startObmt);
        for (VpuParameter p : timeline.subMap(first == null ? Long.MIN_VALUE : first, true, endObmt, true).values()) {
            result.add(type.cast(p));
        }
        return result;
    }

    @Override
    public <T extends VpuParameter> T getVpuParameter(Class<T> type, CCD_ROW row, long obmt, boolean mustExist)
        throws GaiaException {
        Map.Entry<Long, VpuParameter> e = timeline(type, row).floorEntry(obmt);
        if (e == null) {
            if (mustExist) {
                throw new GaiaException("No " + type.getSimpleName() + " for " + row + " at OBMT " + obmt + " ns");
            }
            return null;
        }
        return type.cast(e.getValue());
    }

    // ---------------------------------------------------------------------------------------------------------

    private NavigableMap<Long, VpuParameter> timeline(Class<?> type, CCD_ROW row) throws GaiaException {
        load();
        Map<CCD_ROW, NavigableMap<Long, VpuParameter>> byRow = versions.get(type);
        if (byRow == null) {
            throw new GaiaException("The CDB holds no VPU parameter " + type.getName());
        }
        NavigableMap<Long, VpuParameter> timeline = byRow.get(row);
        return timeline == null ? new TreeMap<Long, VpuParameter>() : timeline;
    }

    private long getPhasing(String type, CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException {
        load();
        Map.Entry<Long, Map<CCD_ROW, Map<CCD_STRIP, Long>>> e = phasing.get(type).floorEntry(obmt);
        Long value = e == null ? null : e.getValue().get(row).get(strip);
        if (value == null) {
            throw new GaiaException("No " + type + " for " + row + " " + strip + " at OBMT " + obmt + " ns");
        }
        return value;
    }

    private double getGain(CCD_ROW row, CCD_STRIP strip, PemMode mode) throws GaiaException {
        load();
        Double gain = gains.get(key(row, strip, mode));
        if (gain == null) {
            throw new GaiaException("No FPA gain for " + row + " " + strip + (mode == null ? "" : " " + mode));
        }
        return gain;
    }

    private static String key(CCD_ROW row, CCD_STRIP strip, PemMode mode) {
        return row + " " + strip + (mode == null ? "" : " " + mode);
    }

    /** Builds the tables from the data file, once. */
    private synchronized void load() throws GaiaException {
        if (data != null) {
            return;
        }
        CdbData current = CdbData.get();
        gains = new HashMap<>();
        for (Record r : current.getRecords("fpaGain")) {
            for (CCD_ROW row : r.getRows(0)) {
                for (CCD_STRIP strip : r.getStrips(1, row)) {
                    gains.put(key(row, strip, null), r.getDouble(2));
                }
            }
        }
        for (Record r : current.getRecords("fpaGainRvs")) {
            for (CCD_ROW row : r.getRows(0)) {
                for (CCD_STRIP strip : r.getStrips(1, row)) {
                    gains.put(key(row, strip, PemMode.valueOf(r.get(2))), r.getDouble(3));
                }
            }
        }
        phasing = new HashMap<>();
        for (String type : new String[] { "alPhasing", "algoPhasingAcShift" }) {
            NavigableMap<Long, Map<CCD_ROW, Map<CCD_STRIP, Long>>> timeline = new TreeMap<>();
            for (Record r : current.getRecords(type)) {
                Map<CCD_ROW, Map<CCD_STRIP, Long>> version = timeline.computeIfAbsent(r.getObmt(0), t -> {
                    Map<CCD_ROW, Map<CCD_STRIP, Long>> m = new EnumMap<>(CCD_ROW.class);
                    for (CCD_ROW row : CCD_ROW.values()) {
                        m.put(row, new EnumMap<CCD_STRIP, Long>(CCD_STRIP.class));
                    }
                    return m;
                });
                for (CCD_ROW row : r.getRows(1)) {
                    for (CCD_STRIP strip : r.getStrips(2, row)) {
                        version.get(row).put(strip, r.getLong(3));
                    }
                }
            }
            phasing.put(type, timeline);
        }
        voPatterns = new HashMap<>();
        for (Record r : current.getRecords("voPattern")) {
            voPatterns.put((short) r.getLong(0), r.get(1));
        }
        versions = new HashMap<>();
        buildModeDependant(current);
        buildAfMagToCcdGate(current);
        buildCiParam(current);
        buildDynAlShift(current);
        buildRpAcZoom(current);
        buildSimple(current);
        buildVoDefinitions(current);
        data = current;
    }

    /** Records of a type grouped by row and by the OBMT of their version (REV in field 0, ROW in field 1). */
    private static Map<CCD_ROW, NavigableMap<Long, List<Record>>> group(CdbData d, String type) throws GaiaException {
        Map<CCD_ROW, NavigableMap<Long, List<Record>>> groups = new EnumMap<>(CCD_ROW.class);
        for (Record r : d.getRecords(type)) {
            for (CCD_ROW row : r.getRows(1)) {
                groups.computeIfAbsent(row, k -> new TreeMap<Long, List<Record>>())
                    .computeIfAbsent(r.getObmt(0), k -> new ArrayList<Record>()).add(r);
            }
        }
        return groups;
    }

    private void put(Class<?> type, CCD_ROW row, long timeStart, VpuParameterImpl p) {
        p.setTimeStart(timeStart);
        versions.computeIfAbsent(type, k -> new EnumMap<CCD_ROW, NavigableMap<Long, VpuParameter>>(CCD_ROW.class))
            .computeIfAbsent(row, k -> new TreeMap<Long, VpuParameter>()).put(timeStart, p);
    }

    private void buildModeDependant(CdbData d) throws GaiaException {
        Map<CCD_ROW, NavigableMap<Long, List<Record>>> gates = group(d, "permanentGate");
        Map<CCD_ROW, NavigableMap<Long, List<Record>>> classes = group(d, "sp1Class");
        for (CCD_ROW row : CCD_ROW.values()) {
            NavigableMap<Long, List<Record>> g = gates.getOrDefault(row, new TreeMap<Long, List<Record>>());
            NavigableMap<Long, List<Record>> c = classes.getOrDefault(row, new TreeMap<Long, List<Record>>());
            TreeMap<Long, Boolean> times = new TreeMap<>();
            g.keySet().forEach(t -> times.put(t, true));
            c.keySet().forEach(t -> times.put(t, true));
            for (long t : times.keySet()) {
                Map.Entry<Long, List<Record>> ce = c.floorEntry(t);
                if (ce == null) {
                    continue; // no magnitude classes yet: no complete version
                }
                TDmaFpaPemConfig[] pem = new TDmaFpaPemConfig[CCD_STRIP.values().length + 1];
                // Each permanentGate record sets the gates of its strips from its REV on.
                int[] masks = new int[pem.length];
                for (List<Record> changes : g.headMap(t, true).values()) {
                    for (Record r : changes) {
                        for (CCD_STRIP strip : r.getStrips(2, row)) {
                            int mask = 0;
                            for (int i = 3; i < r.size(); i++) {
                                CCD_GATE gate = CCD_GATE.valueOf(r.get(i));
                                if (gate != CCD_GATE.NOGATE) {
                                    mask |= 1 << (gate.getGateNumber() - 1);
                                }
                            }
                            masks[strip.getCcdStripNumber()] = mask;
                        }
                    }
                }
                for (int i = 0; i < pem.length; i++) {
                    TDmaFpaPemConfigImpl p = new TDmaFpaPemConfigImpl();
                    p.setGate((short) masks[i]);
                    pem[i] = p;
                }
                Record cr = ce.getValue().get(ce.getValue().size() - 1);
                double[] limits = { cr.getDouble(2), cr.getDouble(3), cr.getDouble(4) };
                TMagToPrioMngtAttr[][] attrs = new TMagToPrioMngtAttr[2][MAG_CODES];
                for (int code = 0; code < MAG_CODES; code++) {
                    double g0 = GMag.decodeGMagnitude((short) code);
                    byte sp1 = 3;
                    for (byte k = 2; k >= 0; k--) {
                        if (g0 < limits[k]) {
                            sp1 = k;
                        }
                    }
                    for (int fov = 0; fov < 2; fov++) {
                        TMagToPrioMngtAttrImpl a = new TMagToPrioMngtAttrImpl();
                        a.setSp1Class(sp1);
                        attrs[fov][code] = a;
                    }
                }
                TModeDependantParamImpl mode = new TModeDependantParamImpl();
                mode.setFpaPemConfig(pem);
                mode.setMagToPrioMngtAttr(attrs);
                GModeDependantParamImpl p = new GModeDependantParamImpl();
                p.setGModeDependantParam(new TModeDependantParam[] { mode });
                put(GModeDependantParam.class, row, t, p);
            }
        }
    }

    /** Gate of each AF strip, AC zone and magnitude code from the saturation limit (see the data file). */
    private void buildAfMagToCcdGate(CdbData d) throws GaiaException {
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "afGateLimit").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                double limit = v.getValue().get(v.getValue().size() - 1).getDouble(2);
                short[] gateByCode = new short[MAG_CODES];
                for (int code = 0; code < MAG_CODES; code++) {
                    gateByCode[code] = afGate(limit, GMag.decodeGMagnitude((short) code)).getGateNumber();
                }
                short[][][] table = new short[9][1][];
                for (int af = 0; af < 9; af++) {
                    table[af][0] = gateByCode.clone();
                }
                AfMagToCcdGateImpl p = new AfMagToCcdGateImpl();
                p.setAfMagToCcdGate(table);
                put(AfMagToCcdGate.class, byRow.getKey(), v.getKey(), p);
            }
        }
    }

    /** Longest gate whose integration keeps a star of magnitude g at or below the charge of one at the limit. */
    static CCD_GATE afGate(double limit, double g) {
        if (g >= limit) {
            return CCD_GATE.NOGATE;
        }
        double allowedLines = CCD_GATE.NOGATE.getGateLength() * Math.pow(10.0, -0.4 * (limit - g));
        CCD_GATE best = CCD_GATE.GATE1;
        for (CCD_GATE gate : CCD_GATE.values()) {
            if (gate != CCD_GATE.NOGATE && gate.getGateLength() <= allowedLines
                && gate.getGateLength() > best.getGateLength()) {
                best = gate;
            }
        }
        return best;
    }

    private void buildCiParam(CdbData d) throws GaiaException {
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "ciParam").entrySet()) {
            CCD_ROW row = byRow.getKey();
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                TCiParam[] perStrip = new TCiParam[CCD_STRIP.values().length + 1];
                for (int i = 0; i < perStrip.length; i++) {
                    perStrip[i] = new TCiParamImpl();
                }
                for (Record r : v.getValue()) {
                    INSTRUMENT inst = INSTRUMENT.valueOf(r.get(2));
                    for (CCD_STRIP strip : inst.getCcdStrips(row)) {
                        TCiParamImpl t = new TCiParamImpl();
                        t.setDuration((short) r.getLong(3));
                        t.setMinPeriod(r.getLong(4));
                        t.setMaxPeriod(r.getLong(5));
                        perStrip[strip.getCcdStripNumber()] = t;
                    }
                }
                CiParamImpl p = new CiParamImpl();
                p.setCcdRow(row.getCcdRowNumber());
                p.setCiParam(perStrip);
                p.setValid(true);
                put(CiParam.class, row, v.getKey(), p);
            }
        }
    }

    private void buildDynAlShift(CdbData d) throws GaiaException {
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "dynAlShift").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                short[][][] table = new short[2][2][AC_POSITIONS];
                for (Record r : v.getValue()) {
                    int fov = FOV.valueOf(r.get(2)).getIndex();
                    int xp = CCD_STRIP.valueOf(r.get(3)).getCcdStripNumber() - CCD_STRIP.BP.getCcdStripNumber();
                    for (int ac = 0; ac < AC_POSITIONS; ac++) {
                        table[fov][xp][ac] = (short) Math.round(r.getDouble(4) + r.getDouble(5) * ac);
                    }
                }
                DynAlShiftImpl p = new DynAlShiftImpl();
                p.setDynAlShift(table);
                put(DynAlShift.class, byRow.getKey(), v.getKey(), p);
            }
        }
    }

    private void buildRpAcZoom(CdbData d) throws GaiaException {
        int shift = BasicParam.Satellite.VPU.RPACZOOMINDEXSHIFT;
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "rpAcZoom").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                int[][] table = new int[2][AC_POSITIONS + 2 * shift];
                for (Record r : v.getValue()) {
                    int fov = FOV.valueOf(r.get(2)).getIndex();
                    double factor = r.getDouble(3);
                    double centre = r.getDouble(4);
                    for (int i = 0; i < table[fov].length; i++) {
                        table[fov][i] = (int) Math.round(centre + factor * (i - shift - centre));
                    }
                }
                RpAcZoomImpl p = new RpAcZoomImpl();
                p.setRpAcZoom(table);
                put(RpAcZoom.class, byRow.getKey(), v.getKey(), p);
            }
        }
    }

    /** One-value parameters (REV ROW VALUE...). */
    private void buildSimple(CdbData d) throws GaiaException {
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "af29C12AcDelta").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                Record r = v.getValue().get(v.getValue().size() - 1);
                Af29C12AcDeltaImpl p = new Af29C12AcDeltaImpl();
                p.setAcDelta(new short[] { (short) r.getLong(2), (short) r.getLong(3) });
                put(Af29C12AcDelta.class, byRow.getKey(), v.getKey(), p);
            }
        }
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "af29DoActiveCentring").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                Af29DoActiveCentringImpl p = new Af29DoActiveCentringImpl();
                p.setDoActiveCentring(Boolean.parseBoolean(v.getValue().get(v.getValue().size() - 1).get(2)));
                put(Af29DoActiveCentring.class, byRow.getKey(), v.getKey(), p);
            }
        }
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "af29ActiveCentringBias").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                Af29ActiveCentringBiasImpl p = new Af29ActiveCentringBiasImpl();
                p.setBias((short) v.getValue().get(v.getValue().size() - 1).getLong(2));
                put(Af29ActiveCentringBias.class, byRow.getKey(), v.getKey(), p);
            }
        }
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "algoParamId9").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                AlgoParamId9Impl p = new AlgoParamId9Impl();
                p.setValue((int) v.getValue().get(v.getValue().size() - 1).getLong(2));
                put(AlgoParamId9.class, byRow.getKey(), v.getKey(), p);
            }
        }
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "vpuMode").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                VpuModeImpl p = new VpuModeImpl();
                p.setMode((byte) v.getValue().get(v.getValue().size() - 1).getLong(2));
                put(VpuMode.class, byRow.getKey(), v.getKey(), p);
            }
        }
        for (Map.Entry<CCD_ROW, NavigableMap<Long, List<Record>>> byRow : group(d, "smoWindowsPriority").entrySet()) {
            for (Map.Entry<Long, List<Record>> v : byRow.getValue().entrySet()) {
                SmoWindowsPriorityImpl p = new SmoWindowsPriorityImpl();
                p.setSmoWindowPriority((short) v.getValue().get(v.getValue().size() - 1).getLong(2));
                put(SmoWindowsPriority.class, byRow.getKey(), v.getKey(), p);
            }
        }
        // Known types stay known (with no versions) when the file has none of them.
        for (Class<?> type : new Class<?>[] { GModeDependantParam.class, AfMagToCcdGate.class, CiParam.class,
            DynAlShift.class, RpAcZoom.class, Af29C12AcDelta.class, Af29DoActiveCentring.class,
            Af29ActiveCentringBias.class, AlgoParamId9.class, VpuMode.class, SmoWindowsPriority.class,
            VoDefinition.class }) {
            versions.computeIfAbsent(type, k -> new EnumMap<CCD_ROW, NavigableMap<Long, VpuParameter>>(CCD_ROW.class));
        }
    }

    /** Scheduled virtual-object patterns: voDefinition START_REV ROW END_REV PATTERN_ID. */
    private void buildVoDefinitions(CdbData d) throws GaiaException {
        for (Record r : d.getRecords("voDefinition")) {
            for (CCD_ROW row : r.getRows(1)) {
                VoDefinitionImpl p = new VoDefinitionImpl();
                p.setCcdRow(row.getCcdRowNumber());
                p.setTimeEnd(r.getObmt(2));
                p.setVoPatternId((short) r.getLong(3));
                put(VoDefinition.class, row, r.getObmt(0), p);
            }
        }
    }
}
