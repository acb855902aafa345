package gaia.cu5.caltools.ccd.manager;

import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.handler.CcdSaturationLibraryHandler;
import gaia.cu5.caltools.infra.maps.CircularFifoHashMap;
import gaia.cu5.caltools.infra.server.ODCLibraryServer;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * This class manages all aspects related to CcdSaturationLibrary and its handler.
 * </p>
 *
 */
public class CcdSaturationLibManager extends ODCLibraryServer<CcdSaturationLibrary>
{

    /**
     * Path to the file containing the default saturation library. 
     * The path is tried as a file first, then as a resource. Path is found using PropertyLoader with property name:
     * 'gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager.defaultSatLibFilePath'
     */
    private static final String DEFAULT_SAT_LIB_FILE_PATH = PropertyLoader.getProperty("gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager.defaultSatLibFilePath");

    private final CircularFifoHashMap<CcdSaturationLibrary, CcdSaturationLibraryHandler> satLibHandlerMap;
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    /**
     * Constructor for creating a CcdSaturationLibManager from a List of CcdSaturationLibrarys. The internal Map will 
     * contain solution IDs as keys and timeLine indexes as values. 
     * @param ccdSaturationLibList A list of CCD saturation libraries
     * @param bufferSize The cyclic buffer size
     * @throws GaiaInvalidDataException if the timeline contains gaps or overlaps. 
     */
    public CcdSaturationLibManager(List<CcdSaturationLibrary> ccdSaturationLibList, int bufferSize) throws GaiaInvalidDataException
    {
        super(ccdSaturationLibList);
        satLibHandlerMap = new CircularFifoHashMap<CcdSaturationLibrary, CcdSaturationLibraryHandler>(bufferSize);
    }

    /**
     * Constructor for creating a CcdSaturationLibManager from a Map mapping Solution IDs as keys and timeLine indexes as values.
     * @param ccdSaturationLibTimeLine A timeline of solution IDs matching start-end times
     * @param bufferSize The cyclic buffer size
     * @throws GaiaInvalidDataException if the timeline contains gaps or overlaps. 
     */
    public CcdSaturationLibManager(Map<CcdSaturationLibrary, Long> ccdSaturationLibTimeLine, int bufferSize) throws GaiaInvalidDataException
    {
        super(ccdSaturationLibTimeLine);
        satLibHandlerMap = new CircularFifoHashMap<CcdSaturationLibrary, CcdSaturationLibraryHandler>(bufferSize);
    }
    
    /**
     * Obtain the CcdSaturationLibraryHandler for the desired OBMT in AF1 buffer.
     * Handlers are stored in a cyclic buffer and recreated if needed. The SolutionId of the 
     * CcdSaturationLibrary is used to create the CcdSaturationLibraryHandler
     * @param af1Obmt AF1 buffer OBMT. Can be obtained by <code>TransitIdParser.getAf1Obmt(transitId, BasicObservationUtils.getResRefTime(BasicObservation))</code>
     * @return a CcdSaturationLibraryHandler for the requested OBMT.
     * @throws GaiaException if reading missing CcdSaturationLibraryHandler or parsing inconsistent data
     */            
    public CcdSaturationLibraryHandler getHandler(long af1Obmt) throws GaiaException
    {
        CcdSaturationLibrary satLib = super.getLibrary(af1Obmt);
        CcdSaturationLibraryHandler handler;
        r.lock();
        try
        {
            handler = this.satLibHandlerMap.get(satLib);
        }
        finally
        {
            r.unlock();
        }
        if(handler == null)
        {
            try//lock for write
            {
                // A thread that finds the handler missing waits for the write lock, and creates
                // the handler only if no other thread has stored it in the meantime.
                w.lock();
                // The read lock is taken while the write lock is held, a downgrade that
                // ReentrantReadWriteLock allows; the reverse order would deadlock.
                r.lock();
                handler = this.satLibHandlerMap.get(satLib);
                if(handler == null)
                {
                    logger.info("Preparing handler for CcdSaturationLibrary with solutionId " + satLib.getSolutionId() + " and start OBMT = "+ TimeUtil.getObmtRev(satLib.getObmtStartTime())+" rev");
                    handler = new CcdSaturationLibraryHandler(satLib);
                    this.satLibHandlerMap.put(satLib, handler);                    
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
     * Generates an array containing the linearity correction  coefficients for each calibration sample taken in a window.
     * 
     * Null samples are left as NaN.
     * 
     * @param af1Obmt AF1 obmt of the observation
     * @param fov FOV
     * @param ccdGates Gates of the AL samples
     * @param sampleInformation Sample information for the observation
     * @param swsInfo SwsInfo for the observation
     * @return an array containing samples linearity correction coefficients according to window sampling 
     * @throws GaiaException if the library cannot be obtained, or dependencies are not met. 
     */
    public double[] computeWinLinearityCorrection(long af1Obmt, FOV fov, CCD_GATE[] ccdGates,Pair<short[], byte[]> sampleInformation, SwsInfo swsInfo) throws GaiaException
    {        
        //prepare parameters
        int alSamples = swsInfo.getAlSamples(); //number of AL samples in the window                
        int acSamples = swsInfo.getAcSamples(); //number of AC samples in the window        
        int acHwSampleSize = swsInfo.getCcdStrip().isSm() || swsInfo.getCcdStrip().isAf1() ? 2 : 1; // pixels per entry of the table
        short[] sampleAcStarts = sampleInformation.getLeft();
        byte[] sampleAcLengths = sampleInformation.getRight();
        
        //get CcdSaturationLibraryHandler
        CcdSaturationLibraryHandler satHandler = this.getHandler(af1Obmt);
        
        //get linearity correction map 
        float[][] linCorrForGates = satHandler.getLinearityCorrectionByGateAndAC(fov, swsInfo.getCcdRow(), swsInfo.getCcdStrip(), swsInfo.getWindowClass());

        //initialize the window linearity correction
        double[] windowLinCorr = ArrayUtil.fillArray(swsInfo.getTotalSamples(), Double.NaN);

        float[] linCorrByAc = null;
        for(int alIdx=0; alIdx<alSamples; alIdx++) // go over AL samples
        {
            linCorrByAc = linCorrForGates[ccdGates[alIdx].getGateNumber()];  // Note how this is completely independent of AC index            
            // In 1D windows there is one sample per AL index, so alIdx indexes both the sample
            // information and the result directly.
            if(swsInfo.is1D()){
                //for 1D the linearity correction is taken from the middle of the sample
                if(sampleAcLengths[alIdx]!=0){
                    // For a start of 100 and a length of 12, the midpoint is 106, and the table
                    // index is 106 divided by the hardware sample size (53 on SM and AF1).
                    int sampleAcMid = sampleAcStarts[alIdx] +  sampleAcLengths[alIdx] / 2;
                    windowLinCorr[alIdx] = linCorrByAc[ sampleAcMid /acHwSampleSize] ;
                }
                    
            }else{
                for(int acIdx=0; acIdx<acSamples; acIdx++)
                {
                    // The index is AL-major, matching the order of the sample information arrays.
                    int sampleIdx = alIdx*acSamples+acIdx;
                    if(sampleAcLengths[sampleIdx]!=0) {// calculate only for real samples. Leave NaN for null samples
                        // The correction is looked up at the start AC position of the sample, not
                        // its middle as in the 1D case.
                        windowLinCorr[sampleIdx] =  linCorrByAc[ sampleAcStarts[sampleIdx] /acHwSampleSize] ;
                    }
                }
            }
        }          


        return windowLinCorr;
    }
    
    /**
     * Get default saturation libraries embedded in the package.
     * @return the default {@link CcdSaturationLibrary}s
     */
    public static List<CcdSaturationLibrary> getDefaultSaturationLibraries()
    {
        try
        {
            File dataFile = new File(DEFAULT_SAT_LIB_FILE_PATH);
            List<CcdSaturationLibrary> libs;
            // If the file is not outside the jar, it may be in the jar. Try from there.
            if(dataFile.exists())
            {
                libs = IOUtil.readGbin(dataFile, CcdSaturationLibrary.class);
            }
            else
            {
                // When the path is not an existing file, it is looked up as a classpath resource
                // with a slash in front.
                InputStream is = (CcdSaturationLibManager.class).getResourceAsStream("/"+DEFAULT_SAT_LIB_FILE_PATH);
                GbinReader<CcdSaturationLibrary> gbinReader = GbinFactory.getGbinReader(is);
                libs = new ArrayList<>();
                gbinReader.readAllToList(libs);
                // The reader is closed only when the read succeeds, so an exception in the read
                // leaves it open.
                gbinReader.close();
            }
            return libs;
        }
        catch(GaiaException e)
        {
            // A read failure becomes an unchecked exception, so callers do not have to declare
            // GaiaException.
            throw new GaiaRuntimeException("Unable to read default CCD saturation data file",e);
        }
    }

}
