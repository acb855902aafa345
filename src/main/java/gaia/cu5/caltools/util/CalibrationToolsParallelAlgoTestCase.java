/*
 * Runs one AlgoResettingThread per given Algorithm in the background while a test acts on those
 * algorithms. startResetThread creates and starts the threads and stopResetThread stops them; both
 * work on the shared threads array, which is null when nothing is running.
 */
package gaia.cu5.caltools.util;

import gaia.cu5.caltools.infra.AlgoResettingThread;
import gaia.cu5.caltools.infra.Algorithm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support for testing with an algorithm in the background resetting
 * it self during the test actions.
 * 
 */
public class CalibrationToolsParallelAlgoTestCase extends CalibrationToolsTestCase {

    private AlgoResettingThread[] threads;

    private final Logger logger = LoggerFactory.getLogger(CalibrationToolsParallelAlgoTestCase.class);

    protected boolean startResetThread(final Algorithm... algo) {
        // Null or empty input returns false and leaves any existing threads untouched.
        if (algo == null || algo.length < 1) {
            return false;
        }
        threads = new AlgoResettingThread[algo.length];
        for (int i = 0; i < algo.length; i++) {
            threads[i] = new AlgoResettingThread(algo[i]);
            threads[i].start();
            logger.info(algo[i].getAlgorithmName() + " is resetting it self!");
        }
        return true;
    }

    protected boolean stopResetThread() {
        // Returns false when nothing was started or the threads are already stopped; clearing the
        // references makes a repeated call return false.
        if (threads != null) {
            for (int i = 0; i < threads.length; i++) {
                if (threads[i] != null) {
                    threads[i].stopReset();
                    threads[i] = null;
                }
            }
            threads = null;
            logger.info("Reset of any provided algorithms has stopped!");
            return true;
        }
        return false;
    }


}
