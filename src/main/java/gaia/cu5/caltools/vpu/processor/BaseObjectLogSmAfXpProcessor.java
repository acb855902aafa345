package gaia.cu5.caltools.vpu.processor;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Common base for 2D, and 3D SM and AF commands.
 */
public abstract class BaseObjectLogSmAfXpProcessor extends
        BaseObjectLogProcessor {

    /**
     * True if the braking samples should be appended at the beginning and at
     * the end of the samples.
     */
    protected final boolean appendBrakingSamples;

    /**
     * An AcShifts handler built from a collection of {@link AcShifts} or given
     * directly.
     */
    protected final AcShiftsHandler acShiftsHandler;

    /**
     * An instance of CDBDataManager used to access CDB.
     */
    protected final CdbDataManager cdbManager;

    /**
     * 
     * @param acShifts
     * @throws GaiaException
     */
    public BaseObjectLogSmAfXpProcessor(final Collection<AcShifts> acShifts)
            throws GaiaException {
        // Braking samples are appended by default.
        this(acShifts, true);
    }

    /**
     * Constructor setting whether braking samples are appended.
     * 
     * @param acShifts
     * @param addBrakingSamples
     * @throws GaiaException
     */
    public BaseObjectLogSmAfXpProcessor(final Collection<AcShifts> acShifts,
            boolean addBrakingSamples) throws GaiaException {

        // Builds a new handler from the raw shifts; the other constructors take a handler that has
        // already been built.
        this.acShiftsHandler = new AcShiftsHandler(acShifts);
        this.appendBrakingSamples = addBrakingSamples;
        // The CDB manager is taken from the factory in every constructor, so subclasses always
        // have one.
        this.cdbManager = GaiaFactory.getCdbDataManager();

    }

    /**
     * Base constructor where the {@link AcShifts} (part of the
     * {@link AcShiftsHandler}) are set.
     * 
     * @param shiftsHandler
     *            an {@link AcShiftsHandler} initialized with a collection of
     *            {@link AcShifts} values.
     * @throws GaiaException
     */
    public <Z extends AcShifts> BaseObjectLogSmAfXpProcessor(
            final AcShiftsHandler shiftsHandler) throws GaiaException {
        // Delegates with braking samples enabled, matching the collection-based constructor.
        this(shiftsHandler, true);
    }

    /**
     * Base constructor where the {@link AcShifts} (part of the
     * {@link AcShiftsHandler}) are set and the parameter for appending
     * braking samples is set.
     * 
     * @param shiftsHandler
     *            an {@link AcShiftsHandler} initialized with a collection of
     *            {@link AcShifts} values.
     * @param addBrakingSamples
     *            if true, adds braking samples at the beginning and at the
     *            end of the window.
     * @throws GaiaException
     */
    public <Z extends AcShifts> BaseObjectLogSmAfXpProcessor(
            final AcShiftsHandler shiftsHandler, boolean addBrakingSamples)
            throws GaiaException {

        // The given handler is stored as it is, so the caller and this processor share it.
        this.acShiftsHandler = shiftsHandler;
        this.appendBrakingSamples = addBrakingSamples;
        this.cdbManager = GaiaFactory.getCdbDataManager();

    }

    /**
     * Returns a map between {@link Long}, TDI line index and list of
     * {@link Command} associated to WFS.
     * 
     * @param objectLogs
     * @param ccdStrip
     * @return a Map between TdiLine (Long) and commands (Command)
     * @throws CalibrationToolsInvalidDataException
     * @throws GaiaException
     */
    public abstract Map<Long, List<Command>> getCommands(
            final Collection<ObjectLogAFXP> objectLogs, CCD_STRIP ccdStrip)
            throws CalibrationToolsInvalidDataException, GaiaException;

}
