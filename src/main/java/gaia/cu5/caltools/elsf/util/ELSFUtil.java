package gaia.cu5.caltools.elsf.util;

import Jama.Matrix;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.HouseholderSolutionImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.numeric.interpolation.Bispline;
import gaia.cu5.caltools.numeric.interpolation.MultipleBispline;
import gaia.cu5.caltools.numeric.interpolation.MultipleTrispline;
import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.FloatPacker;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ELSFUtil {

    protected static final Logger logger = LoggerFactory.getLogger( ELSFUtil.class );

    /**
     * The number of TDI1 rows per second
     */
    public static final double TDI1_PER_SECOND = 1.0 / ( BasicParam.Satellite.CCD_TDIPERIOD / 1000.0 );

    /**
     * The number of blocked TDI lines.
     */
    public static final int NUM_MASKED_TDI_LINES = BasicParam.Satellite.CCD_TDILINE_BLOCKED.length;

    /**
     * Get all calibration units, that is calibration units for both OPTCOR1D (1D)
     * and OPTCOR2D (2D) calibration.
     * @return all calibration units (1D and 2D)
     */
    public static List< CalibrationUnit > getAllCalibrationUnits() {
        // The result is the 1D set followed by the 2D set.
        List< CalibrationUnit > allCalUnits = new LinkedList< CalibrationUnit >();
        allCalUnits.addAll( getFixedCalibrationUnits( CalibrationName.OPTCOR1D ) );
        allCalUnits.addAll( getFixedCalibrationUnits( CalibrationName.OPTCOR2D ) );
        return allCalUnits;
    }

    /**
     * Get the constant list of calibration units required by the ELSF solver.
     * @param calName OPTCOR1D or OPTCOR2D
     * @return List of CalibrationUnit.
     */
    public static List< CalibrationUnit > getFixedCalibrationUnits( CalibrationName calName ) {
        CCD_GATE[] afWc0CcdGatesInUse = new CCD_GATE[] { CCD_GATE.GATE4,
                CCD_GATE.GATE7,
                CCD_GATE.GATE8,
                CCD_GATE.GATE9, CCD_GATE.GATE10, CCD_GATE.GATE11, CCD_GATE.GATE12, CCD_GATE.NOGATE };

        List< CalibrationUnit > calUnits = new LinkedList< CalibrationUnit >();

        // SM CALIBRATION UNITS:

        for ( FOV fov : new FOV[] { FOV.FOV1, FOV.FOV2 } ) {
            for ( CCD_ROW row : CCD_ROW.values() ) {
                for ( byte winClass : new byte[] { 0, 1 } ) {
                    // SM units always use GATE12, for window classes 0 and 1 only.
                    calUnits.add( new CalibrationUnit( fov, row, fov.getSmCcdStrip(), CCD_GATE.GATE12, winClass ) );
                }
            }
        }

        // AF CALIBRATION UNITS (AF9_WFS in ROW4 excluded):

        for ( FOV fov : new FOV[] { FOV.FOV1, FOV.FOV2 } ) {
            for ( CCD_ROW row : CCD_ROW.values() ) {
                for ( CCD_STRIP strip : CCD_STRIP.values() ) {
                    // AF strips are kept except AF9_WFS in ROW4, which is left out of the set.
                    if ( strip.isAf() && !( row == CCD_ROW.ROW4 && strip == CCD_STRIP.AF9_WFS ) ) {
                        for ( byte winClass : new byte[] { 0, 1, 2 } ) {
                            // Window class 0 is split over the listed gates plus NOGATE; classes 1
                            // and 2 use NOGATE only.
                            CCD_GATE[] gates = ( winClass == 0 ? afWc0CcdGatesInUse : new CCD_GATE[] { CCD_GATE.NOGATE } );
                            for ( CCD_GATE gate : gates ) {
                                // TODO: remove from set those AF windows for which
                                // there is no requirement to further process.
                                calUnits.add( new CalibrationUnit( fov, row, strip, gate, winClass ) );
                            }
                        }
                    }
                }
            }
        }

        // The full SM and AF set is built first and then filtered by dimensionality. For any other
        // name an error is logged and the unfiltered set is returned.
        switch( calName ) {
        case OPTCOR1D:
            calUnits.removeIf( calUnit -> calUnit.is2D() );
            break;
        case OPTCOR2D:
            calUnits.removeIf( calUnit -> calUnit.is1D() );
            break;
        default:
            logger.error( "getFixedCalibrationUnits(...) for CalibrationName " + calName + " is not supported!" );
            break;
        }
        return calUnits;
    }

    /**
     * Helper method to make a clone of a HouseholderSolution.
     * @param sol HouseholderSolution to clone
     * @return fresh, cloned HouseholderSolution
     */
    public static HouseholderSolution cloneHouseholderSolution( HouseholderSolution sol ) {
        return weightedCloneHouseholderSolution( sol, 1.0 /*no weight*/ );
    }

    /**
     * Helper method to make a weighted clone of a HouseholderSolution.
     * The clone operation scales the solution's constituent parameters,
     * using the same scale factor for all parameters.
     * @see HouseholderSolution
     * @param sol HouseholderSolution to clone
     * @param weight the weight that scales the clone, in the range 0 to 1
     * @return fresh, cloned, weighted HouseholderSolution
     * @throws IllegalArgumentException if the weight is NaN, infinite or outside the range 0 to 1
     */
    public static HouseholderSolution weightedCloneHouseholderSolution( HouseholderSolution sol,
                                                                        double weight ) {
        // The NaN and infinity checks are kept separate, because NaN fails both range comparisons
        // and would otherwise pass.
        if( Double.isNaN( weight ) ||  Double.isInfinite( weight ) || weight < 0.0 || weight > 1.0 ) {
            throw new IllegalArgumentException( "Invalid weight supplied to merger [" + weight
                    + "]; should be in range 0 to 1." );
        }
        HouseholderSolution copy = new HouseholderSolutionImpl();
        copy.setLhsInfoArray( ArrayUtil.scale( sol.getLhsInfoArray(), weight ) );
        copy.setRhsInfoArray( ArrayUtil.scale( sol.getRhsInfoArray(), weight ) );
        // Only the observation-dependent quantities are scaled; the parameter count and the
        // rejected count are copied unchanged.
        copy.setSqResidual( weight * sol.getSqResidual() );
        // Truncation toward zero applies here as well: 5 observations with weight 0.3 gives 1, and
        // weight 0 gives 0 observations.
        copy.setNObs( (int)( weight * sol.getNObs() ) );
        copy.setNPar( sol.getNPar() );
        copy.setNRejected( sol.getNRejected() );
        return copy;
    }

    /**
     * Helper method to make a weighted clone of a HouseholderSolution, with one weight per parameter.
     * Each column of the packed triangular LHS array and the corresponding RHS element
     * are scaled by the weight of that parameter; the squared residual and the number
     * of observations are scaled by the median weight.
     * @param sol HouseholderSolution to clone
     * @param weights the weights that scale the clone, one per parameter
     * @return fresh, cloned, weighted HouseholderSolution
     */
    public static HouseholderSolution weightedCloneHouseholderSolution( HouseholderSolution sol,
                                                                        final double[] weights ) {
        double lhsInfo[] = sol.getLhsInfoArray();
        double rhsInfo[] = sol.getRhsInfoArray();
        final int   nPar = sol.getNPar(); // Size of weights and RHS arrays same as NPar
        // The packed upper triangle of an nPar x nPar matrix holds nPar(nPar + 1) / 2 terms; for
        // nPar = 4 that is 10.
        final double[] weightedLhsInfo = new double[ nPar * ( nPar + 1 ) / 2 ];
        final double[] weightedRhsInfo = new double[ nPar ];
        { // Fill arrays with weighted values
            int lhsIdx = 0;
            // The packing is column-major: column c contributes c + 1 terms, so lhsIdx runs
            // through every packed term in storage order. Every element in column c is therefore
            // scaled by weights[c].
            for( int colIndex = 0; colIndex < nPar; ++colIndex ) {
                final int colLength = colIndex + 1; // Terms of this column in the packed triangle
                // The weights array must hold at least nPar values, or indexing throws.
                weightedRhsInfo[ colIndex ] = weights[ colIndex ] * rhsInfo[ colIndex ];
                for( int rowIndex = 0; rowIndex < colLength; ++rowIndex ) {
                    weightedLhsInfo[ lhsIdx ] = weights[ colIndex ] * lhsInfo[ lhsIdx ];
                    ++lhsIdx;
                }
            }
        }
        // The median weight is used to account for the effective reduction to the sample size
        // attributable to the weighting.
        final double medianDecayFactor = StatUtils.percentile( weights, 50 );
        logger.info( "Median decay factor: " + medianDecayFactor );
        final HouseholderSolution copy = new HouseholderSolutionImpl();
        copy.setLhsInfoArray( weightedLhsInfo );
        copy.setRhsInfoArray( weightedRhsInfo );
        copy.setSqResidual( medianDecayFactor * sol.getSqResidual() );
        // Truncation toward zero applies here: 7 observations with a median of 0.5 gives 3.
        copy.setNObs( (int)( medianDecayFactor * sol.getNObs() ) );
        copy.setNPar( sol.getNPar() );
        copy.setNRejected( sol.getNRejected() );
        return copy;
    }

    /**
     * Convert from a spacecraft 1 (SP1) class to a windowClass, based on the CCD strip.
     * @param sp1Class the spacecraft-1 or G class to be converted.
     * @param ccdStrip the CCD strip
     * @return the window class, or Byte.MIN_VALUE if it could not be decoded
     */
    public static byte convertSp1ClassToWinClass( byte sp1Class, CCD_STRIP ccdStrip ) {
        // Byte.MIN_VALUE is returned when decoding throws.
        byte winClass = Byte.MIN_VALUE;
        try {
        // The decoded array's first element is the SM window class and its second is the AF window
        // class.
        byte winClasses[] = GClass.decodeGClass( sp1Class );
        if( ccdStrip.isSm() ) {
            winClass = winClasses[ 0 ];
        } else {
            winClass = winClasses[ 1 ];
        }
        } catch( GaiaException e ) {
            logger.error( "Unable to obtain window class for SP1Class: " + sp1Class + " Strip: " + ccdStrip, e ); 
        }
        return winClass;
    }

    /**
     * Check a calibration status module's consistency: all the input objects should
     * belong to the given CalibrationUnit.
     * @param calName - name of the calibration performed
     * @param meanLsf - MeanLsf object
     * @param bcs - BasisComponentSet object
     * @param calUnit - CalibrationUnit as supplied by the user
     * @throws GaiaConfigurationException if the inputs are not consistent
     */
    public static void checkCalibrationConsistency( final CalibrationName calName,
                                                    final MeanLsf meanLsf,
                                                    final BasisComponentSet bcs,
                                                    final CalibrationUnit calUnit ) throws GaiaConfigurationException {

        // Obtain CalibrationUnit objects from inputs
        CalibrationUnit meanLsfCalUnit = CalibrationUnitUtil.getCalibrationUnit( meanLsf );
        CalibrationUnit bcsCalUnit = CalibrationUnitUtil.getCalibrationUnit( bcs );

        // Check CalibrationUnit objects:
        // 1. all equal to the supplied CalibrationUnit
        boolean consistent  = true;
        // Every check runs before the single throw, so the message can report all three units
        // together.
        consistent &= calUnit.equals( meanLsfCalUnit );
        consistent &= calUnit.equals( bcsCalUnit );

        // 2. consistency between CalibrationName and CalibrationUnit
        consistent &= ( calName.is2D() == calUnit.is2D() );

        if ( !consistent ) {
            String message =  String.format( "Detected inconsistent ELSF calibration inputs for %s: MeanLsf CalibrationUnit: %s; BasisComponentSet CalibrationUnit: %s; data CalibrationUnit: %s",
                                             calName, meanLsfCalUnit, bcsCalUnit, calUnit );
            throw new GaiaConfigurationException ( message );
        }
    }

    /**
     * For a given observation key, obtain the spline coordinates (as used by {@link gaia.cu5.caltools.numeric.interpolation.MultipleInterpolation} objects)
     * for the given dimension names.
     * @param obsKey elsf observation key
     * @param dimensions non-null, valid dimension names
     * @return spline coordinates, one for each {@link DimensionName}
     */
    public static double[] getSplineCoordinates( ElsfObservationKey obsKey, DimensionName[] dimensions ) {
        double[] coords = new double[ dimensions.length ];
        for ( int d = 0; d < dimensions.length; d++ ) {
            coords[ d ] = getSplineCoordinate( obsKey.getWaveNumber(),
                                               obsKey.getWinAcPos(),
                                               obsKey.getAcRate(),
                                               Math.log10( obsKey.getSrcElectrons() ),
                                               obsKey.getDistToLastCi() ,
                                               obsKey.getSrcAcLoc(),
                                               dimensions[ d ] );
        }
        return coords;
    }

    /**
     * This maps one dimension name to its observation value; CIDIST is widened from short to
     * double.
     */
    public static double getSplineCoordinate( double waveNumber,
                                              double winAcPos,
                                              double acRate,
                                              double logSrcE,
                                              short ciDist,
                                              double srcAcLoc,
                                              DimensionName dimName ) {

        // NaN is returned for a dimension with no case below.
        double coord = Double.NaN;
        switch ( dimName ) {
            case WAVENUMBER:
                coord = waveNumber;
                break;
            case WIN_AC_POS:
                coord = winAcPos;
                break;
            case ACRATE:
                coord = acRate;
                break;
            case CIDIST:
                coord = ciDist;
                break;
            case LOG_SRCE:
                coord = logSrcE;
                break;
            case SRC_AC_LOC:
                coord = srcAcLoc;
                break;
            default:
                logger.error( "Unrecognized observation parameter name: " + dimName.name() + "; returning NaN" );
        }
        return coord;
    }

    /**
     * Get the values of the specified observation parameters
     * @param dimNames
     * @return the values of the observation parameters
     */
    public static double[] getObservationParameters( double waveNumber,
                                                     double winAcPos,
                                                     double acRate,
                                                     double logSrcE,
                                                     short ciDist,
                                                     double srcAcPos,
                                                     DimensionName[] dimNames ) {
        double obsParams[] = new double[ dimNames.length ];
        for ( int dIdx = 0; dIdx < dimNames.length; dIdx++ ) {
            obsParams[ dIdx ] = getSplineCoordinate( waveNumber,
                                                     winAcPos,
                                                     acRate,
                                                     logSrcE,
                                                     ciDist,
                                                     srcAcPos,
                                                     dimNames[ dIdx ] );
        }
        return obsParams;
    }

    /**
     * Get an array of 2-D Bisplines corresponding to the given array of ComponentAmplitudeSolutions.
     *
     * @param cas
     *            ComponentAmplitudeSolution[] e.g. {@link BasisComponentSet#getComponentAmplitudeSolutions()}
     * @return 2-D Bisplines, one for each ComponentAmplitudeSolution
     */
    public static Bispline[] getBisplines( ComponentAmplitudeSolution[] cas ) {

        Bispline[] bisplines = new Bispline[ cas.length ];

        for ( int componentIndex = 0; componentIndex < bisplines.length; componentIndex++ ) {
            // Represent components' coefficients with a Bispline
            double xKnots[] = cas[ componentIndex ].getSplineNodes()[ 0 ];
            double yKnots[] = cas[ componentIndex ].getSplineNodes()[ 1 ];
            int xSplineOrder = cas[ componentIndex ].getSplineOrders()[ 0 ];
            int ySplineOrder = cas[ componentIndex ].getSplineOrders()[ 1 ];
            bisplines[ componentIndex ] = new Bispline( xKnots, yKnots, xSplineOrder, ySplineOrder );
            bisplines[ componentIndex ].setBisplineParams( cas[ componentIndex ].getSplineCoeffs()[ 0 ] );
            // With no stored errors, the errors are zero-filled, with one zero per coefficient.
            if ( cas[ componentIndex ].getSplineCoeffErrors() == null ) {
                bisplines[ componentIndex ].setBisplineParamErrs( new double[ cas[componentIndex].getSplineCoeffs()[0].length ] );
            }
            else {
                bisplines[ componentIndex ].setBisplineParamErrs( cas[ componentIndex ].getSplineCoeffErrors()[ 0 ] );
            }
        }

        return bisplines;
    }

    /**
     * For MultipleBispline based models: Get a MultipleBispline, from the given array of ComponentAmplitudeSolutions
     *
     * @param cas
     *            ComponentAmplitudeSolution[] e.g. {@link BasisComponentSet#getComponentAmplitudeSolutions()}
     * @return - a MultibleBispline object that represents the array of ComponentAmplitudeSolutions.
     */
    public static MultipleBispline getMultipleBispline( ComponentAmplitudeSolution[] cas ) {

        int n = cas.length;
        double[][][] multiDimSplineKnots = new double[ n ][ 2 ][ ];
        int[][] multiDimSplineOrders = new int[ n ][ 2 ];
        int[] paramsPerSpline = new int[ n ];
        int paramsTotal = 0;

        // Set up spline knot and order arrays
        for ( int i = 0; i < n; i++ ) {
            multiDimSplineKnots[ i ][ 0 ] = cas[ i ].getSplineNodes()[ 0 ];
            multiDimSplineKnots[ i ][ 1 ] = cas[ i ].getSplineNodes()[ 1 ];
            multiDimSplineOrders[ i ][ 0 ] = cas[ i ].getSplineOrders()[ 0 ];
            multiDimSplineOrders[ i ][ 1 ] = cas[ i ].getSplineOrders()[ 1 ];
            // The coefficient count per axis is order + 1 + node count, so the bispline has the
            // product of the two axis counts; for example, orders 3 and 3 with 2 and 4 nodes give
            // 6 * 8 = 48 coefficients.
            paramsPerSpline[ i ] = ( multiDimSplineOrders[ i ][ 0 ] + 1 + multiDimSplineKnots[ i ][ 0 ].length )
                                    * ( multiDimSplineOrders[ i ][ 1 ] + 1 + multiDimSplineKnots[ i ][ 1 ].length );
            paramsTotal += paramsPerSpline[ i ];
        }

        // Concatenate all spline coefficients into a single array for MultipleBispline
        double[] params = new double[ paramsTotal ];
        int startIdx = 0;
        for ( int i = 0; i < n; i++ ) {
            // Exactly paramsPerSpline[i] values are copied from each component, so a coefficient
            // array shorter than the count implied by its nodes and orders makes arraycopy throw.
            System.arraycopy( cas[ i ].getSplineCoeffs()[ 0 ], 0, params, startIdx, paramsPerSpline[ i ] );
            startIdx = startIdx + paramsPerSpline[ i ];
        }

        // Create and return the corresponding MultipleBispline object
        MultipleBispline multiBispline = new MultipleBispline( multiDimSplineKnots, multiDimSplineOrders );
        multiBispline.setBisplineParams( params );
        if ( containsCovarianceInfo( cas ) ) {
            double[][] packedSqrtCov = cas[0].getSplineCoeffErrors();
            double[][] sqrtCov = new double[packedSqrtCov.length][];
            for (int i = 0; i < packedSqrtCov.length; i++) {
                // An odd number of floats leaves the second half of the last double unused, and a
                // NaN there marks that padding; the flag tells the unpacker to drop that final
                // float so each row gets its true length.
                double lastElement = packedSqrtCov[i][packedSqrtCov[i].length - 1];
                boolean padded = Float.isNaN(FloatPacker.unpack( lastElement)[1]);
                float[] unpacked = FloatPacker.unpack( packedSqrtCov[i], padded );
                sqrtCov[i] = new double[unpacked.length];
                for (int j = 0; j < unpacked.length; ++j) {
                    sqrtCov[i][j] = unpacked[j];
                }
            }
            // By the layout checked in containsCovarianceInfo, the second component's single error
            // value is the standard deviation and not a coefficient error.
            double std = cas[1].getSplineCoeffErrors()[0][0];
            multiBispline.setSqrtCovar( sqrtCov );
            multiBispline.setStd( std );
        }
        return multiBispline;
    }

    /**
     * Get an array of 3-D Trisplines corresponding to the given array of ComponentAmplitudeSolutions.
     *
     * @param cas
     *            ComponentAmplitudeSolution[] e.g. {@link BasisComponentSet#getComponentAmplitudeSolutions()}
     * @return 3-D Trisplines, one for each ComponentAmplitudeSolution
     */
    public static Trispline[] getTrisplines( ComponentAmplitudeSolution[] cas ) {
        Trispline[] trisplines = new Trispline[ cas.length ];

        for ( int componentIndex = 0; componentIndex < trisplines.length; componentIndex++ ) {
            // Represent components' coefficients with a Trispline
            double xKnots[] = cas[ componentIndex ].getSplineNodes()[ 0 ];
            double yKnots[] = cas[ componentIndex ].getSplineNodes()[ 1 ];
            double zKnots[] = cas[ componentIndex ].getSplineNodes()[ 2 ];
            int xSplineOrder = cas[ componentIndex ].getSplineOrders()[ 0 ];
            int ySplineOrder = cas[ componentIndex ].getSplineOrders()[ 1 ];
            int zSplineOrder = cas[ componentIndex ].getSplineOrders()[ 2 ];
            trisplines[ componentIndex ] = new Trispline( xKnots, yKnots, zKnots, xSplineOrder, ySplineOrder, zSplineOrder );
            trisplines[ componentIndex ].setTrisplineParams( cas[ componentIndex ].getSplineCoeffs()[ 0 ] );
            if ( cas[ componentIndex ].getSplineCoeffErrors() == null ) {
                trisplines[ componentIndex ].setTrisplineParamErrs( new double[ cas[componentIndex].getSplineCoeffs()[0].length ] );
            }
            else {
                trisplines[ componentIndex ].setTrisplineParamErrs( cas[ componentIndex ].getSplineCoeffErrors()[ 0 ] );
            }
        }

        return trisplines;
    }

    /**
     * Get a MultipleTrispline, from the given array of ComponentAmplitudeSolutions
     *
     * @param cas
     *            ComponentAmplitudeSolution[] e.g. {@link BasisComponentSet#getComponentAmplitudeSolutions()}
     * @return - a MultibleTrispline object that represents the array of ComponentAmplitudeSolutions.
     */
    public static MultipleTrispline getMultipleTrispline( ComponentAmplitudeSolution[] cas ) {

        int n = cas.length;
        double[][][] multiDimSplineKnots = new double[ n ][ 3 ][ ];
        int[][] multiDimSplineOrders = new int[ n ][ 3 ];
        int[] paramsPerSpline = new int[ n ];
        int paramsTotal = 0;

        // Set up spline knot and order arrays
        for ( int i = 0; i < n; i++ ) {
            multiDimSplineKnots[ i ][ 0 ] = cas[ i ].getSplineNodes()[ 0 ];
            multiDimSplineKnots[ i ][ 1 ] = cas[ i ].getSplineNodes()[ 1 ];
            multiDimSplineKnots[ i ][ 2 ] = cas[ i ].getSplineNodes()[ 2 ];
            multiDimSplineOrders[ i ][ 0 ] = cas[ i ].getSplineOrders()[ 0 ];
            multiDimSplineOrders[ i ][ 1 ] = cas[ i ].getSplineOrders()[ 1 ];
            multiDimSplineOrders[ i ][ 2 ] = cas[ i ].getSplineOrders()[ 2 ];
            // The trispline coefficient count is the product of the three per-axis counts (order +
            // 1 + node count); for example, orders 3,3,1 with 2,2,0 nodes give 6 * 6 * 2 = 72.
            paramsPerSpline[ i ] = ( multiDimSplineOrders[ i ][ 0 ] + 1 + multiDimSplineKnots[ i ][ 0 ].length )
                                    * ( multiDimSplineOrders[ i ][ 1 ] + 1 + multiDimSplineKnots[ i ][ 1 ].length )
                                    * ( multiDimSplineOrders[ i ][ 2 ] + 1 + multiDimSplineKnots[ i ][ 2 ].length );
            paramsTotal += paramsPerSpline[ i ];
        }

        // Concatenate all spline coefficients into a single array for MultipleTrispline
        double[] params = new double[ paramsTotal ];
        int startIdx = 0;
        for ( int i = 0; i < n; i++ ) {
            System.arraycopy( cas[ i ].getSplineCoeffs()[ 0 ], 0, params, startIdx, paramsPerSpline[ i ] );
            startIdx = startIdx + paramsPerSpline[ i ];
        }

        // Create and return the corresponding MultipleTrispline object
        MultipleTrispline multiTrispline = new MultipleTrispline( multiDimSplineKnots, multiDimSplineOrders );
        multiTrispline.setTrisplineParams( params );
        if ( containsCovarianceInfo( cas ) ) {
            double[][] packedSqrtCov = cas[0].getSplineCoeffErrors();
            double[][] sqrtCov = new double[packedSqrtCov.length][];
            for (int i = 0; i < packedSqrtCov.length; i++) {
                // Same unpacking as in getMultipleBispline: a NaN in the second half of the last
                // double marks an odd float count, and that padding float is dropped.
                double lastElement = packedSqrtCov[i][packedSqrtCov[i].length - 1];
                boolean padded = Float.isNaN(FloatPacker.unpack( lastElement)[1]);
                float[] unpacked = FloatPacker.unpack( packedSqrtCov[i], padded );
                sqrtCov[i] = new double[unpacked.length];
                for (int j = 0; j < unpacked.length; ++j) {
                    sqrtCov[i][j] = unpacked[j];
                }
            }
            double std = cas[1].getSplineCoeffErrors()[0][0];
            multiTrispline.setSqrtCovar( sqrtCov );
            multiTrispline.setStd( std );
        }
        return multiTrispline;
    }

    /**
     * @param casArr
     * @return true if the given array of ComponentAmplitudeSolutions contains no information about spline coefficient uncertainties.
     */
    public static boolean containsNullErrors( ComponentAmplitudeSolution[] casArr ) {
        for ( ComponentAmplitudeSolution cas : casArr ) {
            if ( cas.getSplineCoeffErrors() != null ) {
                return false;
            }
        }
        return true;
    }

    /**
     * This only checks the format of the information in the first two array elements
     * and that no other element carries uncertainty information.
     * @param casArr
     * @return True if the square-root of the covariance information (covariance factor) is included in the first component
     * and the standard deviation is included in the second component. 
     */
    public static boolean containsCovarianceInfo( ComponentAmplitudeSolution[] casArr ) {
        // Both the first and the second component must carry errors, so this method needs at least
        // two components; fewer makes the index access throw.
        if ( casArr[0].getSplineCoeffErrors() == null || casArr[1].getSplineCoeffErrors() == null ) {
            return false;
        }
        // The lengths of arrays for non-used components is checked
        //  in the for-loop further down, since casArr.length is unclear
        //  at this point.
        int nPar = 0;
        // nPar counts the coefficients of every component, because the packed factor in the first
        // component covers the full concatenated parameter vector and not just its own spline.
        for ( ComponentAmplitudeSolution cas : casArr ) {
            nPar += cas.getSplineCoeffs()[0].length;
        }
        double[][] sqrtCov = casArr[0].getSplineCoeffErrors();
        for ( int i = 0; i < nPar; i++ ) {
            // Row i of the packed factor holds (nPar - i + 1) / 2 slots, which is consistent with
            // two floats packed per double: for nPar = 5, row 0 holds 5 floats in 3 slots and row
            // 1 holds 4 floats in 2 slots.
            int expectedTerms =  ( nPar - i + 1 ) / 2;
            if ( sqrtCov[ i ].length != expectedTerms ) {
                return false;
            }
        }
        double[][] std = casArr[1].getSplineCoeffErrors();
        if ( std == null || std.length != 1 || std[ 0 ] == null || std[ 0 ].length != 1 ) {
            return false;
        }
        // Checking that nothing else is set as uncertainty info
        for ( int i = 2; i < casArr.length; i++ ) {
            if ( casArr[i].getSplineCoeffErrors() != null && casArr[i].getSplineCoeffErrors().length != 0 &&
                    casArr[i].getSplineCoeffErrors()[ 0 ].length != 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * The method returns the square root of the covariance info, i.e. the upper triangle
     * of the inverse of the triangular matrix R held in the LHS info array, with
     * row j holding the elements from column j onwards.
     * If there are no observations, or R cannot be inverted, the identity matrix is used instead.
     * @param hhSol householder solution
     * @return the square root of the covariance factors
     */
    public static double[][] getSqrtCov( final HouseholderSolution hhSol ) {
        int nPar = hhSol.getNPar();
        double[][] sqrtCovMat = null;
        // With no observations the LHS carries no information, so the identity is used as a
        // neutral covariance factor.
        if ( hhSol.getNObs() == 0 ) {
            sqrtCovMat = new double[ nPar ][ nPar ];
            for ( int i = 0; i < nPar; i++ ) {
                sqrtCovMat[ i ][ i ] = 1;
            }
        }
        else {
            double[] lhia = hhSol.getLhsInfoArray();
            double[][] r = new double[ nPar ][ nPar ];
            int idx = 0;
            // The packed column-major LHS is unpacked into the upper triangle of R, and the
            // strictly lower part stays zero.
            for ( int j = 0; j < nPar; j++ ) {
                for ( int i = 0; i < j + 1; i++ ) {
                    r[ i ][ j ] = lhia[ idx++ ];
                }
            }
            // Fall back to the identity matrix if R is singular
            try {
                // Jama throws a RuntimeException for a singular matrix; in that case the code
                // falls back to the identity, the same as for no observations.
                sqrtCovMat = new Matrix( r ).inverse().getArray();
            }
            catch ( RuntimeException e ) {
                sqrtCovMat = new double[ nPar ][ nPar ];
                for ( int i = 0; i < nPar; i++ ) {
                    sqrtCovMat[ i ][ i ] = 1;
                }                
            }
        }

        double[][] sqrtCov = new double[ nPar ][];
        // Row j keeps only columns j onwards, so row lengths run from nPar down to 1, which is the
        // packed shape containsCovarianceInfo expects after unpacking.
        for ( int j = 0; j < nPar; j++ ) {
            sqrtCov[ j ] = new double[ nPar - j ]; 
            for ( int i = 0; i < nPar - j; i++ ) {
                sqrtCov[ j ][ i ] = sqrtCovMat[ j ][ i + j ];
            }
        }
        return sqrtCov;
    }
    
    /**
     * This checks if any of the components in the given elsf model is fitted to this dimension.
     * @param cass
     * @param dim
     * @return true if any component has a positive spline order or any spline nodes in this dimension
     */
    public static boolean dimensionIsFitted( ComponentAmplitudeSolution[] cass, DimensionName dim ) {
        boolean dimIsFitted = false;
        for ( ComponentAmplitudeSolution cas : cass ) {
            DimensionName[] dims = DimensionName.getDimensionNames( cas.getDimensionNames() );
            int dimIdx = ArrayUtils.indexOf( dims, dim );
            // A component without this dimension is skipped. A dimension counts as fitted if any
            // component has either a positive order or at least one node in it.
            if ( dimIdx >= 0 ) {
                if ( cas.getSplineOrders()[ dimIdx ] > 0 ) {
                    dimIsFitted = true;
                    break;
                }
                if ( cas.getSplineNodes()[ dimIdx ].length > 0 ) {
                    dimIsFitted = true;
                    break;
                }
            }
        }
        return dimIsFitted;
    }
    
    /**
     * Return the maximum value for the TDI1 linePosition: the gate length plus the number of masked TDI lines.
     */
    public static double getMaxTdiLine( CCD_GATE gate ) {
        // The range is 1 up to the gate length plus the masked lines; NOGATE's gate length is
        // whatever CCD_GATE reports for it.
        return gate.getGateLength() + NUM_MASKED_TDI_LINES;
    }
    
    /**
     * Return the minimum value for the TDI1 linePosition.
     *
     * This always returns 1.
     */
    public static double getMinTdiLine( CCD_GATE gate ) {
        return 1;
    }
    
    /**
     * Set all elements of an array of doubles to zero.
     * @param arr the array to zero
     */
    public static void zeroArrayContents( double[][][] arr ) {
        // This takes the innermost length from arr[0][0] and assumes all rows share that length;
        // an empty array throws.
        int zero = arr[ 0 ][ 0 ].length;
        double[] tmpZero = new double[ zero ];
        for ( double[][] d1 : arr ) {
            for ( double[] d2 : d1 ) {
                System.arraycopy( tmpZero, 0, d2, 0, zero );
            }
        }
    }
    
    /**
     * This fills array[s] with per-base samples at each location. The array must be preallocated
     * at least as large as the sampler's output, because rows are copied in and never allocated.
     */
    public static void sample1dBases( double[][][] array,
                                      final Ll088SubsetCore sampler,
                                      final double[] locs,
                                      final boolean incDerivs,
                                      final double smear,
                                      final boolean incSmear ) {
        double[][] tmp = null;
        for ( int sIdx = 0; sIdx < locs.length; sIdx++ ) {
            if ( incSmear ) {
                if ( incDerivs ) {
                    tmp = sampler.computeValueAndFirstDerivativeIncSmearPerBase( locs[ sIdx ], smear );
                }
                else {
                    tmp = sampler.computeValueIncSmearPerBase( locs[ sIdx ], smear );
                }
            }
            else {
                if ( incDerivs ) {
                    tmp = sampler.computeValueAndFirstDerivativePerBase( locs[ sIdx ] );
                }
                else {
                    tmp = sampler.computeValuePerBase( locs[ sIdx ] );
                }
            }
            for ( int i = 0; i < tmp.length; i++ ) {
                System.arraycopy( tmp[ i ], 0, array[ sIdx ][ i ], 0, tmp[ i ].length );
            }
        }
    }
}
