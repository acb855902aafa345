/*
 * Draws diagnostic PNG plots of one transit's samples across several CCD strips, together with the
 * detected sources and, where available, a model of them. plot stores its arguments in fields and
 * then chooses by window geometry. plotOneD overlays the background-subtracted samples of all
 * strips on a common AL axis, draws each detection as a vertical line and writes a separate
 * residual plot. plotTwoD takes the per-sample median over strips and renders observed and model
 * images on a shared log colour scale. Output files are grouped under the plot directory by window
 * class and number of sources.
 */
package gaia.cu5.caltools.ipd.detipd.test.testing.plot;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.JFreeChartPlotter;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.Range;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.ipd.dm.TransitDetectionSolution;
import gaia.cu5.caltools.model.processor.MultiSrcWindowDerivsModellerIPD;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.DoubleList;
import gaia.cu5.caltools.util.ListConversionUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to plot the transit detections.
 * 
 *
 */
public class TransitDetectionPlotter {

    /**
     * the default logger
     */
    protected Logger logger;

    {
        logger = LoggerFactory.getLogger(TransitDetectionPlotter.class.getCanonicalName());
    }

    /**
     * Root of every output file; subdirectories are added per window class and source count.
     */
    private final String plotDirPath;
    private DeviceIpdInputs[] deviceIpdInputs;
    /**
     * One AL offset in TDI per entry of deviceIpdInputs, used to shift each strip onto the common
     * axis.
     */
    private double[] alLocOffsetsTdi;
    /**
     * Row 0 is read as the per-strip value subtracted from the samples, indexed like
     * deviceIpdInputs.
     */
    private double[][] bkgAndErrPerStrip;
    /**
     * Optional per-strip model samples; when non-null they take the place of the modellers held by
     * the detection solution.
     */
    private double[][] modelValuesPerStrip;
    private SwsInfo swsInfo;
    private long transitId;
    private int numSources;
    private int winClass;
    private TransitDetectionSolution detectionSolution;

    /**
     * Creates a TransitDetectionPlotter with the specified plot Directory path
     * 
     * @param plotDirPath
     */
    public TransitDetectionPlotter(String plotDirPath) {
        // The directory is created up front; the result of mkdirs is ignored, and each plot also
        // creates its own parent directories.
        new File(plotDirPath).mkdirs();
        this.plotDirPath = plotDirPath;
    }

    /**
     * Plot the transits and their detections.
     * 
     * @param deviceIpdInputs
     * @param alLocOffsetsTdi
     * @param transitDetectionSolution
     */
    public void plot(DeviceIpdInputs[] deviceIpdInputs, double[] alLocOffsetsTdi, double[][] bkgAndErrPerStrip,
            TransitDetectionSolution transitDetectionSolution) {
        // Passing null model values makes the plots fall back to the strip modellers held by the
        // solution, if any.
        plot(deviceIpdInputs,alLocOffsetsTdi,bkgAndErrPerStrip,transitDetectionSolution,null);
    }
    
    /**
     * Plot the transits, their detections and any models supplied.
     * 
     * @param deviceIpdInputs
     * @param alLocOffsetsTdi
     * @param transitDetectionSolution
     */
    public void plot(DeviceIpdInputs[] deviceIpdInputs, double[] alLocOffsetsTdi, double[][] bkgAndErrPerStrip,
            TransitDetectionSolution transitDetectionSolution, double[][] modelValuesPerStrip) {

    	// clear any existing data / parameters 
        reset();
        
        // These fields carry this call's inputs to plotOneD and plotTwoD; the window info and
        // transit id come from the first strip, so the array must not be empty.
        this.deviceIpdInputs=deviceIpdInputs;
        this.alLocOffsetsTdi=alLocOffsetsTdi;
        this.bkgAndErrPerStrip=bkgAndErrPerStrip;
        this.swsInfo = deviceIpdInputs[0].getSwsInfo();
        this.transitId = deviceIpdInputs[0].getTransitId();
        this.numSources=transitDetectionSolution.getDetections().size();
        winClass = swsInfo.getWindowClass();
        this.detectionSolution=transitDetectionSolution;
        this.modelValuesPerStrip=modelValuesPerStrip;

        // 1D windows are drawn as line plots over AL, the others as images of per-sample medians.
        if (swsInfo.is1D()) {
        	plotOneD();
        } else { 
        	plotTwoD();
        }
        
        
  
    }
    
    /**
     * Method to plot the aligned details and any identified start or stop points.
     */
    private void plotOneD() {
    	
    	XYDatasetImpl alignedDataDs = new XYDatasetImpl("Aligned data");

        XYDatasetImpl alignedModelDs = new XYDatasetImpl("Aligned model");
    	alignedModelDs.setColor(Color.GREEN);
    	
    	XYDatasetImpl alignedResidDs = new XYDatasetImpl("Aligned residual");
    	alignedResidDs.setColor(Color.MAGENTA);
    	
    	// Window length in samples; half of it, by integer division, centres the AL axis.
    	int alSize = swsInfo.getAlSamples();

    	// iterate over the strips

    	double maxDataValue=-Double.MAX_VALUE;
        for (int stripIdx=0;stripIdx< deviceIpdInputs.length;stripIdx++) {

            DeviceIpdInputs devInputs = deviceIpdInputs[stripIdx];

            double[] electronSamples = devInputs.getElectronSamples();
            boolean[] sampleMask = devInputs.getSampleMask();
            boolean[] transitLevelMask = devInputs.getTransitLevelMask();
            double[] fixedBackground = devInputs.getFixedBackground();

            // A model is drawn when explicit values were passed or the solution has a modeller for
            // this strip; explicit values take precedence.
            boolean hasModel=((detectionSolution.getWinModellerByStrip() != null) 
                    && (detectionSolution.getWinModellerByStrip().get(devInputs.getCcdStrip()) != null))||(modelValuesPerStrip!=null);

            // a place to store the stripModel
            double[] sampleModel = null;
 
            if( modelValuesPerStrip==null) {
                if(hasModel) {
                    MultiSrcWindowDerivsModellerIPD stripModeller = (MultiSrcWindowDerivsModellerIPD) detectionSolution.getWinModellerByStrip().get(devInputs.getCcdStrip());
                    sampleModel=stripModeller.getSampleModel();
                }
            }else {
                sampleModel=modelValuesPerStrip[stripIdx];
            }
            
            for (int i = 0; i < electronSamples.length; i++) {

                // Samples flagged in either mask are left out of data, model and residual alike.
                if ((sampleMask[i] == false) && (transitLevelMask[i] == false)) {
                    double alOffset = alLocOffsetsTdi[stripIdx];
                    // Row 0 of bkgAndErrPerStrip for this strip and the sample's fixed background
                    // are removed from the raw electrons.
                    double data=(electronSamples[i]-bkgAndErrPerStrip[0][stripIdx]-fixedBackground[i]);
                  
                    // Sample index to centred AL position: with alSize 12, offset 1.5 and i 0, x =
                    // 0 - 1.5 + 0.5 - 6 = -7; the 0.5 places the point at the sample centre.
                    alignedDataDs.add((i - alOffset + 0.5) - (alSize / 2),data);

                    if(hasModel) {
                        alignedModelDs.add((i - alOffset + 0.5) - (alSize / 2),
                            sampleModel[i]-bkgAndErrPerStrip[0][stripIdx]-fixedBackground[i]);
                        // The background terms cancel, so the residual equals the model minus the
                        // raw electron count at this sample.
                        alignedResidDs.add((i - alOffset + 0.5) - (alSize / 2),
                                (sampleModel[i]-bkgAndErrPerStrip[0][stripIdx])-(data)-fixedBackground[i]);
                    }
                    
                    // The peak of the plotted data sets the height of the detection markers.
                    if (data>maxDataValue) {
                        maxDataValue=data;
                    }
                }
            }
        }

        // Add a dataset for the detections 
        List<GaiaDataset<?>> datasets = new ArrayList<>();
        
        datasets.add(alignedModelDs);
        datasets.add(alignedDataDs);

        // Each detection becomes a two-point vertical line at its reference AL location, running
        // from zero to the highest plotted data value.
        for(TransitDetection detection:detectionSolution.getDetections()) {

            double referenceALLoc=detection.getReferenceALLoc();

            XYDatasetImpl detectionMarker = new XYDatasetImpl("Det");
            detectionMarker.setVisibleInLegend(false);
            detectionMarker.setLineVisible(true);
            detectionMarker.setShapeVisible(false);
            detectionMarker.setColor(Color.GREEN);
            detectionMarker.add(referenceALLoc, 0d);
            detectionMarker.add(referenceALLoc, maxDataValue);
            
            datasets.add(detectionMarker);
        }
        DecimalFormat df =new DecimalFormat("0.00");
        JFreeChartPlotter plotter = new JFreeChartPlotter();
        
        
        // The goodness of fit is shown only when the models come from the solution rather than
        // from explicit values.
        if(modelValuesPerStrip!=null) {
            plotter.setTitle("TransitId " + transitId + " " + TransitIdParser.getFovEnum(transitId) + " NumSources = " + numSources);
        }else {
            plotter.setTitle("TransitId " + transitId + " " + TransitIdParser.getFovEnum(transitId) + " NumSources = " + numSources + " GoF = "+df.format(detectionSolution.getGof()));
        }
        plotter.setAbscissaAxisLabel("Offset relative to AF5 window centre", "pix");
        plotter.setOrdinateAxisLabel("Source signal", "electron");
        // Half a sample of margin beyond the half-window on each side, e.g. -6.5 to 6.5 for 12
        // samples.
        plotter.setAbscissaRange(new Range(-(alSize / 2d) - 0.5, (alSize / 2d) + 0.5));

        String plotPath = plotDirPath + File.separator + "WC" + winClass + File.separator + "NumSources_" + numSources + File.separator + "TransitId_" + transitId + ".png";
        File plotFile = new File(plotPath);
        plotFile.getParentFile().mkdirs();
        
        String residPlotPath = plotDirPath + File.separator + "RESID" + File.separator + "WC" + winClass + File.separator + "NumSources_" + numSources + File.separator + "TransitId_" + transitId + ".png";
        File residPlotFile = new File(residPlotPath);
        residPlotFile.getParentFile().mkdirs();
        // The same plotter draws both files, and the ordinate label is changed only after the
        // first plot so the main plot keeps its source-signal label. Failures are logged, not
        // thrown.
        try {  
            plotter.plot(plotFile, 700, datasets);
            plotter.setOrdinateAxisLabel("Model - Data", "electron");
            plotter.plot(residPlotFile, 700, alignedResidDs);
        } catch ( GaiaException | IOException e) {
            logger.error("Unable to plot.", e);
        }
    }

    private void plotTwoD() {
    	
    	
        // One list per window sample, filled across strips so that each sample's median can be
        // taken over all strips.
        DoubleList[] dataBySample = new DoubleList[swsInfo.getTotalSamples()];

        for (int i=0;i<dataBySample.length;i++) {
            dataBySample[i]=new DoubleList();
        }
        
    	DoubleList[] modelBySample = new DoubleList[swsInfo.getTotalSamples()];

        for (int i=0;i<modelBySample.length;i++) {
            modelBySample[i]=new DoubleList();
        }

        for (int stripIdx=0;stripIdx< deviceIpdInputs.length;stripIdx++) {
        	
            DeviceIpdInputs devInputs = deviceIpdInputs[stripIdx];
            
            double[] electronSamples = devInputs.getElectronSamples();
            boolean[] sampleMask = devInputs.getSampleMask();
            boolean[] transitLevelMask = devInputs.getTransitLevelMask();
            double[] fixedBackground = devInputs.getFixedBackground();

            boolean hasModel=((detectionSolution.getWinModellerByStrip() != null) 
                    && (detectionSolution.getWinModellerByStrip().get(devInputs.getCcdStrip()) != null))||(modelValuesPerStrip!=null);

            // a place to store the stripModel
            double[] sampleModel = null;
            
            if( modelValuesPerStrip==null) {
                if(hasModel) {
                    MultiSrcWindowDerivsModellerIPD stripModeller = (MultiSrcWindowDerivsModellerIPD) detectionSolution.getWinModellerByStrip().get(devInputs.getCcdStrip());
                    sampleModel=stripModeller.getSampleModel();
                }
            }else {
                sampleModel=modelValuesPerStrip[stripIdx];
            }

            
            for (int i = 0; i < electronSamples.length; i++) {
                if((sampleMask[i] == false) && (transitLevelMask[i] == false)) {

                    // Same background subtraction as in the 1D case; index i addresses the
                    // window's flat sample array.
                    dataBySample[i].add((electronSamples[i]-bkgAndErrPerStrip[0][stripIdx]-fixedBackground[i]));
                    if(hasModel) {
                        modelBySample[i].add(sampleModel[i]-bkgAndErrPerStrip[0][stripIdx]-fixedBackground[i]);
                    }
                }
            } 
        }
        
        
        

        
        // The colour scale starts at 10 electrons because the log scale needs a positive lower
        // bound. If every median is 10 or less, maxZ is not above minZ and no image is drawn.
        double minZ=10d;
        double maxZ=-Double.MAX_VALUE;

        double[] med1d=new double[swsInfo.getTotalSamples()];
        double[] medModel1d=new double[swsInfo.getTotalSamples()];

        for (int i=0;i<dataBySample.length;i++) {

            DoubleList sampleData = dataBySample[i];

            double[] arr = ListConversionUtils.toDoubleArray(sampleData);

            // The 50th percentile gives this sample's median over strips; only data medians enter
            // maxZ, so the model image uses the data's colour range.
            double perc50 = CtSimpleStatistics.percentile(arr, 50, false);

            med1d[i]=perc50;
            
            if (perc50 > maxZ) {
                maxZ = perc50;
            }
            
            sampleData = modelBySample[i];

            arr = ListConversionUtils.toDoubleArray(sampleData);

            medModel1d[i] = CtSimpleStatistics.percentile(arr, 50, false);

        }

        if (!(maxZ > minZ)) {
            logger.warn("Unable to plot transit " + transitId + ": no sample median above " + minZ + " electrons.");
            return;
        }

        TwoDWindowPlotter plotter = new TwoDWindowPlotter(swsInfo,med1d);

        // Both images share the [minZ, maxZ] log scale so observed and model colours are
        // comparable; medians below 10 show at the low end.
        plotter.setPaintScale(new CubeHelixLogPaintGradient(minZ, maxZ));

        plotter.setzRange(new double[] { minZ, maxZ });
        plotter.setTransitDetections(detectionSolution.getDetections());
        plotter.setPlotTitle("TransitId " + transitId + " " + TransitIdParser.getFovEnum(transitId) + " NumSources = " + numSources);

        plotter.setColourBarDescription("Median AF2-9 Source Observed Sample [electron]");

        JFreeChart chart = plotter.getChartPanel().getChart();

        String plotPath = plotDirPath + File.separator + "WC" + winClass + File.separator + "NumSources_" + numSources + File.separator + "TransitId_" + transitId+"_Obs" + ".png";
        File plotFile = new File(plotPath);
        plotFile.getParentFile().mkdirs();
        
        try {

            // Written at 700 by 500 pixels; an IO failure is logged and the model image is still
            // attempted.
            ChartUtils.saveChartAsPNG(plotFile, chart, 700, 500);

        } catch (IOException e) {

            logger.error("Unable to plot.", e);

        }

        // Drawn with the same range and detections as the observed image, differing only in the
        // medians and the colour-bar text.
        TwoDWindowPlotter modelPlotter = new TwoDWindowPlotter(swsInfo,medModel1d);

        modelPlotter.setPaintScale(new CubeHelixLogPaintGradient(minZ, maxZ));

        modelPlotter.setzRange(new double[] { minZ, maxZ });
        modelPlotter.setTransitDetections(detectionSolution.getDetections());
        modelPlotter.setPlotTitle("TransitId " + transitId + " " + TransitIdParser.getFovEnum(transitId) + " NumSources = " + numSources);

        modelPlotter.setColourBarDescription("Median AF2-9 Source Model Sample [electron]");

        JFreeChart modelChart = modelPlotter.getChartPanel().getChart();

        String modelPlotPath = plotDirPath + File.separator + "WC" + winClass + File.separator + "NumSources_" + numSources + File.separator + "TransitId_" + transitId+"_Model" + ".png";
        File modelPlotFile = new File(modelPlotPath);
        modelPlotFile.getParentFile().mkdirs();
        
        try {

            ChartUtils.saveChartAsPNG(modelPlotFile, modelChart, 700, 500);

        } catch (IOException e) {

            logger.error("Unable to plot.", e);

        }
    	
    }

    /**
     * Clears the per-call fields, using MIN_VALUE as the unset marker for the numeric ones.
     */
    private void reset() {
        
        deviceIpdInputs=null;
        alLocOffsetsTdi=null;
        bkgAndErrPerStrip=null;
        swsInfo=null;
        transitId=Long.MIN_VALUE;
        numSources=Integer.MIN_VALUE;
        winClass = Integer.MIN_VALUE;
    }
}
