package gaia.cu5.caltools.elsf.slc.model;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.elsf.slc.dm.SlcCalibrator;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;

import java.util.SortedSet;
import java.util.TreeSet;

public class SlcModel {

    private final DimensionName[] dimNames;
    private final double[][] depVariableRanges;
    private final boolean[][] secDepOrders;
    private final boolean incSaturation;

    private final SortedSet<Neighbour> neighbours;
    private int alMargin;
    private int acMargin;
    private double chiSq;
    private int dof;
    private long numDataPoints;
    private BasicObmtInterval dataAf1ObmtRange;

    public SlcModel(int[][] lags, double[][] depVariableRanges, DimensionName[] secDepNames, boolean[][] secDepOrders,
            boolean incSaturation) {
        // There must be one order array per secondary dimension, and one more range than secondary
        // dimensions; otherwise construction fails.
        if (secDepNames.length != secDepOrders.length || secDepNames.length != depVariableRanges.length - 1) {
            throw new GaiaRuntimeException("Misconfigured inputs");
        }
        this.dimNames = secDepNames;
        this.depVariableRanges = depVariableRanges;
        this.secDepOrders = secDepOrders;
        this.incSaturation = incSaturation;
        this.neighbours = new TreeSet<>();
        // Start from the smallest int so the first lag always sets the margins; with no lags the
        // margins stay at Integer.MIN_VALUE.
        this.alMargin = Integer.MIN_VALUE;
        this.acMargin = Integer.MIN_VALUE;
        for (int[] lag : lags) {
            final int dAl = lag[0];
            final int dAc = lag[1];
            // A zero lag would make a sample redistribute charge to itself, so it is rejected.
            if (dAl == 0 && dAc == 0) {
                throw new GaiaRuntimeException("Neighbour sample with (ΔAL,ΔAC) = (0,0) is not allowed!");
            }
            // The set orders neighbours, and a failed add means a lag pair appeared twice.
            if (!this.neighbours
                    .add(new Neighbour(dAl, dAc, this.depVariableRanges, this.secDepOrders, this.incSaturation))) {
                throw new GaiaRuntimeException(
                        "Found duplicated neighbour sample at (ΔAL,ΔAC) = (" + dAl + "," + dAc + ")!");
            }
            // Margins are the largest absolute lag per axis, e.g. lags (-3,1) and (2,-2) give AL
            // margin 3 and AC margin 2.
            this.alMargin = Math.max(this.alMargin, Math.abs(dAl));
            this.acMargin = Math.max(this.acMargin, Math.abs(dAc));
        }
    }

    public SlcModel(SignalLevelCorrections slc) {
        this(slc.getChargeRedistributionNeighbourhood(), slc.getDependentVariableRanges(),
                DimensionName.getDimensionNames(slc.getSecDepNames()), slc.getSecDepOrders(), slc.getIncSaturation());
        // Parameters are assigned by iteration order of the sorted set, so the stored
        // per-neighbour arrays must follow that same order, as written by
        // setChargeRedistributionModelParams.
        int nIdx = 0;
        for (Neighbour neighbour : this.neighbours) {
            neighbour.setParams(slc.getPerNeighbourChargeRedistributionParameters()[nIdx++]);
        }
        this.setChiSq(slc.getChisq());
        this.setDof(slc.getDof());
        this.setNumDataPoints(slc.getNumDataPoints());
        this.setDataTimeRange(slc.getDataTimeRange());
    }

    public DimensionName[] getSecondaryDependenceDimensionNames() {
        return this.dimNames;
    }

    public SortedSet<Neighbour> getNeighbours() {
        return this.neighbours;
    }

    /**
     * Get the margin required on the AL axis by this slcModel
     * 
     * @return the size of the lateral AL margin
     */
    public int getAlMargin() {
        return this.alMargin;
    }

    public double getChiSq() {
        return this.chiSq;
    }

    public void setChiSq(double chiSq) {
        this.chiSq = chiSq;
    }

    public int getDof() {
        return this.dof;
    }

    public void setDof(int dof) {
        this.dof = dof;
    }

    public long getNumDataPoints() {
        return this.numDataPoints;
    }

    public void setNumDataPoints(long numDataPoints) {
        this.numDataPoints = numDataPoints;
    }

    public BasicObmtInterval getDataTimeRange() {
        return this.dataAf1ObmtRange;
    }

    public void setDataTimeRange(BasicObmtInterval dataTimeRange) {
        this.dataAf1ObmtRange = dataTimeRange;
    }

    /**
     * Get the margin required on the AC axis by this slcModel
     * 
     * @return the size of the lateral AC margin
     */
    public int getAcMargin() {
        return this.acMargin;
    }

    /**
     * Total parameters across all neighbours, equal to the design matrix row length.
     */
    public int getNumberOfParams() {
        int nPar = 0;
        for (Neighbour neighbour : this.neighbours) {
            nPar += neighbour.getParams().length;
        }
        return nPar;
    }

    public void setChargeRedistributionModelParams(SignalLevelCorrections slc) {
        // Lags and parameters are written in the set's sort order, matching how the constructor
        // reads them back.
        int[][] chargeRedistributionNeighbourhood = new int[this.neighbours.size()][2];
        double[][] perNeighbourChargeRedistributionParameters = new double[this.neighbours.size()][];
        int nIdx = 0;
        for (Neighbour neighbour : this.neighbours) {
            chargeRedistributionNeighbourhood[nIdx][0] = neighbour.getAlLag();
            chargeRedistributionNeighbourhood[nIdx][1] = neighbour.getAcLag();
            perNeighbourChargeRedistributionParameters[nIdx] = neighbour.getParams();

            nIdx++;
        }
        slc.setSecDepNames(DimensionName.getDimensionNames(this.dimNames));
        slc.setDependentVariableRanges(this.depVariableRanges);
        slc.setSecDepOrders(this.secDepOrders);
        slc.setIncSaturation(this.incSaturation);
        slc.setChargeRedistributionNeighbourhood(chargeRedistributionNeighbourhood);
        slc.setPerNeighbourChargeRedistributionParameters(perNeighbourChargeRedistributionParameters);
        slc.setChisq(this.getChiSq());
        slc.setDof(this.getDof());
        slc.setNumDataPoints(this.getNumDataPoints());
        slc.setDataTimeRange(this.getDataTimeRange());
        // Writing marks the solution as fitted with automatic status reset to zero.
        slc.setAutoRecordStatus((byte) 0);
        slc.setStatus(SolutionStatus.FITTED);
    }

    /**
     * Takes as input a model and computes the delta signal (and optionally its first order partial derivatives w.r.t the
     * model) for every sample in the sub-window.
     * 
     * @param model
     *            the modelled signal and its partial derivatives evaluated for every sample in the <b>enlarged</b> sub-window
     * @param swsInfo
     *            the information about the sub-window
     * @param alOffset
     *            the first AL sample of the sub-window to process
     * @param numAlSamplesSubWindow
     *            the number of AL samples to process
     * @param obsKey
     *            object containing the source current and the secondary dimension coordinates
     * @param incDerivs
     *            whether to compute the partial derivatives
     * @param incLocBkg
     *            whether to include the derivative w.r.t. the local background
     * 
     * @return an array with as many rows as components in the return value and columns the concatenation of all samples in the
     *         sub-window.
     * 
     */
    public double[][] computeChargeRedistributionIncDerivs(double[][] model, SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow, ElsfObservationKey obsKey, boolean incDerivs, boolean incLocBkg) {
        // Validates the requested AL range against the sub-window before any indexing.
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        final double[][] delta = this.getArray(swsInfo, incDerivs, incLocBkg);
        final double bkg = obsKey.getBackground();
        final double srcE = obsKey.getSrcElectrons();
        final double logSrcE = Math.log10(srcE);
        final double[] secDeps = ELSFUtil.getObservationParameters(obsKey.getWaveNumber(), obsKey.getWinAcPos(),
                obsKey.getAcRate(), logSrcE, obsKey.getDistToLastCi(), obsKey.getSrcAcLoc(), this.dimNames);

        // The enlarged sub-window pads each side by the margins, so its AC width is nominal plus
        // twice acMargin; e.g. 12 AC samples with acMargin 2 give 16. The short cast assumes this
        // stays within short range.
        final short numAcSamplesEnlarged = (short) (swsInfo.getAcSamples() + 2 * this.acMargin);
        for (int alIdx = alOffset; alIdx < alOffset + numAlSamplesSubWindow; alIdx++) {
            for (int acIdx = 0; acIdx < swsInfo.getAcSamples(); acIdx++) {

                // Indices in the nominal sub-window - no margins
                final int sIdxNominal = alIdx * swsInfo.getAcSamples() + acIdx;
                // Indices in the enlarged sub-window - margins included
                final int sIdxEnlarged = (alIdx + this.alMargin) * numAcSamplesEnlarged + acIdx + this.acMargin;

                // Total electrons in this sample: background plus the source scaled by the
                // modelled fraction.
                final double nC = bkg + srcE * model[0][sIdxEnlarged];
                double df = 0;
                // Sums over the neighbours of the gain derivatives weighted by the AL location derivative, the AC
                // location derivative and the modelled signal of the contributing sample
                double[] sumOfWeightedGainPartialDerivs = null;
                double[] sumOfPartialDerivs = null;
                if (incDerivs) {
                    sumOfWeightedGainPartialDerivs = new double[3];
                    sumOfPartialDerivs = new double[2];
                }
                // loop over the N_al x N_ac charge transfer coefficients of this sample
                for (Neighbour neighbour : this.getNeighbours()) {
                    // Use charge weightning function to compute *loss* fractional coefficients and their derivs
                    final double[] loss = neighbour.getChargeRedistribution(nC, secDeps, incDerivs);

                    // Flat index of the contributing sample offset by minus the lag; the margins
                    // keep it inside the enlarged window for every lag, since each margin is the
                    // largest absolute lag on its axis.
                    final int sIdxN = (alIdx + this.alMargin - neighbour.getAlLag()) * numAcSamplesEnlarged + acIdx
                            + this.acMargin - neighbour.getAcLag();
                    // The neighbour source is made up of signal contributed from [al - neighbour.alLag, ac -
                    // neighbour.acLag]
                    final double nN = bkg + srcE * model[0][sIdxN];
                    // Use charge weightning function to compute *gain* fractional coefficients and their derivs
                    final double[] gain = neighbour.getChargeRedistribution(nN, secDeps, incDerivs);
                    // Net signal change is the charge gained from the neighbour minus the charge
                    // this sample loses in the same direction; index 0 holds the value, index 1
                    // its derivative with respect to signal.
                    df += (gain[0] - loss[0]);
                    if (incDerivs) {
                        sumOfWeightedGainPartialDerivs[0] += (gain[1] * model[1][sIdxN]);
                        if (swsInfo.is2D()) {
                            sumOfWeightedGainPartialDerivs[1] += (gain[1] * model[2][sIdxN]);
                        }
                        sumOfWeightedGainPartialDerivs[2] += (gain[1] * model[0][sIdxN]);

                        sumOfPartialDerivs[0] += (loss[1]);
                        if (incLocBkg) {
                            sumOfPartialDerivs[1] += (gain[1]);
                        }
                    }
                }

                delta[0][sIdxNominal] = df;
                if (incDerivs) {
                    // Chain rule on the AL location: the gain term moves with the neighbour's
                    // model derivative and the loss term with this sample's, both scaled by the
                    // source electrons because the signal is bkg + srcE * model.
                    delta[1][sIdxNominal] = srcE
                            * (sumOfWeightedGainPartialDerivs[0] - sumOfPartialDerivs[0] * model[1][sIdxEnlarged]);
                    if (swsInfo.is2D()) {
                        delta[2][sIdxNominal] = srcE
                                * (sumOfWeightedGainPartialDerivs[1] - sumOfPartialDerivs[0] * model[2][sIdxEnlarged]);
                        // Derivative with respect to flux, not scaled by srcE since the signal
                        // depends on srcE * model.
                        delta[3][sIdxNominal] = sumOfWeightedGainPartialDerivs[2]
                                - sumOfPartialDerivs[0] * model[0][sIdxEnlarged];
                        if (incLocBkg) {
                            // Background enters both nC and nN with unit weight, so its derivative
                            // is the gain slope minus the loss slope.
                            delta[4][sIdxNominal] = sumOfPartialDerivs[1] - sumOfPartialDerivs[0];
                        }
                    } else {
                        // In 1D there is no AC location row, so the flux and background rows shift
                        // down by one relative to 2D.
                        delta[2][sIdxNominal] = sumOfWeightedGainPartialDerivs[2]
                                - sumOfPartialDerivs[0] * model[0][sIdxEnlarged];
                        if (incLocBkg) {
                            delta[3][sIdxNominal] = sumOfPartialDerivs[1] - sumOfPartialDerivs[0];
                        }
                    }
                }
            }
        }

        return delta;
    }

    /**
     * Rows: 0 delta, then AL location, AC location in 2D only, flux, and local background if
     * requested; without derivatives only row 0.
     */
    private static double[][] getArray(SwsInfo swsInfo, boolean incDerivs, boolean incLocBkg) {
        double[][] delta = null;
        if (incDerivs) {
            if (swsInfo.is1D()) {
                if (incLocBkg) {
                    delta = new double[4][swsInfo.getTotalSamples()];
                } else {
                    delta = new double[3][swsInfo.getTotalSamples()];
                }
            } else {
                if (incLocBkg) {
                    delta = new double[5][swsInfo.getTotalSamples()];
                } else {
                    delta = new double[4][swsInfo.getTotalSamples()];
                }
            }
        } else {
            delta = new double[1][swsInfo.getTotalSamples()];
        }
        return delta;
    }

    public double[] getDesignMatrixRow(SlcCalibrator slcCal) {
        // The calibrator model is centred on the sample, so its own signal sits at the margin
        // offsets.
        final double nC = slcCal.getModel()[this.alMargin][this.acMargin];
        // Wave number, distance to last charge injection and AC source location are not available
        // from the calibrator and are passed as placeholders; dimensions that use them get no
        // meaningful value.
        final double[] secDeps = ELSFUtil.getObservationParameters(Double.NaN, slcCal.getAcPos(), slcCal.getAcRate(),
                slcCal.getLogSrcE(), (short) -32768, Double.NaN, this.dimNames);
        final double[] row = new double[this.getNumberOfParams()];
        int colIdx = 0;
        for (Neighbour neighbour : this.getNeighbours()) {
            final double[] coeffsLoss = neighbour.getCoeffs(nC, secDeps, false)[0];
            final double nN = slcCal.getModel()[this.alMargin - neighbour.getAlLag()][this.acMargin
                    - neighbour.getAcLag()];
            final double[] coeffsGain = neighbour.getCoeffs(nN, secDeps, false)[0];
            int nParNeighbour = neighbour.getParams().length;
            for (int pIdx = 0; pIdx < nParNeighbour; pIdx++) {
                // Each column is the partial of the net signal change with respect to one
                // parameter, as gain minus loss coefficients, laid out neighbour by neighbour in
                // the set's sort order.
                row[colIdx + pIdx] = coeffsGain[pIdx] - coeffsLoss[pIdx];
            }
            colIdx += nParNeighbour;
        }
        return row;
    }
}
