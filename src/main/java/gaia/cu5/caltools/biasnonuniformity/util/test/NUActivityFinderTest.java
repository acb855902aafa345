package gaia.cu5.caltools.biasnonuniformity.util.test;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu5.caltools.biasnonuniformity.util.NUActivityFinder;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for NUActivityFinder
 */
public class NUActivityFinderTest extends CalibrationToolsTestCase {

	    /**
	     * Logger for this class.
	     */
	    protected final Logger logger = LoggerFactory.getLogger(getClass());

	    @Before
	    public void setUp() throws GaiaException {
	        setUpTheDefaultCdb();
	    }
	    
	    
	    @Test
	    public void testFinder() throws GaiaException {
	    	// The activity definitions come from a file in the default CDB directory, so the
	    	// expected times and indices below are tied to that file's contents.
	    	List<VoDefinition> voDefs=IOUtil.readGbin(new File("data/cdb(default)/VoDefinition_Pre500rev_2074.gbin"),VoDefinition.class);
	    	NUActivityFinder nuFinder=new NUActivityFinder(voDefs);
	    	// Try a certain time which will yield -1
	    	Assert.assertEquals(-1,nuFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(300)));
	    	// Try a certain time which should yield activity 0
	    	Assert.assertEquals(0,nuFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(311.5d)));
	    	// Try a certain time which should yield activity 1
	    	Assert.assertEquals(1,nuFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(423)));
	    	// Try a certain time which will yield -1
	    	Assert.assertEquals(-1,nuFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(440)));
	    	
	    	// Try retrieving activity 0
	    	LongRange activityOBMTRange = nuFinder.getActivityOBMTRange(0);
	    	// And check its range
	    	Assert.assertEquals(6717790890159930L, activityOBMTRange.getMinimumLong());
	    	// The bounds are OBMT in nanoseconds and are compared for exact equality.
	    	Assert.assertEquals(6739327890163051L, activityOBMTRange.getMaximumLong());
	    	// Try retrieving activity for a certain row
	    	LongRange rowRange=nuFinder.getActivityOBMTRange(0,CCD_ROW.ROW1);
	    	// And test the range
	    	Assert.assertEquals(6717790890159930L, rowRange.getMinimumLong());
	    	// The ROW1 range starts with the overall activity but ends earlier, so the per-row
	    	// ranges lie inside the activity range.
	    	Assert.assertEquals(6719632890160195L, rowRange.getMaximumLong());
	    	// Try retrieving all activity ranges
	    	Map<Integer, LongRange> activityOBMTRanges = nuFinder.getActivityOBMTRanges();
	    	// And check their number and the range of activity 0
	    	Assert.assertEquals(2, activityOBMTRanges.size());
	    	// The map is keyed by activity index, and its entry for 0 must equal the
	    	// single-activity lookup.
	    	Assert.assertEquals(activityOBMTRange, activityOBMTRanges.get(0));	
	    }
}
