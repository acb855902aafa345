package gaia.cu5.caltools.biasnonuniformity.handler;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.biasnonuniformity.handling.BiasNuHandling;
import gaia.cu5.caltools.biasnonuniformity.status.BiasNuModelStatus;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.infra.maps.CircularFifoHashMap;
import gaia.cu5.caltools.infra.maps.CircularFifoMap;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 
 * This abstract class handles the failure case when flux values
 * cannot be found and handles the generic buffer of flux values.
 * 
 */
public abstract class BiasNuHandler<T extends DeviceParam> implements BiasNuHandling {
   /**
    * Logger of this class.
    */
   protected final Logger      logger;
 
   /**
    * Buffer to hold the ac settings (Limited size -> FIFO)
    */
   protected final CircularFifoMap<Long, Pair<List<Command>, Map<Short, Double[]>>> bufferOfValues;
   
   /**
    * Object to manage the concurrency.
    */
   private final ReentrantReadWriteLock lock; 
   
   /**
    * Common baseline model to be returned.
    */
   protected final double[] commonBaseline;
   
   /**
    * Variable that contains the zero offset map for this device.
    */
   protected final Map<Short, Double[]> zerOffSetsMap;
   
   /**
    * Sentinel pair marking "no offset"; getBiasNuOffsetForTdiLineAndAcPos compares against these
    * exact values to detect misses.
    */
   protected final Double[] zeroOffsetArray;
   
   /**
    * Device parameter for the given device.
    */
   protected final T deviceParam;
   
   /**
    * Device used to specify which handler should be used.
    */
   protected final Device device;
   
   /** 
    * Left or right object log TDI range
    */
   protected Range<Long> objLogTdiRange;
   
   /** 
    * Left or right object log TDI range duration
    */
   protected long objLogTdiDuration;
   
   /**
    * TDI line processed in the previous invocation of fillTheBuffer
    */
   private long previousTdiLine;
   
   /**
    * Number of hits (how many times the method to retrieve the offset was
    * called)
    */
   protected long numberOfHits;
   
   /**
    * Number of invokations of the process() method
    */
   protected long processingInvokedCounter;
   
   /** 
    * Buffer multiplication factor (times the max window size).
    */
   private final int bufferMultiplier;
   
   /**
    * Buffer size given the buffer multiplication factor
    */
   protected final int bufferSize;
   
   /**
    * Maximum window size for the given device.
    */
   protected final int maxWindowSize;
   
   /**
    * Counters for caching algorithm efficiency.
    */
   private int noValueAlCounter = 0;
   private int noValueAcCounter = 0;
   private int      successfulAcCounter;
   private int tdiSequenceErrors;
   /** Interval of {@link #tdiSequenceErrors} at which an error is logged */
   private static final int TDI_SEQUENCE_ERRORS_FOR_LOGGING = 10000;
   
   /**
    * A requested line more than this many maximum window lengths before the previous one counts as
    * a sequence error.
    */
   private static final int WINDOWS_TDI_IN_PAST_FOR_ERROR = 2;
   
   /**
    * Device Parameter for the given DeviceParameter
    */
   private final T record;
   
   /**
    * Message to be logged in the case an observation is asked for a tdi line and AC position
    * that is not in the buffer
    */
   private static final String NO_VALUE_AL_AC = "%s | %s  | Requested Strip TdiLine %d and AcPosition %d was not found in the buffer! Are you sure all inputs are in place ? Count: %d | Available AcPositions %s | Source Transits on this line %s";
   
   /**
    * Message to be logged in the case an observation is asked for a tdi line that is not in the buffer
    */
   private static final String NO_VALUE_AL = "%s | %s | Requested TdiLine %s was not found! Are you sure all inputs are in place ? Count: %d";
   
   
   
   /**
    * Constructor
    * @param deviceParameter parameter object for the handler being created
    * @param bufferMultiplierValue value to be used to derive the buffer size from the max window size 
    */
   @SuppressWarnings("unchecked")
   public BiasNuHandler(final T deviceParameter, final int bufferMultiplierValue) {
      
      this.record = deviceParameter;
      
      // The record is stored before validation, though the exception leaves the instance unusable
      // anyway.
      if (deviceParameter == null || bufferMultiplierValue <= 0) {
         throw new CalibrationToolsInvalidDataException(
               "DeviceParameter must not be null and the buffer multipler must be > 0! (deviceParam="
                     + deviceParameter + ", bufferMultiplier="
                     + bufferMultiplierValue + ")");
      }  
      
      this.deviceParam = deviceParameter;
      this.logger = LoggerFactory.getLogger(this.getClass());
      
      this.bufferMultiplier = bufferMultiplierValue;
      
      this.zeroOffsetArray = new Double[]{-Double.MAX_VALUE, -Double.MAX_VALUE};
         
      this.zerOffSetsMap = new HashMap<Short, Double[]>();
      
      // Every AC position 0..2000 shares the same sentinel array instance, so mutating it would
      // change all entries.
      for(short i = 0; i <= 2000; i++){
         this.zerOffSetsMap.put(i, zeroOffsetArray);
      }
      
      CCD_ROW ccdRow = CCD_ROW.getCcdRow(this.deviceParam.getCcdRow());
      CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(this.deviceParam.getCcdStrip());
      this.device = Device.of(ccdRow, ccdStrip);

      // boolean isRvsLR is true in case of CCD_STRIP is RVS and binning of AL is > 1
      boolean isRvsLR = ccdStrip.isRvs() && (this.deviceParam.getBinningAl() > 1);
      this.maxWindowSize = VpuUtils.getMaxWindowSize(this.device, isRvsLR);
      // The FIFO holds bufferMultiplier window lengths of lines; older lines are evicted as new
      // ones are added.
      this.bufferSize = this.maxWindowSize * this.bufferMultiplier;
      this.bufferOfValues = new CircularFifoHashMap<>(this.bufferSize);
      this.noValueAlCounter = 0;
      
      // Calculate Common Baseline.
      CommonBaselineParam02 commonBaselineParam = ((DeviceParam03)this.deviceParam).getCommonBaseline()[0];
      double[] coeffs = commonBaselineParam.getCoeffs();
      double[][] covar = null;
      if (commonBaselineParam.getFitParams() != null){
         covar = commonBaselineParam.getFitParams().getCovar();
      }
      // AC binning below 1 is raised to 1 before building the baseline.
      this.commonBaseline = BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(coeffs, Math.max(1.0, this.deviceParam.getBinningAc()), covar);
      
      
      // Initiate lock for buffer thread safety.
      this.lock = new ReentrantReadWriteLock();
      
      if (logger.isDebugEnabled()) {
         logger.debug("Base Initialisation | " + ccdRow + " | " + ccdStrip + " Handler with a bufferMultiplierValue of "+bufferMultiplierValue+", a maxWindowSize of "+this.maxWindowSize + " [tdi] and a bufferSize of "+this.bufferSize);
      }
   }
   
   /**
    * @param stripTdiLine
    * @return all the TDI lines to be processed from the buffer 
    */
   protected TreeSet<Long> getTdiLinesToBeProcessed(long stripTdiLine) throws GaiaException{
      
      // Build the fill scheme: from the requested tdi line up to half the buffer size ahead,
      // keeping only the lines not yet in the buffer.
      long bufferStart = stripTdiLine;
      // Only half the buffer is filled ahead, so with bufferSize 1000 and line 5000 the lines
      // 5000..5500 not yet buffered are chosen, leaving room for recent past lines.
      long bufferEnd = bufferStart + (this.bufferSize / 2);

      TreeSet<Long> tdiLinesToBeProcessed = new TreeSet<Long>();
      
      for(long tdiLine = bufferStart;tdiLine <= bufferEnd;tdiLine++){
         if(!bufferOfValues.containsKey(tdiLine)){
            tdiLinesToBeProcessed.add(tdiLine);
         }
      }
      return tdiLinesToBeProcessed;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Double[] getBiasNuOffsetForTdiLineAndAcPos(Device device,final long stripTime,final short acPosLine) {
      Map<Short, Double[]> offSetsMap = this.getBiasNuOffSetMapForTdiLine(device,stripTime);
      
      Double[] offset = offSetsMap.get(acPosLine);
      
      // A miss is either an absent AC position or the sentinel pair from the fallback map; both
      // are counted and logged, and the sentinel or null is returned as is.
      if(offset == null || Arrays.equals(offset,new Double[]{-Double.MAX_VALUE,-Double.MAX_VALUE})) {
         noValueAcCounter+=1;
         
         List<Command> commandsForTdiLine = this.getCommandsForTdiLine(device,stripTime);
         Set<Long> transits = new HashSet<>();
         for (Command c : commandsForTdiLine) {
            if (c.getType() == Command.CommandType.SOURCE) {
               transits.add(c.getTransiId());
            }
         }
         this.logger.debug("An Exception occured while getting the bias NU offset for TdiLine and Ac position: " + String.format(NO_VALUE_AL_AC, this.device.getCcdRow(), this.device.getCcdStrip().getLeftName(), stripTime, acPosLine, noValueAcCounter, offSetsMap.keySet(), transits));
      } else{
         successfulAcCounter++;
         // Logs the first success and then every 100000th.
         if(successfulAcCounter == 1 || successfulAcCounter % 100000 == 0) {
            String str = noValueAcCounter > 0?" but with ":" with ";
            this.logger.debug("Successfully looked up " + successfulAcCounter + " AC positions in " + this.device.getCcdRow() + " " + this.device.getCcdStrip().getLeftName() + str + noValueAcCounter + " failures so far.");
         }
      }
      return offset;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Short, Double[]> getBiasNuOffSetMapForTdiLine(Device inputDevice,final long tdiLine) {
      
      Pair<List<Command>, Map<Short, Double[]>> offSetsMap = getValue(tdiLine);
      
      return offSetsMap.getRight();
      
   }

   /**
    * Method that retrieves the Pair of list of commands and offsets map from the map.
    * Note: This method is synchronized i.e. two method calls cannot be invoked at the same time. 
    * 
    * This is to be used for the multi-threaded use of the handler.  
    * 
    * @param tdiLine
    * @return the commands and offsets map for the given tdi line
    */
   protected synchronized Pair<List<Command>, Map<Short, Double[]>> getValue(long tdiLine) {
      // The read lock is dropped before fillTheBuffer because that method takes the write lock,
      // and a read lock cannot be upgraded.
      lock.readLock().lock();
      boolean containsKey = this.bufferOfValues.containsKey(tdiLine);
      if (!containsKey) {
         lock.readLock().unlock();
         fillTheBuffer(tdiLine);
         lock.readLock().lock();
      }
      Pair<List<Command>, Map<Short, Double[]>> value = this.bufferOfValues.get(tdiLine);
      lock.readLock().unlock();
      
      numberOfHits++;
      
      if (this.logger.isTraceEnabled()) {
         this.logger.trace(device + " |  TDI Line " + tdiLine + ", Commands, Ac Positions and Offsets " + value);
      }
      
      // A line still absent after filling gets empty commands and the sentinel map, unless it lies
      // outside the object log range, which throws.
      if(value == null){
         
         noValueAlCounter+=1;
         
         // objLogTdiRange must be set before any lookup misses, or this throws a
         // NullPointerException.
         if(!objLogTdiRange.contains(tdiLine)){
            throw new CalibrationToolsInvalidDataException(device.getCcdRow()+ " | " + device.getCcdStrip().getLeftName() +" | Requested TDI line is outside the ObjectLog Range ("+objLogTdiRange+") provided! TdiLine: " + tdiLine +" ObjectLogRange: "+objLogTdiRange);
         }
         
         List<Command> commands = new ArrayList<Command>(0);
         // The fallback map is wrapped read-only so callers cannot alter the shared sentinel map.
         value = Pair.of(commands,Collections.unmodifiableMap(zerOffSetsMap)); 
         
         if(noValueAlCounter == 1 || noValueAlCounter % 1000 == 0){
            // Log only the first and every 1000th occurrence
            
            this.logger.error(String.format(NO_VALUE_AL,this.device.getCcdRow(), this.device.getCcdStrip().getLeftName(), tdiLine, noValueAlCounter));
         
         }
      }
      return value;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public double[] getBiasNuCommonBaseline(Device inputDevice, final long stripTime) {
      return this.commonBaseline;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<Command> getCommandsForTdiLine(Device inputDevice, long stripTime) {
      Pair<List<Command>, Map<Short, Double[]>> offSetsMap = getValue(stripTime);
      
      List<Command> commands = offSetsMap.getLeft();
      
      if(this.logger.isTraceEnabled()) {
         this.logger.trace(device + " | TDI Line " + stripTime + ", Commands " + commands);
      }
      
      return commands;
   }
   
   
   /**
    * Abstract method that specifies how the buffer is filled upon observations 
    * timely ready
    */
   protected abstract void processTdiLines(TreeSet<Long> tdiLinesToBeProcessed, long tdiLine) throws GaiaException;
   
   /**
    * @param tdiLine
    */
   protected void fillTheBuffer(final long tdiLine) {
      // The past-line test compares against the line of the previous call, which is then updated
      // to this line even when no fill happens.
      lock.readLock().lock();
      boolean containsKey = this.bufferOfValues.containsKey(tdiLine);
      boolean tdiLineInPast = tdiLine < previousTdiLine - WINDOWS_TDI_IN_PAST_FOR_ERROR * maxWindowSize;
      lock.readLock().unlock();
      
      lock.writeLock().lock();
      previousTdiLine = tdiLine;
      lock.writeLock().unlock();
      
      
      if (!containsKey) {
         lock.writeLock().lock();
         if (tdiLineInPast) {
            tdiSequenceErrors += 1;            
            // Logs the first sequence error as a warning, then every 10000th as an error.
            if (tdiSequenceErrors == 1) {
               this.logger.warn("TDI line: " + tdiLine +
                           " was processed more than "+WINDOWS_TDI_IN_PAST_FOR_ERROR
                           +" window lengths in the past out of transitId sequence.");
               this.logger.warn("This happens when a new batch of observations is processed, or observations are being proceeded out of transitId sequence, or in a multithreaded environment.");
            }else if (tdiSequenceErrors % TDI_SEQUENCE_ERRORS_FOR_LOGGING == 0) {
               this.logger.error(tdiSequenceErrors + " TDI lines have been presented more than "+WINDOWS_TDI_IN_PAST_FOR_ERROR+" window lengths out of transitId sequence in the past for processing.");
               this.logger.error("BiasManager PEMNU mitigation runs optimally in a single threaded environment with observations processed ordered by transitId.");
            }
         }
         
         
         final TreeSet<Long> tdiLinesToBeProcessed;
         try {
            // The read lock is taken while the write lock is held by the same thread, which a
            // ReentrantReadWriteLock allows.
            lock.readLock().lock();
            tdiLinesToBeProcessed = getTdiLinesToBeProcessed(tdiLine);
            lock.readLock().unlock();

            if (!tdiLinesToBeProcessed.isEmpty()) {
               this.processTdiLines(tdiLinesToBeProcessed, tdiLine);
            }
         }catch (GaiaException e) {
            // A checked failure during processing becomes an unchecked exception; the finally
            // block still releases the write lock.
            throw new CalibrationToolsInvalidDataException("This is either a software bug or a configuration issue! Could not process observations for tdi lines "+tdiLine,e);

         }finally{
            lock.writeLock().unlock();
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BiasStatus getBiasNuStatus(Device inputDevice, long time) {
       return BiasStatus.FITTED;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BiasNuModelStatus getBiasNuModelStatus(Device inputDevice, long time) {
      // Times outside the object log range only have the common baseline; objLogTdiRange must be
      // set before this call.
      if (this.objLogTdiRange.contains(time)) {
         return BiasNuModelStatus.FULL;
      }
      else {
         return BiasNuModelStatus.COMMONBASELINE;
      }
   }
   
   /**
    * @return the record
    */
   public T getRecord() {
      return record;
   }
   
   public abstract Collection<ObjectLogAFXP> getObjectLogsAfXp();

   public abstract Collection<ObjectLogRVS> getObjectLogsRvs();
   
   public abstract Collection<AcShifts> getAcShifts();
}
