/*
 * Builds a SceneManager over SPAN for ROW1 AF1 and checks the TDI-line scenes it returns. Its
 * inputs are one AP record, a CI profile, a charge-release LUT in closed form, a separable
 * Gaussian PSF for FOV1 NOGATE window class 0, and health and saturation libraries that hold no
 * records. Index 0 of a scene is the full scene and index 1 the background, per line and column,
 * so their difference is the source signal. The tests check the source's flux and centroid, its
 * exclusion by source ID, the release on lines after an injection, and lines under a gate the PSF
 * library lacks.
 */
package gaia.cu5.caltools.scene.manager;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.scene.SceneWrsEventPredictor;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.elsf.ElsfTestLibraries;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.scene.dm.Scene;
import gaia.cu5.caltools.scene.dmimpl.SceneImplCalTools;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * Scene of the TDI lines of a CCD: astrophysical background, charge injection and release, and the PSF of a
 * catalogue source where it crosses the CCD.
 */
public class SceneManagerSceneTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final CCD_STRIP STRIP = CCD_STRIP.AF1;
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(2000.5);
    private static final Range<Long> SPAN = Range.between(T0 - 1_000_000_000_000L, T0 + 1_000_000_000_000L);
    private static final double AP_RATE = 1.5;
    private static final float G_FLUX = 2e5f;
    private static final long SOURCE_ID = 77L;

    /** A FOV1 source crossing ROW1 AF1 (ungated) at the given line [TDI, fractional] and AC pixel. */
    private static Scene source(double lineTdi, double mu) throws GaiaException {
        long tCross = Math.round(lineTdi * TimeUtil.TDI_TO_NANOSEC);
        // Asks for the WRS event of FOV1 on ROW1 at AC coordinate mu, with the strip given 0-based
        // (number − 1). The event is then turned into SRS angles.
        SrsEvent srs = GaiaCoordinateCentral.get().getWrsEvent(tCross, FOV.FOV1, ROW.getCcdRowNumber(),
            (byte) (STRIP.getCcdStripNumber() - 1), (byte) 0, mu, (byte) 0, Double.NaN, Double.NaN, false, 0, Double.NaN,
            (short) 0).toSrs();
        long dt = 18_000_000_000L;
        // Three track points, 18 s before, at and after the crossing, so the track brackets the
        // lines being modelled.
        long[] t = { tCross - dt, tCross, tCross + dt };
        double[] eta = new double[3];
        double[] zeta = new double[3];
        for (int i = 0; i < 3; i++) {
            // the source moves along scan at the spin rate, not across
            eta[i] = srs.getEta() - CombinedAttitudeDataServer.SPIN_RATE * (t[i] - tCross);
            zeta[i] = srs.getZeta();
        }
        return new SceneImplCalTools(new TrackedSource(t, eta, zeta), new float[] { 1.6e-3f });
    }

    /** The catalogue record handed to the scene: FOV1, its G flux [e-/s] and its track. */
    private static final class TrackedSource implements gaia.cu1.mdb.cu3.idu.dm.Scene, SceneWrsEventPredictor.Track {
        private final long[] t;
        private final double[] eta;
        private final double[] zeta;

        TrackedSource(long[] t, double[] eta, double[] zeta) {
            this.t = t;
            this.eta = eta;
            this.zeta = zeta;
        }

        public byte getFov() {
            return FOV.FOV1.getIndex();
        }

        public float getGFlux() {
            return G_FLUX;
        }

        public long getSourceId() {
            return SOURCE_ID;
        }

        public long getSolutionId() {
            return 0;
        }

        public void setSolutionId(long id) {
        }

        public long[] getTrackObmt() {
            return t;
        }

        public double[] getTrackEta() {
            return eta;
        }

        public double[] getTrackZeta() {
            return zeta;
        }
    }

    /**
     * Every input record and library is valid from the start of SPAN, so all the lines the tests
     * ask for are covered.
     */
    private static SceneManager manager(List<Scene> scene) {
        ApBackgroundRecordDt ap = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordStrip(Pair.of(ROW, STRIP),
            SPAN, AP_RATE, ApBackgroundRecordStatus.MEASURED, ApBackgroundRecordDt.class);

        CiProfileRecordDt ciRec = CiProfileRecordDefaultUtils.getNominalCiProfileRecord(Pair.of(ROW, STRIP), SPAN,
            Pair.of((short) 4, 2000), CiProfileRecordStatus.MEASURED, 20.0);
        CiAcProfileLibrary ci = new CiAcProfileLibraryImpl();
        ci.setCiProfileRecords(new CiProfileRecordDt[] { ciRec });
        ci.setObmtStartTime(SPAN.getMinimum());

        CrBackgroundRecordDtImpl crRec = new CrBackgroundRecordDtImpl();
        crRec.setCcdRow(ROW.getCcdRowNumber());
        crRec.setCcdStrip(STRIP.getCcdStripNumber());
        crRec.setStartTime(SPAN.getMinimum());
        crRec.setEndTime(SPAN.getMaximum());
        crRec.setStatus(CrBackgroundRecordStatus.MEASURED);
        // release rate [e-/s/pixel] against the distance to the last injection
        float[] lut = new float[2000];
        for (int d = 1; d <= lut.length; d++) {
            // Entry d − 1 holds the rate at distance d. Example: distance 1 gives 3 / 1.05 ≈ 2.857
            // and distance 20 gives 1.5.
            lut[d - 1] = 3f / (1 + d / 20f);
        }
        crRec.setChargeReleaseLut(lut);
        // The LUT errors are all zero.
        crRec.setChargeReleaseLutErrs(new float[2000]);
        CrBackgroundLibrary cr = new CrBackgroundLibraryImpl();
        cr.setCrBackgroundRecords(new CrBackgroundRecordDt[] { crRec });
        cr.setObmtStartTime(SPAN.getMinimum());

        // the PSF: a separable profile of unit flux (AL sigma 0.8, AC sigma 1.0 pix) for the ungated window class 0
        double[] f0 = ElsfTestLibraries.amplitudes(ElsfTestLibraries.gaussianWeights(0.8));
        double[] g0 = ElsfTestLibraries.amplitudes(ElsfTestLibraries.gaussianWeights(1.0));
        BasisComponent1D[] al = { ElsfTestLibraries.component(0, f0),
            ElsfTestLibraries.component(1, ElsfTestLibraries.shiftDifference(f0)) };
        BasisComponent1D[] ac = { ElsfTestLibraries.component(0, g0),
            ElsfTestLibraries.component(1, ElsfTestLibraries.shiftDifference(g0)) };
        BasisComponent mean = ElsfTestLibraries.component2d(al, ac, 1, 0, 0, 0);
        BasisComponent[] comps = { ElsfTestLibraries.component2d(al, ac, 0, 1, 0, 0),
            ElsfTestLibraries.component2d(al, ac, 0, 0, 1, 0) };
        // This is the only calibration unit in the PSF library, so any other gate or window class
        // has no PSF.
        CalibrationUnit cu = new CalibrationUnit(FOV.FOV1, ROW, STRIP, CCD_GATE.NOGATE, (byte) 0);

        // Libraries that carry only a start time and hold no records.
        CcdHealthLibrary health = new CcdHealthLibraryImpl();
        health.setObmtStartTime(SPAN.getMinimum());
        CcdSaturationLibrary sat = new CcdSaturationLibraryImpl();
        sat.setObmtStartTime(SPAN.getMinimum());

        return new SceneManager(SPAN.getMinimum(), SPAN.getMaximum(), scene, Collections.singletonList(
            ElsfTestLibraries.library(1, SPAN.getMinimum(), SPAN.getMaximum(),
                ElsfTestLibraries.solution(cu, mean, comps, null, SPAN.getMinimum(), null))),
            Collections.singletonList(ap), Collections.singletonList(cr), Collections.singletonList(ci),
            Collections.singletonList(health), Collections.singletonList(sat));
    }

    @Test
    public void sceneHoldsBackgroundAndTheSourcePsfWhereItCrosses() throws GaiaException {
        // The first TDI line is the one at T0.
        long firstLine = T0 / TimeUtil.TDI_TO_NANOSEC;
        int numLines = 300;
        CCD_GATE[] gates = new CCD_GATE[numLines];
        Arrays.fill(gates, CCD_GATE.NOGATE);
        SceneManager manager = manager(Collections.singletonList(source(firstLine + 150.3, 1000.6)));
        double[][][] scene = manager.getTdiLineScene(ROW, STRIP, firstLine, numLines, gates);

        double intTime = CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        double sum = 0;
        double lineCentroid = 0;
        double colCentroid = 0;
        for (int line = 0; line < numLines; line++) {
            // The scene covers 1966 columns per line.
            for (int col = 0; col < 1966; col++) {
                // every pixel holds at least the astrophysical background of its integration
                Assert.assertTrue(scene[1][line][col] >= AP_RATE * intTime * (1 - 1e-9));
                // The full scene minus the background leaves the source signal, which is summed
                // and weighted by line and column to get its centroid.
                double src = scene[0][line][col] - scene[1][line][col];
                sum += src;
                lineCentroid += src * line;
                colCentroid += src * col;
            }
        }
        // the source's electrons in the integration, within the 18 x 12 pixels modelled round it
        Assert.assertEquals(G_FLUX * intTime, sum, 0.01 * G_FLUX * intTime);
        // centred where it crosses: line 150.3, AC pixel 1000.6 (column 986.6), within 0.1 pixel
        Assert.assertEquals(150.3, lineCentroid / sum, 0.1);
        Assert.assertEquals(1000.6 - 14, colCentroid / sum, 0.1);

        // the same lines without that source hold no source signal
        double[][][] without = manager.getTdiLineSceneExcludingSource(ROW, STRIP, firstLine, numLines, gates,
            SOURCE_ID);
        for (int line = 0; line < numLines; line++) {
            // Without the source, the full scene must equal the background exactly, and the
            // background must not differ from the first scene's.
            Assert.assertArrayEquals(without[1][line], without[0][line], 0);
            Assert.assertArrayEquals(scene[1][line], without[1][line], 0);
        }
    }

    @Test
    public void linesAfterAnInjectionGetTheReleaseOfTheirDistance() throws GaiaException {
        // AF injections fill the 4 lines from each multiple of 2000
        long firstLine = (T0 / TimeUtil.TDI_TO_NANOSEC / 2000 + 1) * 2000;
        int numLines = 10;
        CCD_GATE[] gates = new CCD_GATE[numLines];
        Arrays.fill(gates, CCD_GATE.NOGATE);
        double[][][] scene = manager(Collections.<Scene>emptyList()).getTdiLineScene(ROW, STRIP, firstLine, numLines,
            gates);

        double intTime = CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        // line 4 is the first after the injection, at distance 1 from its last line
        for (int line = 4; line < numLines; line++) {
            double release = 3 / (1 + (line - 3) / 20.0);
            // Column 500 is checked with an absolute tolerance of 1e-4.
            Assert.assertEquals((AP_RATE + release) * intTime, scene[1][line][500], 1e-4);
        }
    }

    @Test
    public void sourceIsLeftOutOnlyOnTheLinesOfAGateWithoutPsf() throws GaiaException {
        long firstLine = T0 / TimeUtil.TDI_TO_NANOSEC;
        int numLines = 300;
        CCD_GATE[] ungated = new CCD_GATE[numLines];
        Arrays.fill(ungated, CCD_GATE.NOGATE);
        CCD_GATE[] gates = ungated.clone();
        // the PSF library holds no solution for GATE12
        Arrays.fill(gates, 145, 150, CCD_GATE.GATE12);
        SceneManager manager = manager(Collections.singletonList(source(firstLine + 150.3, 1000.6)));
        double[][][] scene = manager.getTdiLineScene(ROW, STRIP, firstLine, numLines, gates);
        double[][][] reference = manager.getTdiLineScene(ROW, STRIP, firstLine, numLines, ungated);

        for (int line = 0; line < numLines; line++) {
            if (gates[line] == CCD_GATE.GATE12) {
                // On GATE12 lines the full scene must equal the background, so the source adds
                // nothing there.
                Assert.assertArrayEquals(scene[1][line], scene[0][line], 0);
            } else {
                // Elsewhere the scene must match the ungated one exactly, so the gated lines leave
                // the source's signal on the other lines unchanged.
                Assert.assertArrayEquals(reference[0][line], scene[0][line], 0);
            }
        }
    }
}
