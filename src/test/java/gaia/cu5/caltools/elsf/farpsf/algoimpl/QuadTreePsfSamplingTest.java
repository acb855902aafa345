package gaia.cu5.caltools.elsf.farpsf.algoimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsfNode;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.QuadTreePsfImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.QuadTreePsfNodeImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.ElsfTestLibraries;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * The far PSF of a quad tree over AL [-8, 8] x AC [-6, 6] pixels, split once; every leaf holds the
 * plane F = A + B al + C ac + D nu (nu = 1000 x wavenumber offset from the default) in its own normalised
 * coordinates, except the leaf of positive AL and AC, which has no PSF. Window: AF4 window class 0, 18 x 12
 * samples of one pixel.
 */
public class QuadTreePsfSamplingTest extends CalibrationToolsTestCase {

    private static final double A = 0.02;
    private static final double B = 0.001;
    private static final double C = -0.002;
    private static final double D = 0.005;

    private static QuadTreePsfNodeImpl node(double alMin, double alMax, double acMin, double acMax, int depth,
        boolean withPsf) {
        QuadTreePsfNodeImpl n = new QuadTreePsfNodeImpl();
        n.setAlMin(alMin);
        n.setAlMax(alMax);
        n.setAcMin(acMin);
        n.setAcMax(acMax);
        n.setDepth(depth);
        // In normalised coordinates u = (al - alMin) / (alMax - alMin), these coefficients give A
        // + B al + C ac + D nu in pixels, so every leaf lies on one plane. For example, leaf [-8,
        // 0] x [-6, 0] has a constant of 0.02 - 0.008 + 0.012 = 0.024.
        if (withPsf) {
            // terms 1, al, ac, al ac, nu, al nu, ac nu, al ac nu of the normalised node coordinates
            n.setPsf(new double[] { A + B * alMin + C * acMin, B * (alMax - alMin), C * (acMax - acMin), 0, D, 0, 0,
                0 });
        }
        return n;
    }

    private static QuadTreePsfImpl tree() {
        // The root holds no PSF of its own; only leaves are sampled.
        QuadTreePsfNodeImpl root = node(-8, 8, -6, 6, 0, false);
        // children [AC half][AL half]
        root.setChildren(new QuadTreePsfNode[][] {
            { node(-8, 0, -6, 0, 1, true), node(0, 8, -6, 0, 1, true) },
            { node(-8, 0, 0, 6, 1, true), node(0, 8, 0, 6, 1, false) } });
        QuadTreePsfImpl qt = new QuadTreePsfImpl();
        qt.setRoot(root);
        // The al, ac and nu orders switched on here give the eight terms of each node's PSF array;
        // mu is left out.
        qt.setAlOrders(new boolean[] { true });
        qt.setAcOrders(new boolean[] { true });
        qt.setNuEffOrders(new boolean[] { true });
        qt.setMuOrders(new boolean[] { false });
        // The model is for samples of one pixel, which is why an SM window is refused below.
        qt.setAlSampleSize(1);
        qt.setAcSampleSize(1);
        return qt;
    }

    private static SwsInfo sws(CCD_STRIP strip, FOV fov) throws GaiaException {
        return SwsUtil.getSwsInfoWithWinClass(TimeUtil.getApproxObmtNsFromRev(1000), CCD_ROW.ROW3, strip, (byte) 0,
            true, fov);
    }

    @Test
    public void samplesThePlaneOfEachLeafAndMasksWhatItCannotModel() throws GaiaException {
        // An offset of 0.0002 gives nu = 1000 x 0.0002 = 0.2, hence the D * 0.2 term below.
        double nu = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT + 0.0002;
        QuadTreePsfSampler sampler = new QuadTreePsfSampler(tree(), ElsfTestLibraries.obsKey(nu, 0));
        double alLoc = 0.7;
        double acLoc = -0.2;
        sampler.setALLocation(alLoc);
        sampler.setACLocation(acLoc);
        SwsInfo sws = sws(CCD_STRIP.AF4, FOV.FOV1);
        double[][] s = sampler.getModelSamplesAndDerivatives(sws);
        boolean[] mask = sampler.getModelMask(sws);
        int modelled = 0;
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 12; j++) {
                int k = i * 12 + j;
                // For example, i = 0 gives -9.2 and i = 1 gives -8.2, both outside [-8, 8]; i = 2
                // gives -7.2, inside. AC runs from -5.3 to 5.7, all inside.
                double al = i + 0.5 - 9 - alLoc;
                double ac = j + 0.5 - 6 - acLoc;
                boolean inDomain = Math.abs(al) <= 8 && Math.abs(ac) <= 6;
                // AL > 0 holds from i = 10 (offset 0.8) and AC > 0 from j = 6 (offset 0.7).
                if (inDomain && !(al > 0 && ac > 0)) {
                    Assert.assertEquals(A + B * al + C * ac + D * 0.2, s[0][k], 1e-12);
                    // Over a plane, the AL and AC derivatives are the constants B and C.
                    Assert.assertEquals(B, s[1][k], 1e-12);
                    Assert.assertEquals(C, s[2][k], 1e-12);
                    modelled++;
                } else {
                    Assert.assertTrue(Double.isNaN(s[0][k]));
                }
                // as for every sampler, true marks a sample to ignore: those the model cannot give
                Assert.assertEquals(Double.isNaN(s[0][k]), mask[k]);
            }
        }
        // AL samples 2-17 are inside; of them those of AL > 0 (10-17) and AC > 0 (6-11) have no PSF
        Assert.assertEquals(16 * 12 - 8 * 6, modelled);

        // a sub-window: its samples as before, every other one ignored
        boolean[] subMask = sampler.getModelMask(sws, 2, 10);
        for (int k = 0; k < subMask.length; k++) {
            // Arguments 2 and 10 keep AL samples 2 to 11, that is k from 24 to 143, with their
            // full-window mask.
            Assert.assertEquals(k < 2 * 12 || k >= 12 * 12 || mask[k], subMask[k]);
        }
    }

    @Test
    public void treeQueriesAndUnsupportedRequests() throws GaiaException {
        QuadTreePsfSampler sampler = new QuadTreePsfSampler(tree(), ElsfTestLibraries.obsKey(0.0015, 0));
        // Four leaves at depth 1. The leaf without a PSF still counts.
        Assert.assertEquals(4, sampler.countLeafNodes());
        Assert.assertEquals(4, sampler.getNodesAtDepth(1).size());
        sampler.setALLocation(1);
        // the leaf holding model point (2.5 - 1, -3) is the one of positive AL and negative AC
        QuadTreePsfNode leaf = sampler.getLeafNode(2.5, -3);
        // It is leaf [0, 8] x [-6, 0].
        Assert.assertEquals(0, leaf.getAlMin(), 0);
        Assert.assertEquals(-6, leaf.getAcMin(), 0);
        // Depth 0 always gives the root, wherever the point lies.
        Assert.assertSame(sampler.getNode(2.5, -3, 0), sampler.getNodesAtDepth(0).get(0));
        // With AL location 1, sample 9.5 is at model AL 8.5, outside [-8, 8], so there is no PSF.
        Assert.assertNull(sampler.getPsf(9.5, 0, false));

        // the model is made for samples of one pixel: an SM window (2 x 2 pixel samples) is refused
        EPSFSampler psf = sampler;
        SwsInfo smSws = sws(CCD_STRIP.SM1, FOV.FOV1);
        Assert.assertThrows(UnsupportedOperationException.class, () -> psf.getModelSamples(smSws));
        // and it has no error model
        SwsInfo afSws = sws(CCD_STRIP.AF4, FOV.FOV1);
        Assert.assertThrows(UnsupportedOperationException.class, () -> psf.getModelVariance(afSws));
    }
}
