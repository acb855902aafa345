package gaia.cu5.caltools.cti.util.test;

import gaia.cu5.caltools.cti.util.Constants;

import org.junit.Test;

/**
 * Simple test to exercise constructor.
 */
public class ConstantsTest {

	/**
	 * Test of constructor
	 */
	@Test
	public void test(){
        // Only checks that the constructor can be called without throwing.
        new Constants();
	}
}
