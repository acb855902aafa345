package gaia.cu5.caltools.ccd.manager;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.ccd.handler.CcdHealthLibraryHandler;
import gaia.cu5.caltools.infra.maps.CircularFifoHashMap;
import gaia.cu5.caltools.infra.server.ODCLibraryServer;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This class manages all aspects related to {@link CcdHealthLibrary}s and their handlers.
 * It provides routines which describe the behaviour of the CCDs for a particular observation/AL sample.
 *
 */
public class CcdHealthLibManager extends ODCLibraryServer<CcdHealthLibrary>
{

 
    /**
     *  <p>
     *  The cyclic buffer holding CcdLibHealthHandlers is a Map that has 
     *  a maximum size above which the oldest element is replaced by
     *  the element which is accessed. The replaced element can be from the previous rev for example.
     *  This size is of course a performance-memory tradeoff.
     */
    private final CircularFifoHashMap<CcdHealthLibrary, CcdHealthLibraryHandler> healthLibHandlerMap;
    
    /**
     * Lock for R-W on the health library handler map. 
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    /**
     * Constructor for creating a CcdHealthLibManager from a List of CcdHealthLibrarys. The internal Map will 
     * contain solution IDs as keys and timeLine indexes as values. 
     * @param ccdHealthLibList A list of CCD health libraries
     * @param bufferSize The cyclic buffer size
     * @throws GaiaInvalidDataException if the timeline contains gaps or overlaps. 
     */
    public CcdHealthLibManager(List<CcdHealthLibrary> ccdHealthLibList, int bufferSize) throws GaiaInvalidDataException
    {
        super(ccdHealthLibList);
        healthLibHandlerMap = new CircularFifoHashMap<CcdHealthLibrary, CcdHealthLibraryHandler>(bufferSize);
    }

    /**
     * Constructor for creating a LibraryServer from a Map mapping Solution IDs as keys and timeLine indexes as values.
     * @param ccdHealthLibTimeLine A timeline of solution IDs matching start-end times
     * @param bufferSize The cyclic buffer size
     * @throws GaiaInvalidDataException if the timeline contains gaps or overlaps. 
     */
    public CcdHealthLibManager(Map<CcdHealthLibrary, Long> ccdHealthLibTimeLine, int bufferSize) throws GaiaInvalidDataException
    {
        super(ccdHealthLibTimeLine);
        healthLibHandlerMap = new CircularFifoHashMap<CcdHealthLibrary, CcdHealthLibraryHandler>(bufferSize);
    }
    
    /**
     * Obtain the CcdHealthLibraryHandler for the desired OBMT of the observation reference epoch.
     * Handlers are stored in a cyclic buffer and recreated if needed. The SolutionId of the 
     * CcdHealthLibrary is used to create the CcdHealthLibraryHandler
     * @param af1Obmt the AF1 buffer OBMT of the observation. Can be derived using
     * {@code TransitIdParser.getAf1Obmt(transitId, refTime)}, where refTime is {@code BasicObservationUtils.getResRefTime(bo)}
     * @return A CcdHealthLibraryHandler for the requested OBMT.
     * @throws GaiaException if reading missing CcdHealthLibrary or parsing inconsistent data
     */            
    public CcdHealthLibraryHandler getHandler(long af1Obmt) throws GaiaException
    {
        // The library covering af1Obmt is found on the timeline kept by the server, and that
        // library is the key under which its handler is cached.
        CcdHealthLibrary healthLib = super.getLibrary(af1Obmt);
        // The map is read under the read lock; two threads can both find the handler missing,
        // and the write lock lets only one build it.
        CcdHealthLibraryHandler handler;
        r.lock();
        try
        {
            handler = this.healthLibHandlerMap.get(healthLib);
        }
        finally
        {
            r.unlock();
        }
        if (handler == null)
        {
            try//lock for write
            {
                // A thread that finds the handler missing waits for the write lock, and builds
                // the handler only if no other thread has put it in the meantime.
                w.lock();
                // The read lock is taken while the write lock is held, a downgrade the
                // ReentrantReadWriteLock allows; taking them in the reverse order would
                // deadlock.
                r.lock();
                handler = this.healthLibHandlerMap.get(healthLib);
                if(handler == null)
                {
                    logger.info("Preparing handler for CcdHealthLibrary with solutionId " + healthLib.getSolutionId() + " and start OBMT = "+ TimeUtil.getObmtRev(healthLib.getObmtStartTime())+" rev");
                    handler = new CcdHealthLibraryHandler(healthLib);
                    this.healthLibHandlerMap.put(healthLib, handler);
                  
                }                            
            } 
            finally
            {
                // only release the locks if this thread actually acquired them
                if(rwl.isWriteLockedByCurrentThread())
                {
                    w.unlock();
                    r.unlock();
                }
            }
        }
        // The handler obtained under the lock is returned, even if the fixed-size buffer has
        // evicted it since.
        return handler;
    }
 
    /**
     * Generates an array containing the dark signal to be subtracted for each calibration sample taken in a window.
     * 
     * @param ao AstroObservation which to calculate dark signal
     * @param ccdStrip CCD strip being observed
     * @param gia GateInfoAstro
     * @return the DS per sample for a particular observation
     * @throws GaiaException if the library cannot be obtained, or any of the dependencies are not found, or computation problems
     * if data is not consistent. 
     */
    public double[] getWindowDarkSignal(AstroObservation ao, CCD_STRIP ccdStrip, GateInfoAstro gia) throws GaiaException
    {               
        SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(ao, ccdStrip);
        Pair<short[], byte[]> sampleInformation = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
        // The gates of the AL samples come from the GateInfoAstro, and each gate picks one dark
        // signal row in computeWinDarkSignal.
        double[] windowDarkSignal = computeWinDarkSignal(ao, ccdStrip, AstroObservationUtils.getGates(ao, ccdStrip,swsInfo, gia),sampleInformation,swsInfo);
        return windowDarkSignal;
    }
    
    /**
     * Generates an array containing the dark signal to be subtracted for each calibration sample taken in a window.
     * 
     * @param ao AstroObservation which to calculate dark signal
     * @param ccdStrip CCD strip being observed
     * @param gia GateInfoAstro
     * @param sampleInformation Sample information for the observation
     * @param swsInfo SwsInfo for the observation
     * @return the DS per sample for a particular observation
     * @throws GaiaException if the library cannot be obtained, or any of the dependencies are not found, or computation problems
     * if data is not consistent. 
     */
    public double[] getWindowDarkSignal(AstroObservation ao, CCD_STRIP ccdStrip, GateInfoAstro gia, Pair<short[],byte[]> sampleInformation, SwsInfo swsInfo) throws GaiaException
    {               
        // The caller's sample information and SwsInfo must come from the same observation and
        // strip, since their array lengths set the indexing of the result.
        double[] windowDarkSignal = computeWinDarkSignal(ao, ccdStrip, AstroObservationUtils.getGates(ao, ccdStrip,swsInfo, gia),sampleInformation,swsInfo);
        return windowDarkSignal;
    }

    /**
     * Generates an array containing the dark signal to be subtracted for each calibration sample taken in a window.
     * 
     * <p>Position matches the sample index in the sample information array provided by method <code>BasicObservationUtils.getSampleInformation()</code>
     * 
     * @param po Photo observation which to calculate dark signal
     * @param ccdStrip CCD strip being observed
     * @param gip Gate info photo for the observation
     * @return the DS per sample for a particular observation
     * @throws GaiaException if the library cannot be obtained, or dependencies are not found. 
     */
    public double[] getWindowDarkSignal(PhotoObservation po, CCD_STRIP ccdStrip, GateInfoPhoto gip) throws GaiaException
    {
        
        SwsInfo swsInfo = PhotoObservationUtils.getSwsInfo(po, ccdStrip);
        Pair<short[], byte[]> sampleInformation = BasicObservationUtils.getSampleInformation(po, ccdStrip, swsInfo);
               
        double[] windowDarkSignal = computeWinDarkSignal(po, ccdStrip, PhotoObservationUtils.getGates(po, ccdStrip, gip), sampleInformation,swsInfo);
        return windowDarkSignal;
    }
    
    /**
     * Generates an array containing the dark signal to be subtracted for each calibration sample taken in a window.
     * 
     * <p>Position matches the sample index in the sample information array provided by method <code>BasicObservationUtils.getSampleInformation()</code>
     * 
     * @param po Photo observation which to calculate dark signal
     * @param ccdStrip CCD strip being observed
     * @param gip Gate info photo for the observation
     * @param sampleInformation Sample information for the observation
     * @param swsInfo SwsInfo for the observation
     * @return the DS per sample for a particular observation
     * @throws GaiaException if the library cannot be obtained, or dependencies are not found. 
     */
    public double[] getWindowDarkSignal(PhotoObservation po, CCD_STRIP ccdStrip, GateInfoPhoto gip, Pair<short[],byte[]> sampleInformation, SwsInfo swsInfo) throws GaiaException
    {

        double[] windowDarkSignal = computeWinDarkSignal(po, ccdStrip, PhotoObservationUtils.getGates(po, ccdStrip, gip), sampleInformation,swsInfo);
        return windowDarkSignal;
    }


    /**
     * Generates a DS array  for a particular observation.
     * 
     * @param bo BasicObservation for which to calculate dark signal
     * @param ccdStrip CCD strip being observed
     * @param ccdGates of the AL samples
     * @param sampleInformation Sample information for the observation
     * @param swsInfo SwsInfo
     * @return the DS per sample for a particular observation
     * @throws GaiaException if the library cannot be obtained, or dependencies are not met. 
     */
    public double[] computeWinDarkSignal(BasicObservation bo, CCD_STRIP ccdStrip, CCD_GATE[] ccdGates,Pair<short[], byte[]> sampleInformation, SwsInfo swsInfo) throws GaiaException
    {       
        //prepare parameters
        int alSamples = swsInfo.getAlSamples(); //number of AL samples in the window                
        int acSamples = swsInfo.getAcSamples(); //number of AC samples in the window        
        int unbinnedAcHwSampleSize;
        // SM and AF1 read out two AC pixels per hardware sample, while all other strips read one;
        // this size both steps the AC loop and divides the AC position into the dark signal index.
        if(ccdStrip.isSm() || ccdStrip.isAf1())
            unbinnedAcHwSampleSize = 2;
        else
            unbinnedAcHwSampleSize = 1;
        int alSwSampleSize = swsInfo.getAlSwSampleSize();
        short[] sampleAcStarts = sampleInformation.getLeft();
        byte[] sampleAcLengths = sampleInformation.getRight();
        
        //get HealthLibraryHandler
        CcdHealthLibraryHandler healthHandler = this.getHandler(TransitIdParser.getAf1Obmt(bo.getTransitId(), BasicObservationUtils.getResRefTime(bo))); //used for DS
        //get DS map for this transit. X=Gate, Y = AC samples, W= Value
        double[][] darkSignalForGates = healthHandler.getDarkSignalByGateAndAC(TransitIdParser.getCcdRowEnum(bo.getTransitId()), ccdStrip);
      
        //calculate, sequential traversal.
        double[] windowDarkSignal = new double[alSamples*acSamples];
        
        double[] dsByAc = null;
        // -32768 is Short.MIN_VALUE, the value a short AC start holds when the sample is null;
        // both trackers start at that marker and are overwritten on the first sample.
        int sampleAcStart = -32768; // marker for a null AC sample start
        int sampleAcEnd = -32768;
        int sampleIdx = 0;
        for(int alIdx=0; alIdx<alSamples; alIdx++) // go over AL samples
        {
            // The gate of each AL sample selects one row of dark signal by AC position, so every
            // AC sample in the same AL row reads from the same row of the map.
            dsByAc = darkSignalForGates[ccdGates[alIdx].getGateNumber()];  // Note how this is completely independent of AC index
            for(int acIdx=0; acIdx<acSamples; acIdx++)
            {
                sampleAcStart = sampleAcStarts[sampleIdx];
                // For a sample starting at 20 with length 4 the end is 23, so AC positions 20 to
                // 23 are covered inclusively.
                sampleAcEnd   = sampleAcStart + sampleAcLengths[sampleIdx] - 1; // inclusive end
                
                // Null samples are skipped and keep the 0.0 the new array was filled with, so the
                // result has no NaN, unlike the saturation linearity array.
                if(sampleAcStart!=-32768)  // calculate only for real samples
                {
                    // The step equals the unbinned hardware AC pixel size, so in SM and AF1 only
                    // every second AC position is visited and each hardware sample is counted
                    // once.
                    for(int ac=sampleAcStart; ac<=sampleAcEnd; ac+=unbinnedAcHwSampleSize) // loop through the AC window
                    {
                        // Positions below 14 or above 1979 add nothing, so a sample lying wholly
                        // outside that range keeps a dark signal of 0.0.
                        if(ac  >= 14 && ac <= 1979) // only AC positions within the valid range
                            windowDarkSignal[sampleIdx]+= dsByAc[ac/unbinnedAcHwSampleSize]  * alSwSampleSize;
                        // Here we do not take into account the dead parts of any strip
                        // We also ignore what is dead / cold / defected for the rest.                        
                    }
                }
                // sampleIdx runs AL-major through all alSamples*acSamples entries and advances for
                // null samples too, so it stays aligned with the sample information arrays.
                sampleIdx++;
            }
        }                        
        return windowDarkSignal;
    }
 
}
