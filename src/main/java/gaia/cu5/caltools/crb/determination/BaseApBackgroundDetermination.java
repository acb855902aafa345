package gaia.cu5.caltools.crb.determination;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base algorithm for the ApBackgroundDeterminationAlgo.
 */
public abstract class BaseApBackgroundDetermination implements ApBackgroundDeterminationAlgo {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** AOs to be processed */
    protected final ArrayList<AstroObservation> astroObs = new ArrayList<>();

    /** List to collect the astro observation to be processed */
    protected final ArrayList<AstroObservation> inputAos = new ArrayList<>();

    /** List to collect the astro observation vo to be processed */
    protected final ArrayList<AstroObservation> inputAoVos = new ArrayList<>();

    /** POs to be processed */
    protected final ArrayList<PhotoObservation> photoObs = new ArrayList<>();

    /** List to collect the photo observation to be processed */
    protected final ArrayList<PhotoObservation> inputPos = new ArrayList<>();

    /** List to collect the photo observation vo to be processed */
    protected final ArrayList<PhotoObservation> inputPoVos = new ArrayList<>();

    protected BiasManager biasManager = null;

    protected CcdHealthLibManager chManager = null;

    protected CrBackgroundManager crBkgManager = null;

    protected CiProfileManager ciProfileManager = null;

    protected final ArrayList<ApBackgroundRecordDt> outputApBkgRecords = new ArrayList<>();

    /** OBMT start time (ns). */
    protected long obmtStart;

    /** OBMT end time (ns). */
    protected long obmtEnd;

    /**
     * The name of the ApBackgroundDeterminationAlgo.
     */
    protected final static String ALGO_NAME = "ApBackgroundDetermination";

    /**
     * The version of the ApBackgroundDeterminationAlgo.
     */
    protected final static String ALGO_VER = "15.1";

    /**
     * Message used when provided observations or vos are not defined.
     */
    private final static String PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY = "Provided %s are either NULL or empty !";

    /**
     * Constructor
     *
     * @exception GaiaException
     */
    public BaseApBackgroundDetermination() throws GaiaException {}

    /**
     * Resets the input and output collections used by the algorithm.
     */
    @Override
    public void reset() {

        // Clears every input and output list so one instance can be reused for a new job; the
        // trimToSize calls below then release the backing arrays, which would otherwise keep their
        // peak size.
        astroObs.clear();
        inputAos.clear();
        inputAoVos.clear();
        photoObs.clear();
        inputPos.clear();
        inputPoVos.clear();
        outputApBkgRecords.clear();

        astroObs.trimToSize();
        inputAos.trimToSize();
        inputAoVos.trimToSize();
        photoObs.trimToSize();
        inputPos.trimToSize();
        inputPoVos.trimToSize();
        outputApBkgRecords.trimToSize();

        // chManager is not cleared here, so a CCD health manager set earlier stays in place after
        // reset while the other three managers must be set again.
        biasManager = null;
        crBkgManager = null;
        ciProfileManager = null;
    }

    /**
     * Sets the list of <i>AOVO(s)</i> in input. For each call an AstroObservation VO (<i>AOVO</i>)
     * collection is loaded into this task.
     *
     * @param aoVos
     *            the astroObservationVos to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public <AOVO extends AstroObservationVo> void setAstroObservationVos(Collection<AOVO> aoVos)
            throws GaiaInvalidDataException {
        // A null or empty collection is only logged, not thrown, so a missing input does not stop
        // the job; each call appends to what earlier calls added, so passing the same collection
        // twice duplicates its entries.
        if ((aoVos != null) && (aoVos.isEmpty() == false)) {
            // Locks on the caller's collection while copying, so a caller that guards that
            // collection with the same lock cannot change it part way through addAll.
            synchronized (aoVos) {
                inputAoVos.addAll(aoVos);
            }
        } else {
            logger.error(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY, "AstroObservationVos"));
        }
    }

    /**
     * Sets the list of <i>AO(s)</i> in input. For each call an <i>AO</i> collection is loaded into
     * this task.
     *
     * @param aos
     *            the astroObs to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public <AO extends AstroObservation> void setAstroObservations(Collection<AO> aos)
            throws GaiaInvalidDataException {
        // Same rule as for the VOs: null or empty is logged and skipped, and repeated calls
        // accumulate.
        if ((aos != null) && (aos.isEmpty() == false)) {
            synchronized (aos) {
                inputAos.addAll(aos);
            }
        } else {
            logger.error(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY, "AstroObservations"));
        }
    }

    /**
     * Sets the list of <i>POVO(s)</i> in input. For each call an PhotoObservation VO (<i>POVO</i>)
     * collection is loaded into this task.
     *
     * @param poVos
     *            the photoObservationVos to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public <POVO extends PhotoObservationVo> void setPhotoObservationVos(Collection<POVO> poVos)
            throws GaiaInvalidDataException {
        // Null or empty is logged and skipped; repeated calls accumulate into inputPoVos.
        if ((poVos != null) && (poVos.isEmpty() == false)) {
            synchronized (poVos) {
                inputPoVos.addAll(poVos);
            }
        } else {
            logger.error(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY, "PhotoObservationVos"));
        }
    }

    /**
     * Sets the list of <i>PO(s)</i> in input. For each call an <i>PO</i> collection is loaded into
     * this task.
     *
     * @param pos
     *            the photoObs to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public <PO extends PhotoObservation> void setPhotoObservations(Collection<PO> pos)
            throws GaiaInvalidDataException {
        // Null or empty is logged and skipped; repeated calls accumulate into inputPos.
        if ((pos != null) && (pos.isEmpty() == false)) {
            synchronized (pos) {
                inputPos.addAll(pos);
            }
        } else {
            logger.error(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY, "PhotoObservations"));
        }
    }

    /**
     * @param bManager
     *            the biasManager to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public void setBiasManager(BiasManager bManager) throws GaiaInvalidDataException {
        // Unlike the observation setters, a null manager is rejected with an exception, so a
        // manager field holds null only until its setter is first called or after reset.
        if (bManager != null) {
            this.biasManager = bManager;
        } else {
            throw new GaiaInvalidDataException(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY,
                    "BiasManager"));
        }
    }

    /**
     * @param chManager
     *            the chManager to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public void setCcdHealthManager(CcdHealthLibManager chManager) throws GaiaInvalidDataException {

        if (chManager != null) {
            this.chManager = chManager;
        } else {
            throw new GaiaInvalidDataException(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY,
                    "CcdHealthLibManager"));
        }
    }

    /**
     * @param crManager
     *            the CrBkgManager to set
     * @throws GaiaInvalidDataException
     */
    @Override
    public void setCrBkgManager(CrBackgroundManager crManager) throws GaiaInvalidDataException {

        if (crManager != null) {
            crBkgManager = crManager;
        } else {
            throw new GaiaInvalidDataException(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY,
                    "CrBackgroundManager"));
        }
    }

    /**
     * @param ciManager
     *            CI Profile Manager to set
     */
    @Override
    public void setCiProfileManager(CiProfileManager ciManager) throws GaiaInvalidDataException {
        if (ciManager != null) {
            this.ciProfileManager = ciManager;
        } else {
            throw new GaiaInvalidDataException(String.format(PROVIDED_XX_ARE_EITHER_NULL_OR_EMPTY,
                    "CiProfileManager"));
        }
    }

    /**
     * @return the list of output records
     */
    @Override
    public <APREC extends ApBackgroundRecordDt> List<APREC> getApBackgroundRecordDts(Class<APREC> apRecInterface) throws GaiaException {
        // The requested class is needed to build each converted record, so null is rejected before
        // any work is done.
        if (apRecInterface == null) {
            throw new GaiaInvalidDataException("apRecInterface is null !");
        }
        List<APREC> outputRecords = new ArrayList<>();

        for (ApBackgroundRecordDt apBkgRec : outputApBkgRecords) {
            if (ApBackgroundRecordKNNHandler.recordContainsMeasures(apBkgRec)) {
                // Job length is capped due to restrictions on encoded data points.
                long[] dataAlRangeInfo = apBkgRec.getNodeALtimeAst(); // ns
                // Element 0 is the earliest and element 1 the latest AL time of the data points,
                // both in ns, so their difference is the span the record covers.
                long dataAlRangeNs = dataAlRangeInfo[1] - dataAlRangeInfo[0];
                long dataAlRangeTdi = dataAlRangeNs / TimeUtil.TDI_TO_NANOSEC;

                // 2096639 TDI1 is the largest span the encoded data points can hold. A single
                // over-long record makes the whole call throw, and no partial list is returned.
                if (dataAlRangeTdi > 2096639L) {
                    throw new GaiaException("OBMT range of data points [" + dataAlRangeTdi
                            + " TDI1] exceeds encodable limit of 2096639 TDI1, job length must be reduced.");
                }
            }

            // Convert produced IDT records to requested iterface class
            APREC convertedRecord = GaiaFactory.getInstance(false, apRecInterface);
            // Copies the record's content into a fresh instance of the requested interface, so
            // callers get the record type they asked for.
            ObjectFactory.convert(convertedRecord, apBkgRec);
            outputRecords.add(convertedRecord);
        }
        return outputRecords;
    }

    /**
     * @return the algoName
     */
    @Override
    public String getAlgorithmName() {
        return ALGO_NAME;
    }

    /**
     * @return the algoVer
     */
    @Override
    public String getAlgorithmVersion() {
        return ALGO_VER;
    }

    /**
     * Sets the OBMT time, in nanoseconds, that corresponds to the start of the data being
     * calibrated.
     *
     * @param jobStartNs
     *            OBMT time (ns).
     */
    @Override
    public void setObmtStart(long jobStartNs) {
        obmtStart = jobStartNs;
    }

    /**
     * Sets the OBMT time, in nanoseconds, that corresponds to the end of the data being calibrated.
     *
     * @param jobEndNs
     *            OBMT time (ns).
     */
    @Override
    public void setObmtEnd(long jobEndNs) {
        obmtEnd = jobEndNs;
    }
}
