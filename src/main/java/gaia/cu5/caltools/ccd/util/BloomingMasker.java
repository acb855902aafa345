/*
 * Masks the neighbours of bright window samples as blooming-affected. The constructor loads one
 * BloomingLibrary, from the file named by a property or else from the same path as a classpath
 * resource, and reshapes it into nested maps: solution key, then hardware AC coordinate, then
 * packed relative (AL, AC) offset, then ADU threshold. processSample looks up the map for a key
 * and a sample's AC start. For every offset whose threshold the sample value reaches, it sets the
 * neighbouring sample in the caller's mask to DISCARD. Offsets are packed into a short by the
 * private encode and decode helpers.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.BloomingLibrary;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.fitter.OneDCRFitter;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to mask pixels (samples) considered to be affected by blooming.
 * 
 */
public class BloomingMasker {
  
  /** Logger */
  protected static final Logger LOGGER = LoggerFactory.getLogger(BloomingMasker.class.getCanonicalName());
  
  /** Map of thresholds in ADU blooming indexed by basic calibration unit, hardware AC coordinates and relative AL and AC coordinates */
  private final Map<CcdLibSolutionKey, Map<Short, Map<Short, Integer>>> bloomingThresAduByRelCoordAndAcAndKey;
 
  
  /** Default constructor */
  public BloomingMasker() {  
    
    // Inner maps are TreeMaps, so processSample walks offsets in ascending packed-code order.
    this.bloomingThresAduByRelCoordAndAcAndKey = new HashMap<CcdLibSolutionKey, Map<Short, Map<Short, Integer>>>();    
    
    try {    
      
      // An existing file at this path is read directly. Otherwise the path is resolved from the
      // classpath root, hence the leading "/". Either way only the first BloomingLibrary record is
      // used.
      String dataFilePath = PropertyLoader.getProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath");
      File dataFile = new File(dataFilePath); 
      BloomingLibrary lib;
      if (dataFile.exists())
        lib = IOUtil.<BloomingLibrary>readGbin(dataFile, BloomingLibrary.class).get(0);
      else {
        InputStream is = OneDCRFitter.class.getResourceAsStream("/" + dataFilePath);
        GbinReader<BloomingLibrary> gbinReader = GbinFactory.getGbinReader(is);
        List<BloomingLibrary> recs = new ArrayList<>();
        gbinReader.readAllToList(recs);
        gbinReader.close();
        lib = recs.get(0);
      }

      // Records for the same key merge into one map. A repeated (AC, offset) pair keeps the
      // threshold put last.
      Map<CcdLibSolutionKey, List<BloomingLibrary.BloomingData>> dataByKey = lib.getDataByKey();
      for (Map.Entry<CcdLibSolutionKey, List<BloomingLibrary.BloomingData>> entry : dataByKey.entrySet()) {
        
        CcdLibSolutionKey key = entry.getKey();
        List<BloomingLibrary.BloomingData> data = entry.getValue();        
        
        CCD_ROW ccdRow = key.getCcdRow();
        CCD_STRIP ccdStrip = key.getCcdStrip();
        
        Map<Short, Map<Short, Integer>> bloomingThresAduByRelCoordAndAc = bloomingThresAduByRelCoordAndAcAndKey.get(key);
        if (bloomingThresAduByRelCoordAndAc == null) {
          bloomingThresAduByRelCoordAndAc = new TreeMap<Short, Map<Short, Integer>>();
          bloomingThresAduByRelCoordAndAcAndKey.put(key, bloomingThresAduByRelCoordAndAc);
        }
        
        for (BloomingLibrary.BloomingData rec : data) {
          short ac = rec.getAc();
          short relAl = (short)rec.getRelAl();
          short relAc = (short)rec.getRelAc();
          int thresAdu = rec.getThresAdu();
          
          // reject relative locations outside the acceptable limits,
          // to avoid masking pixels outside the strip limits
          int hwAcBin = ccdStrip.isAf29() ? 1 : 2;
          // Worked limits: for AF2-9 (AC binning 1) the AC range is -12/1+1 = -11 to 11, and
          // otherwise (binning 2) it is -12/2+1 = -5 to 5. AL spans -39 to 39 for SM and -17 to 17
          // for other strips.
          short minValidRelAc = (short)(-12 / hwAcBin + 1);  
          short maxValidRelAc =  (short)(-minValidRelAc);
          short minValidRelAl = (short)(ccdStrip.isSm() ? -39 : -17);
          short maxValidRelAl = (short)(-minValidRelAl);
          // One out-of-range record throws, and the catch below turns that into a
          // GaiaRuntimeException. The constructor then fails for the whole library instead of
          // skipping the record.
          if (!(relAc >= minValidRelAc && relAc <= maxValidRelAc && relAl >= minValidRelAl && relAl <= maxValidRelAl))
            throw new GaiaException("Invalid relative location in data file (" + relAl +", " + relAc + 
                ") for " + ccdRow + " "+ ccdStrip.getLeftName());
          
          short codedCoord = encodeRelativePosition(relAl, relAc);          
          Map<Short, Integer> bloomingThresAduByRelCoord = bloomingThresAduByRelCoordAndAc.get(ac);          
          if (bloomingThresAduByRelCoord == null) {
            bloomingThresAduByRelCoord = new TreeMap<Short, Integer>();
            bloomingThresAduByRelCoordAndAc.put(ac, bloomingThresAduByRelCoord);
          }
          bloomingThresAduByRelCoord.put(codedCoord, thresAdu);          
        }      
      } 
    } catch (GaiaException e) {
      throw new GaiaRuntimeException("Unable to read blooming calibration data file, no masking will be done.");
    }     
  }
    
  /**
   * Masks samples adjacent to high signal samples
   * @param key Basic calibration key
   * @param sampleIdx Sample index in the observation window
   * @param sampleAcStart Start AC coordinate
   * @param obsWin The observation window
   * @param bloomingMask Blooming sample mask 
   */
  public void processSample(CcdLibSolutionKey key, int sampleIdx, short sampleAcStart, 
      ObservationWindow obsWin, WindowSampleMask[] bloomingMask) {
    
    // An unknown key or AC start leaves the mask untouched.
    Map<Short, Map<Short, Integer>> bloomingThresAduByRelCoordAndAc = bloomingThresAduByRelCoordAndAcAndKey.get(key);           
    if (bloomingThresAduByRelCoordAndAc == null)
      return; // no masking to do for this CCD/AC
    
    // The AC lookup is exact, so a sample whose AC start is not a library AC gets no masking.
    Map<Short, Integer> bloomingThresAduByRelCoord = bloomingThresAduByRelCoordAndAc.get(sampleAcStart);
    if (bloomingThresAduByRelCoord == null)
      return; // no masking to do for this CCD/AC
    
    // Thresholds are compared against the raw strip sample value of this parent sample.
    int parentSampleAdu = obsWin.getStripSamples()[sampleIdx];
    byte numSwSamplesAL = obsWin.getNumSwSamplesAL();
    byte numSwSamplesAC = obsWin.getNumSwSamplesAC();
    
    // Samples are stored AL-major, so index = alIdx * numSwSamplesAC + acIdx. For example, with 3
    // AC samples, index 7 gives AL 2 and AC 1.
    int sampleAlIdx = sampleIdx / numSwSamplesAC;
    int sampleAcIdx = sampleIdx % numSwSamplesAC;
    
    for (Map.Entry<Short, Integer> neighbourEntry : bloomingThresAduByRelCoord.entrySet()) {
      
      Short neighbourRelCoord = neighbourEntry.getKey();
      Integer thresAdu = neighbourEntry.getValue();
      // A threshold equal to the sample value still triggers masking.
      if (parentSampleAdu < thresAdu) 
        continue;
      
      // we are above the blooming threshold for this key, mask the contaminated pixels
      short relAl = getRelAl(neighbourRelCoord);
      int neighbourAlIdx = sampleAlIdx + relAl;
      if (neighbourAlIdx < 0 || neighbourAlIdx >= numSwSamplesAL)
        continue;
      
      short relAc = getRelAc(neighbourRelCoord);
      int neighbourAcIdx = sampleAcIdx + relAc;
      // Without this AC bound, an offset past the window edge would land in the next or previous
      // AL row of the flat array.
      if (neighbourAcIdx < 0 || neighbourAcIdx >= numSwSamplesAC)
        continue;
      
      // Entries are only ever set to DISCARD here. Any entry not hit by any parent keeps whatever
      // value the caller put in it.
      bloomingMask[neighbourAlIdx * numSwSamplesAC + neighbourAcIdx] = WindowSampleMask.DISCARD;                  
    }
  }
  
  /**
   * Each offset plus 128 fits in one byte because the checked range is at most -39 to 39. Example:
   * relAl -2, relAc 1 gives 129 << 8 | 126 = 33150, which the short cast stores as -32386.
   */
  private short encodeRelativePosition(short relAl, short relAc) {
      
      int coded = (relAc + 128) << 8;    
      coded |= (relAl + 128);
      
      return (short)coded;
  }
  
  private short getRelAl(short codedPosition) {
    
    // Masking with 0xff drops the sign extension of the high byte. For -32386 the low byte is 126,
    // which gives relAl -2.
    return (short)((codedPosition & 0xff) - 128);
  }

  private short getRelAc(short codedPosition) {
    
    // The arithmetic shift of -32386 gives -127, and -127 & 0xff is 129, so relAc comes back as 1.
    return (short)(((codedPosition >> 8) & 0xff) - 128);
  }   
}
