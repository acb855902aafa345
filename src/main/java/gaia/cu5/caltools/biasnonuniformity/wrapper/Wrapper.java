package gaia.cu5.caltools.biasnonuniformity.wrapper;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.algo.CommonBaselineModel;
import gaia.cu5.caltools.biasnonuniformity.algo.FlushModel;
import gaia.cu5.caltools.biasnonuniformity.algo.GlitchModel;
import gaia.cu5.caltools.biasnonuniformity.algo.ItpaLutGenerator;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model03.ItpaLutGenerator03Impl;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract Class which represents a Wrapper for a collection of Flush, Glitch and CommonBaseline models (algorithms) 
 * (see gaia.cu5.caltools.biasnonuniformity.algo for examples).
 * This wrapper handles the invocation of all these algorithms and collates/grouping the output results in batches
 * (see gaia.cu1.mdb.cu1.basictypes.biasnonuniformity for further details). It is responsible for taking the  input batch (CalibratorBatch) 
 * and performing logic on a batch by batch basis.
 * 
 * Note: that this only performs minor logic, in generating the outer list structure: the majority of logic is handled in the sub classes 
 * and the inner algorithms.
 */
public abstract class Wrapper<
                DPARAM extends DeviceParam,
                FPARAM extends FlushParam,
                GPARAM extends GlitchParam,
                CPARAM extends CommonBaselineParam,
                ITPAPARAM extends IntraTdiPhaseAnomalyParam,
                FMODEL extends FlushModel<FPARAM, GPARAM, CPARAM>,
                GMODEL extends GlitchModel<FPARAM, GPARAM, CPARAM>,
                CBMODEL extends CommonBaselineModel<CPARAM>,
                ITPALUTGENERATOR extends ItpaLutGenerator<CPARAM, FPARAM, GPARAM, ITPAPARAM>
                               >
    extends BaseWrapper<DPARAM, FPARAM, GPARAM, CPARAM, ITPAPARAM, FMODEL, GMODEL, CBMODEL, ITPALUTGENERATOR> {

        private static final String COULD_NOT_ACCESS_IMPLEMENTATION_CLASS_OF = "Could not access implementation class of ";

        protected final int glitchModelsCountForTDI1;
        protected final int glitchModelsCountForTDI2;
        protected final int glitchModelsCountForTDI3;
        
        protected final int flushModelsCount;
        protected final int commonbaselineModelsCount;

        
        /**
         * 
         * Constructor for the Wrapper class
         */
        public Wrapper(final Class<DPARAM> deviceParamClassImpl,
            final Class<FMODEL> flushModelImplClass,
            final Class<GMODEL> glitchModelImplClass,
            final Class<CBMODEL> commonBaselineModelImplClass,
            final Class<ITPALUTGENERATOR> itpaLutGeneratorClass,
            final int[] numOfGlitchModels,
            final int numOfFlushModels,
            final int numOfCommonBaselineModels
                       ) {
            
            this.status = Status.UNDEFINED;
            this.deviceParamClass = deviceParamClassImpl;
            this.flushModelImplClass = flushModelImplClass;
            this.glitchModelImplClass = glitchModelImplClass;
            this.commonBaselineModelImplClass = commonBaselineModelImplClass;
            this.itpaLutGeneratorImplClass = itpaLutGeneratorClass;
            // The array must hold at least three entries, one per TDI gate index 0..2; a shorter
            // array throws ArrayIndexOutOfBoundsException before any model is built.
            this.glitchModelsCountForTDI1 = numOfGlitchModels[0];
            this.glitchModelsCountForTDI2 = numOfGlitchModels[1];
            this.glitchModelsCountForTDI3 = numOfGlitchModels[2];
            this.flushModelsCount = numOfFlushModels;
            this.commonbaselineModelsCount = numOfCommonBaselineModels;

            // The model lists are sized from the third count, so it is the upper bound on glitch
            // models; invoke later uses only the first count, which must not exceed this one or
            // the glitch list lookup fails.
            final int glitches = glitchModelsCountForTDI3;
            populateListsWithModels(this.commonbaselineModelsCount, glitches, flushModelsCount);

            logger.info("Initialised new wrapper with implementation " + this.getClass().getSimpleName() + ",with a max of  " 
                            + glitches + " glitches, " + flushModelsCount
                            + " flush models and " + commonbaselineModelsCount + " common baselines");
        }

        @Override
        public void invoke() {
            // Only a READY wrapper runs; any other status just logs warnings and leaves the status
            // and outputs untouched.
            if (status == Status.READY) {

                // Marked FAILED first so that an exception escaping the batch loop leaves the
                // wrapper FAILED rather than READY or UNDEFINED.
                this.status = Status.FAILED;
                // Iterate over the input batches
                logger.info("Batches to process: " + this.calibBatches.size() + ".Starting....");
                // One output device param is created per input batch, in the same order, so
                // deviceParams.get(batchCount) lines up with the batch being processed.
                populateDeviceParamList(this.calibBatches.size());
                int numOfSkippedBatches = 0;
                int batchCount = 0;
                for (CalibratorBatch batch : calibBatches) {

                    if (logger.isTraceEnabled()) {
                        logger.trace("Iteration....." + batchCount);
                        logger.trace("Pre-run setup in progress...");
                    }
                    final long tStart = batch.getTStart();
                    final long tEnd = batch.getTEnd();
                    final byte ccdRow = batch.getCcdRow();
                    final byte ccdStrip = batch.getCcdStrip();
                    final byte binningAl = batch.getBinningAl();
                    final byte binningAc = batch.getBinningAc();

                    final String batchDetails = String.format(" with details tStart/tEnd: %d:%d "
                                    + " ,row/strip/binningAl/binningAc: %d:%d:%d:%d",
                                                  tStart, tEnd, ccdRow, ccdStrip, binningAl, binningAc);

                    // Every batch uses the first glitch count, whatever its TDI gate;
                    // invokeGlitchModels reads that many models from the list.
                    final int maxGlitches = this.glitchModelsCountForTDI1;

                    if (logger.isTraceEnabled()) {
                        logger.trace("Pre-run setup in progress...Done");
                        logger.trace("Ready to start processing Batch " + batchCount + batchDetails);
                    }

                    DPARAM deviceParam = deviceParams.get(batchCount);

                    // A false return means the batch had no handlers and was filled with model
                    // defaults; it is counted as skipped but still gets an output entry.
                    if (!populateOutputDeviceParams(batchDetails, maxGlitches, batch, deviceParam)) {
                        numOfSkippedBatches++;
                    } else {
                        logger.trace("End of iteration..Starting to process next batch...");
                    }
                    batchCount++;
                }

                logger.info("Done, no more batches to process...Setting status to succeeded!");
                if (numOfSkippedBatches > 0) {
                    logger.warn("Number of skipped batches due to absent handlers: " + numOfSkippedBatches);
                }
                // Skipped batches do not prevent success; the status becomes SUCCEEDED once every
                // batch has produced a device param.
                this.status = Status.SUCCEEDED;
                cleanUp();
                if (logger.isTraceEnabled()) {
                    logger.trace("Invoke method completed succesfully!");
                }
            } else {
                logger.warn("Invoke method called before algorithm was ready!");
                logger.warn("Please ensure application code has called ALL mandatory wrapper setters and");
                logger.warn("(for further details see the javadoc for the Wrapper implementation).");
            }
        }

        /**
         * 
         * Loop over the common baseline models and invoke and return a list of
         * booleans ( which tells the queries if the algorithm succesfully
         * invoked). Stops at the first model that fails.
         */
        protected boolean[] invokeCommonBaselineModels() {

            // Modelling success status of CommonBaselineModel in a boolean array

            final int size = this.commonBaselineModels.size();
            // Every flag starts true; the first failing model and all later ones are set false and
            // the loop stops, so later models are not invoked and get defaults. With three models
            // where the second fails, the result is {true, false, false}.
            boolean[] succeeded = new boolean[size];
            Arrays.fill(succeeded, true);

            int index = 0;
            for (int i = 0; i < size; i++) {
                CBMODEL cbModel = this.commonBaselineModels.get(i);
                if (logger.isTraceEnabled()) {
                    logger.trace("Invoking CommonBaseline model " + index);
                }
                try {
                    // A GaiaException is only logged; the model status checked below decides
                    // whether it counts as failed.
                    cbModel.invoke();
                } catch (GaiaException e) {
                    logger.error("GaiaException ", e);
                }
                if (cbModel.getStatus() != Status.SUCCEEDED) {
                    logger.warn("CommnandBaselineModel failed! Invoke returned status: " + cbModel.getStatus());

                    Arrays.fill(succeeded, i, size, false);
                    break;

                }
                index++;
            }
            return succeeded;
        }

        /**
         * Loop over the Glitch models - invoke each in turn, and return a list of 
         * booleans - indicating which of these algorithms succesfully invoked
         */
        protected boolean[] invokeGlitchModels(int maxGlitches) {

            // The array length is maxGlitches, not the list size, so extractGlitchParams later
            // reads exactly this many models; maxGlitches larger than the list throws
            // IndexOutOfBoundsException.
            final boolean[] succeeded = new boolean[maxGlitches];
            Arrays.fill(succeeded, true);
            for (int i = 0; i < maxGlitches; i++) {
                GMODEL gModel = this.glitchModels.get(i);
                if (logger.isTraceEnabled()) {
                    logger.trace("Invoking Glitch model " + i);
                }
                gModel.invoke();
                if (gModel.getStatus() != Status.SUCCEEDED) {
                    boolean warn = true;
                    // Failures on strips up to and including AF1 are expected and not logged as
                    // warnings, but they are still recorded as failed.
                    if ((this.calibBatches != null) && !this.calibBatches.isEmpty()
                                    && gModel.getCcdStripNumber() <= CCD_STRIP.AF1.getCcdStripNumber()) {
                        warn = false;
                    }
                    if (warn) {
                        logger.warn("GlitchModel " + i + " failed! Status returned: " + gModel.getStatus());
                    }
                    succeeded[i] = false;
                }
            }
            return succeeded;
        }

        /**
         * Loop over the flush  models - invoke each in turn (where told to), and return a list of 
         * pairs - indicating whether each was invoked and whether it succeeded
         */
        protected List<Pair<Boolean, Boolean>> invokeFlushModels(boolean[] invoke) {
            // Modelling success of a FlushModel in a Pair<Boolean,Boolean>

            final int size = this.flushModels.size();

            // One pair per flush model, in list order: left tells whether it was invoked, right
            // whether it succeeded. The invoke array must have at least as many entries as there
            // are flush models.
            List<Pair<Boolean, Boolean>> invokeControl = new ArrayList<Pair<Boolean, Boolean>>();

            int index = 0;
            for (int i = 0; i < size; i++) {
                FMODEL fModel = this.flushModels.get(i);
                Pair<Boolean, Boolean> pair;

                // A skipped model gives (false, false), which extractFlushParams drops from its
                // output rather than replacing with defaults.
                if (invoke[i]) { // Not being told NOT to invoke...

                    if (logger.isTraceEnabled()) {
                        logger.trace("Invoking Flush model " + index);
                    }
                    fModel.invoke();
                    switch (fModel.getStatus()) {
                        case SUCCEEDED:
                            pair = new ImmutablePair<>(true, true);
                            break;
                        default:
                            boolean warn = true;
                            // As for glitch models, failures on strips up to AF1 are silent but
                            // still give (true, false).
                            if ((this.calibBatches != null) && !this.calibBatches.isEmpty()
                                            && fModel.getCcdStripNumber() <= CCD_STRIP.AF1.getCcdStripNumber()) {
                                warn = false;
                            }
                            if (warn) {
                                logger.warn("FlushModel " + index + " failed! Invoke returned status: " + fModel.getStatus());
                            }
                            pair = new ImmutablePair<>(true, false);
                    }
                } else { // told NOT to invoke...
                    if (logger.isTraceEnabled()) {
                        logger.trace("Flush model " + index + " not invoked as told...");
                    }
                    pair = new ImmutablePair<>(false, false);
                }

                invokeControl.add(pair);
                index++;
            }
            return invokeControl;
        }

        @Override
        protected void populateListsWithModels(
                        final int numofCommonBaselineModels, final int numOfGlitchModels,
                        final int numOfFlushModels) {

            // Order matters only in that the ITPA generator is created last; each list is filled
            // independently, and a factory failure is logged and leaves that list short.
            populateCommonBaselineListWithModels(numofCommonBaselineModels);
            populateGlitchListWithModels(numOfGlitchModels);
            populateFlushListWithModels(numOfFlushModels);
            populateItpaLutGeneratorWithAlgorithm();
        }

        protected void populateDeviceParamList(final int num) {
            try {
                // Capacity is taken from the batch count while the loop uses num; invoke passes
                // the same value for both.
                this.deviceParams.ensureCapacity(this.calibBatches.size());
                for (int i = 0; i < num; i++) {
                    // If the factory fails part way, the list holds fewer params than batches and
                    // the later get(batchCount) throws.
                    deviceParams.add(GaiaFactory.getInstance(false, deviceParamClass));
                }
                deviceParams.trimToSize();
            } catch (GaiaException e) {
                logger.error(COULD_NOT_ACCESS_IMPLEMENTATION_CLASS_OF + deviceParamClass, e);
            }
        }

        /**
         * 
         * Populate a list with  the appropriate algorithm implementations
         *
         * @param numOfModels number of glitch models to create
         */
        protected void populateGlitchListWithModels(final int numOfModels) {
            try {
                // Glitch models always come from the model 02 factory method; glitchModelImplClass
                // appears only in the error message.
                this.glitchModels.ensureCapacity(numOfModels);
                for (int i = 0; i < numOfModels; i++) {
                    this.glitchModels.add((GMODEL) BiasNonUniformityFactory.getNewGlitchModel02());
                }
                glitchModels.trimToSize();
            } catch (GaiaException e) {
                logger.error("Could not access implementation of glitch model with class:" + glitchModelImplClass, e);
            }
        }

        /**
         * populate a list with the appropriate algorithm implementations
         * 
         * @param numOfModels number of flush models to create
         */
        protected void populateFlushListWithModels(final int numOfModels) {
            try {
                this.flushModels.ensureCapacity(numOfModels);
                for (int i = 0; i < numOfModels; i++) {
                    // Flush models always come from the model 02 factory method;
                    // flushModelImplClass appears only in the error message.
                    this.flushModels.add((FMODEL) BiasNonUniformityFactory.getNewFlushModel02());
                }
                flushModels.trimToSize();
            } catch (GaiaException e) {
                logger.error("Could not access implementation of flush model with class: " + flushModelImplClass, e);
            }
        }

        protected void populateCommonBaselineListWithModels(
                        final int numOfModels) {

            try {
                // Unlike the glitch and flush lists, this list is cleared first, so repeated calls
                // replace the models instead of appending.
                this.commonBaselineModels.clear();
                for (int i = 0; i < numOfModels; i++) {
                    this.commonBaselineModels.add((CBMODEL) BiasNonUniformityFactory.getNewCommonBaselineModel02());
                }
            } catch (GaiaException e) {
                logger.error("Could not access implementation of common baseline model with class: "
                                + commonBaselineModelImplClass, e);
            }
        }

        /**
         * Sets the single ItpaLutGenerator used by the Wrapper to be the appropriate implementation 
         */
        protected void populateItpaLutGeneratorWithAlgorithm() {
            // The generator is always the model 03 implementation, whatever class was passed to
            // the constructor.
            this.itpaLutGenerator = (ITPALUTGENERATOR) new ItpaLutGenerator03Impl();
        }

        /**
         * 
         * Get the parameters from each commonbaseline model in this invocation 
         * (resetting a model to its default attributes where its flag is false) and generate a new deep copy 
         * object.
         *
         * @param defaultParam per-model success flags
         * @return deep copies of the common baseline parameters
         */
        protected List<CPARAM> extractCommonBaselineParams(boolean[] defaultParam) {
            // Exposes the Commonbaseline params from each CommonbaseLine MOdel
            final List<CPARAM> list = new ArrayList<>();

            int i = 0;
            for (CBMODEL cModel : commonBaselineModels) {
                logger.trace("Extracting parameter from commonbaseline model " + i + " was "
                                + " succesfull ? " + defaultParam[i]);
                // A false flag resets the model to defaults before copying, so a failed model
                // contributes default parameters, never partial results. The flag array must be at
                // least as long as the model list.
                if (!defaultParam[i]) {
                    cModel.setDefaultAttributes();
                }
                // A deep copy is taken because the same model objects are reused for the next
                // batch and would otherwise overwrite earlier outputs.
                CPARAM common = cModel.getDeepCopyOfCommonBaselineParam();
                list.add(common);
                i++;
            }
            return list;
        }

        /**
         * 
         * Get the parameters from each glitch model in this invocation 
         * (resetting a model to its default attributes where its flag is false) and generate a new deep copy 
         * object, once per AL binning step.
         *
         * @param successFlags per-model success flags
         * @param alBinning AL binning of the batch
         * @return deep copies of the glitch parameters
         */
        protected List<GPARAM> extractGlitchParams(final boolean[] successFlags, final byte alBinning) {
            // Exposes the glitch param from each GlitchModel

            final List<GPARAM> list = new ArrayList<>();
     
            // The output repeats the glitch parameters once per AL binning step, ordered by step
            // then by model: with binning 2 and 3 models the list holds 6 entries. Binning zero or
            // negative gives an empty list.
            for (byte tdi = 0; tdi < alBinning; tdi++) {
                for (int i = 0; i < successFlags.length; i++) {
                    GMODEL gModel = this.glitchModels.get(i);
                    logger.trace("Extracting parameter from glitch model " + i + " was "
                                    + "succesfull ? " + successFlags[i]);
                    if (!successFlags[i]) {
                        // Defaults are applied before each copy, so every repetition of a failed
                        // model is a default copy.
                        gModel.setDefaultAttributes();
                    }
                    GPARAM glitch = gModel.getDeepCopyOfGlitchParam();
                    list.add(glitch);
                }
            }
            return list;
        }

        /**
         * Loop over the flush models - and generate the subsequent output list
         * @param defaultParam per-model pair of (was invoked, succeeded)
         */
        protected List<FPARAM> extractFlushParams(List<? extends Pair<Boolean, Boolean>> defaultParam) {
            // Exposes the flush param from each FlushModel
            final List<FPARAM> list = new ArrayList<>();

            for (int i = 0; i < this.flushModels.size(); i++) {
                FMODEL fModel = this.flushModels.get(i);
                Pair<Boolean, Boolean> pair = defaultParam.get(i);
                logger.trace("Extracting parameters from flush model " + i + " is it valid  ? " + pair.getLeft());
                // Only invoked models appear in the output, so its size equals the number of pairs
                // whose left value is true, not the number of models.
                if (pair.getLeft()) {

                    logger.trace("Extracting parameter from flush model " + i + " was "
                                    + "succesfull  ? " + pair.getRight());
                    if (!pair.getRight()) {
                        fModel.setDefaultAttributes();
                    }
                    list.add(fModel.getDeepCopyOfFlushParam());
                }
            }
            return list;
        }


        /**
         * 
         * Using our models we can now generate some output Intra Tdi records
         */
        protected ITPAPARAM generateIptaLutParams(
                        final CalibratorBatch batch,
                        final List<CPARAM> commonBaselineParams,
                        final List<FPARAM> flushParams,
                        final List<GPARAM> glitchParams) {

            // Fill out the state variables used by the algorithm
            this.itpaLutGenerator.setCalibratorBatch(batch);
            // All inputs are set before invoke because the generator holds them as state shared
            // across batches.
            this.itpaLutGenerator.setBiasPrescanManager(this.biasManager);
            this.itpaLutGenerator.setReversionBiasNuLib(reversionBiasNuLib);

            this.itpaLutGenerator.setCommonBaselineParams(commonBaselineParams);
            this.itpaLutGenerator.setFlushParams(flushParams);
            this.itpaLutGenerator.setGlitchParams(glitchParams);

            // Perform the generation
            try {
                // A GaiaException is only logged; the copy returned below still reflects whatever
                // state the generator reached.
                this.itpaLutGenerator.invoke();
            } catch (GaiaException e) {
                logger.error("GaiaException ", e);
            }

            // Return a copy of the generated ITPA LUT parameters
            return itpaLutGenerator.getDeepCopyOfItpaLutParameter();
        }

        /**
         * 
         * Helper method used by the invoke method. Fill out the output DeviceParam output object for a given input batch.
         *
         * @param batchDetails description of the batch
         * @param maxGlitches number of glitch models to use
         * @param batch the input batch
         * @param deviceParam the output object to fill
         * @return false if the batch had no handlers and was filled with default parameters
         */
        private boolean populateOutputDeviceParams(
                        final String batchDetails,
                        final int maxGlitches,
                        final CalibratorBatch batch,
                        final DPARAM deviceParam) {

            // Range.between sorts its two ends, so a batch with tStart after tEnd still gives a
            // valid range.
            final Range<Long> range = Range.between(batch.getTStart(), batch.getTEnd());

            final CCD_ROW ccdRow = CCD_ROW.getCcdRow(batch.getCcdRow());
            final CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());

            final Device device = Device.of(ccdRow, ccdStrip);

            // Without handlers for the batch time range and device, the models are not invoked:
            // the device param is filled from the model default parameters and the batch counts as skipped
            if (this.biasManager.getHandlersForTimeRangeAndDevice(range, device).isEmpty()) {

                // All flags false means models are reset to defaults: the parameters copied do not
                // carry over from the last invocation.
                final boolean[] commonsBaselineDefaultParams = new boolean[this.commonbaselineModelsCount];
                Arrays.fill(commonsBaselineDefaultParams, false);
                final List<CPARAM> commonBaselineParameters = extractCommonBaselineParams(commonsBaselineDefaultParams);

                final boolean[] glitchesDefaultParams = new boolean[maxGlitches];
                Arrays.fill(glitchesDefaultParams, false);
                final List<GPARAM> glitchParameters = extractGlitchParams(glitchesDefaultParams, batch.getBinningAl());

                // Every flush model is treated as invoked but failed, so each is reset to defaults
                // and included in the output.
                final List<ImmutablePair<Boolean, Boolean>> flushDefaultParams = Collections.nCopies(this.flushModels.size(), new ImmutablePair<>(true, false));
                List<FPARAM> flushParameters = extractFlushParams(flushDefaultParams);

                ITPAPARAM itpaParam = generateIptaLutParams(batch, commonBaselineParameters,
                                                    flushParameters,
                                                    glitchParameters);

                // A zero value is passed here for skipped batches, in contrast to the invoked
                // path.
                setUpDeviceParam(deviceParam, batch, 0.0f, commonBaselineParameters, glitchParameters,  flushParameters, itpaParam);

                return false;
            }

            invokeModelsAndSetUpDeviceParam(batch, maxGlitches, deviceParam);
            return true;
        }

}
