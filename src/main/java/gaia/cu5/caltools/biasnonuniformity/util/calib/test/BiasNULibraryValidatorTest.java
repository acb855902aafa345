package gaia.cu5.caltools.biasnonuniformity.util.calib.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibrationLibraryUtils;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNULibraryValidator;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class BiasNULibraryValidatorTest extends CalibrationToolsTestCase {

    /**
     * Test that a nominal library passes validation without alarms.
     */
    @Test
    public void nominalLibTest() throws GaiaException {

	BiasNULibraryValidator validator = new BiasNULibraryValidator(getNominalLibrary(), 
		BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.GOOD);
	Assert.assertTrue(validator.getAlarms().size() == 0 );
	
    }

    @Test(expected=GaiaException.class)
    public void nullLibTest() throws GaiaException {
	// A null library is a construction error, not a BAD status: the constructor must throw.
	new BiasNULibraryValidator(null,  BiasNUCalibrationLibraryUtils.generateDefaultParameters());
    }


    @Test(expected=GaiaException.class)
    public void nullParametersTest() throws GaiaException {
	// The library is null here too, so this throws even if a null parameter map alone would not.
	new BiasNULibraryValidator(null,  null);
    }
    
    
    @Test(expected=GaiaException.class)
    public void missingParameterTest() throws GaiaException {
	// An empty map lacks the required parameters, which the constructor must reject rather than
	// fall back on defaults.
	new BiasNULibraryValidator(getNominalLibrary(),  new HashMap<String, String>());
    }

    /**
     * Check that the start time of this library is consistent with the current 
     * calibration time line.
     */
    @Test
    public void preTimeLineStartTest() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	// An OBMT start of zero lies before the start of the calibration time line, so the library
	// must be qualified as BAD rather than rejected with an exception.
	lib.setObmtStartTime(0L);
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, 
		BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	
	// Status should have been set to 'BAD' if the time line is inconsistent:
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);	
    }
    
    
    /**
     * Check the common baseline parameters are present, if requested.
     */
    @Test
    public void commonBaselineTest() throws GaiaException {
	
	Map<String, String>  parameters = BiasNUCalibrationLibraryUtils.generateDefaultParameters();
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	
	// Remove the coeffs on one CBP parameter.
	lib.getDeviceParameters()[1].getCommonBaseline()[0].setCoeffs(null);
	
	// Set the fit status to failed on another baseline:
	lib.getDeviceParameters()[2].getCommonBaseline()[0].getFitParams().setStatus(Status.FAILED);
	
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, parameters);
	
	// 2 CBP problems must have been found 
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);	
	
	// Remove all baseline coeffs from the first device: 
	lib.getDeviceParameters()[0].setCommonBaseline(null);
	validator = new BiasNULibraryValidator(lib, parameters);	
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);	
	
	
	// Replace the baseline parameters on the first device with a dodgy array
	lib = getNominalLibrary();
	// A sized array of null entries must be reported as BAD, not throw a NullPointerException.
	lib.getDeviceParameters()[0].setCommonBaseline( new CommonBaselineParam02[2] ); // automatically filled w/ null values...
	validator = new BiasNULibraryValidator(lib, parameters);	
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);	
	
    }
    
    /**
     * Check the device glitches. The data permitting, this should only check
     * if a glitch exist. It will not check whether a particular glitch is 
     * supposed to be there to begin with.
     * TODO: Check if this test is relevant at some point
     */
    @Test
    public void glitchTest() throws GaiaException {
	
	Map<String, String>  parameters = BiasNUCalibrationLibraryUtils.generateDefaultParameters();
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	

	// A missing glitch parameter: 
	lib.getDeviceParameters()[3].getGlitches()[0] = null;
	
	// A failed glitch fit:
	lib.getDeviceParameters()[2].getGlitches()[0].getFitParams().setStatus(Status.FAILED);
	
	// A glitch array filled with null values
	lib.getDeviceParameters()[4].setGlitches(new GlitchParam02[2]);
	
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, parameters);
	
	// The status should be 'BAD' at this point.
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
	// Remove the glitch parameters of the first device: 
	lib.getDeviceParameters()[0].setGlitches(null);
	validator = new BiasNULibraryValidator(lib, parameters);
		
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);

    }

    /**
     * Check the flush parameters.
     */
    @Test
    public void flushTest() throws GaiaException {
	
	Map<String, String>  parameters = BiasNUCalibrationLibraryUtils.generateDefaultParameters();
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	
	// Remove multiple flushes parameters
	for(int i = 6; i < lib.getDeviceParameters().length; ++i){
	    DeviceParam03 params = lib.getDeviceParameters()[i];
	    
	    // Has no flush:
	    if(params.getCcdStrip() == CCD_STRIP.BP.getCcdStripNumber())
		params.setFlushes(null);
	    
	    // A wrong array size for a single CCD 
	    if(params.getCcdStrip() == CCD_STRIP.RP.getCcdStripNumber())
		params.setFlushes(new FlushParam02[2]);	    
	}
	

	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, parameters);
	
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
	// Remove flush parameters on the first device: 
	lib.getDeviceParameters()[0].setFlushes(null);
	validator = new BiasNULibraryValidator(lib, parameters);
	  
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
    }

   
    /**
     * Check the integrity of the ITPA parameters.
     * Create a library missing the OffsetLut, its error and both.
     */
    @Test
    public void itpaTest() throws GaiaException {

	Map<String, String> parameters = BiasNUCalibrationLibraryUtils.generateDefaultParameters();
	BiasNUCalibrationLibrary lib = getNominalLibrary();

	// non-finite values in the OffsetLut and its error vector:
	lib.getDeviceParameters()[0].getIntraTdiPhaseAnomaly().getOffsetLut()[0] = Float.NaN;
	// The NaN in the offset LUT is set before this one, so device 0 carries non-finite values in
	// both vectors.
	lib.getDeviceParameters()[0].getIntraTdiPhaseAnomaly().getOffsetErrorLut()[0] = Float.NaN;

	// missing OffsetLut
	lib.getDeviceParameters()[1].getIntraTdiPhaseAnomaly().setOffsetLut(null);

	// missing OffsetLut error vector
	lib.getDeviceParameters()[2].getIntraTdiPhaseAnomaly().setOffsetErrorLut(null);

	// missing whole ITPA
	lib.getDeviceParameters()[3].setIntraTdiPhaseAnomaly(null);

	// Create a validator instance
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, parameters);

	// The status should be 'BAD' at this point.
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);

	// LUT filled with zero : not an error, but pushes the library status to 'BAD'
	lib = getNominalLibrary();
	Arrays.fill(lib.getDeviceParameters()[0].getIntraTdiPhaseAnomaly().getOffsetLut(), 0f);
	// This validator was built before lib was reloaded and filled, so it still reports the status
	// of the earlier broken library; the zero-filled LUT is never validated here.
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
    }
    
    /**
     * Test that the lower and upper limits are respected, by setting the upper
     * limits and then the lower limits to zero.
     */
    @Test
    public void limitsTest() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = getNominalLibrary();

	// a) Zero upper limits
	Map<String, String> parameters = generateZeroLimitParameters("upperLimit");
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, parameters);
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	// 1284 and 297 are the alarm counts this nominal test library yields with every upper or lower
	// limit set to zero; changing the test data file, the seed or the LUT sizes in
	// getNominalLibrary changes them.
	Assert.assertTrue(validator.getAlarms().size() == 1284);

	// b) Zero lower limits
	parameters = generateZeroLimitParameters("lowerLimit");
	validator = new BiasNULibraryValidator(lib, parameters);
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	Assert.assertTrue(validator.getAlarms().size() == 297);

	
    }
    
    /**
     * Check that non-finite values in observables are not tolerated.
     */
    @Test
    public void nonFiniteObsValueTest() throws GaiaException {

	BiasNUCalibrationLibrary lib = getNominalLibrary();
	// A single NaN coefficient in one baseline is enough to make the whole library BAD.
	lib.getDeviceParameters()[0].getCommonBaseline()[0].getCoeffs()[1] = Double.NaN;
	
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, 
		BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
    }
    
 

    /**
     * Check that no null DeviceParam03 are tolerated.
     */
    @Test
    public void nullDeviceParamsTest() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	// A null entry in the device array must lower the status to BAD, not throw.
	lib.getDeviceParameters()[0] = null;
	
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, 
		BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
	// null array of device params: 
	lib.setDeviceParameters(null);
	validator = new BiasNULibraryValidator(lib, BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
    }
    
    /**
     * Test that the overall library can be built when data are available. 
     */
    @Test
    public void libraryGenTest() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = getNominalLibrary();
	
	// Copies the device array into a list because getLibrary takes a list; the test passes if no
	// exception is thrown.
	List <DeviceParam03> deviceParams = new ArrayList<>();
	for (DeviceParam03 param : lib.getDeviceParameters()){
	    deviceParams.add(param);
	}
	
	BiasNUCalibrationLibraryUtils.getLibrary(lib.getObmtStartTime(), deviceParams, false,
		BiasNUCalibrationLibraryUtils.generateDefaultParameters());
	
    }

    /**
     * Test that a device parameter which is not marked as measured makes the
     * library status 'BAD'.
     */
    @Test
    public void nonMeasuredDeviceParamTest() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = getNominalLibrary(); 
	
	// Any status other than measured on a single device must make the library BAD.
	lib.getDeviceParameters()[0].setStatus(DeviceParamStatus.UNDEFINED);
	
	BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, BiasNUCalibrationLibraryUtils.generateDefaultParameters());
   
	Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
	
    }
    

    // ------------------------------ UTILITIES ----------------------
    
    /**
     * Generate a nominal library.
     */
    private BiasNUCalibrationLibrary getNominalLibrary() throws GaiaException {
	
	BiasNUCalibrationLibrary lib = IOUtil.readGbin(new File("data/test/CCD/BIASNU/biasnucalibrationlibrary.gbin"), 
		BiasNUCalibrationLibrary.class).get(0);
	
	// fill LUTs with some data.
	Random rng = new Random(42234L);
	
	// Every device gets a fresh ITPA with random offsets, so the library read from file always has
	// one to validate; the fixed seed keeps the values, and hence the alarm counts, the same on
	// every run.
	for (DeviceParam03 deviceParam : lib.getDeviceParameters()) {
	    
	    IntraTdiPhaseAnomalyParam03 itpa = new IntraTdiPhaseAnomalyParam03Impl();
	    float[] lut = new float[1000];

	    for (int i = 0; i < lut.length; ++i) {
		lut[i] = rng.nextFloat();
	    }
	    itpa.setOffsetLut(lut);
	    // The error LUT holds 100 zeros, a tenth of the length of the offset LUT.
	    itpa.setOffsetErrorLut(new float[100]);
	    
	    deviceParam.setIntraTdiPhaseAnomaly(itpa);
	    
	    // reset glitches to their defaults on the strips before AF1: 
	    if(deviceParam.getCcdStrip() < CCD_STRIP.AF1.getCcdStripNumber()){
		    
		 // Assumes the glitch array and each glitch in it are non-null in the file data, otherwise
		 // this throws a NullPointerException.
		 for(int i = 0; i < deviceParam.getGlitches().length; ++i){
		     GlitchParam02 newGPar = BiasNonUniformityDefaultUtils
		     .getDefaultGlitchParam02(deviceParam.getGlitches()[i].getGlitchNumber());
		     
		     deviceParam.getGlitches()[i] = newGPar;
		 }
		    
	    }
	    
	    // ITPA absent for AF1: 
	    if(deviceParam.getCcdStrip() == CCD_STRIP.AF1.getCcdStripNumber()){
	    	deviceParam.getIntraTdiPhaseAnomaly().setOffsetLut(null);
	    	deviceParam.getIntraTdiPhaseAnomaly().setOffsetErrorLut(null);
	    }
	    
	}
	
	return lib;
	
    }
    
    /**
     * Default parameters map with every limit whose key contains the given
     * search string set to zero.
     */
    private Map<String, String> generateZeroLimitParameters(String searchStr) {
        Map<String, String> map = BiasNUCalibrationLibraryUtils.generateDefaultParameters();
	for (Map.Entry<String, String> entry : map.entrySet()) {
	    // The match is on a substring of the key, so every key containing the search string,
	    // wherever it occurs, is zeroed.
	    if (entry.getKey().contains(searchStr)) {
		// Entry.setValue writes through to the map itself, so the returned map holds the zeroed
		// limits.
		entry.setValue(String.valueOf(0.0));
	    }
	}
	return map;
    }
}
