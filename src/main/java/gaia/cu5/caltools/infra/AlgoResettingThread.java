package gaia.cu5.caltools.infra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread running in parallel to a reference {@link Algorithm}, calling {@link Algorithm#reset()} on it periodically until the thread is stopped.
 * 
 */
public class AlgoResettingThread extends Thread {

    protected Logger logger = LoggerFactory.getLogger(AlgoResettingThread.class);

    /**
     * Written from another thread by stopReset() and read in the run loop; without volatile the
     * loop may not see the change, though the interrupt in stopReset still ends the sleep.
     */
    private boolean stop = false;
    private Algorithm algorithm = null;

    /**
     * Constructor.
     * 
     * @param algorithm algorithm which to reset
     */
    public AlgoResettingThread(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Sets a stop flag for this thread.
     */
    public void stopReset() {
        this.stop = true;
        // The interrupt wakes the sleep at once, so the thread ends without waiting out the
        // remaining pause or doing one more reset.
        this.interrupt();
    }

    @Override
    public void run() {
        // With no algorithm the thread ends at once and never loops.
        if (algorithm == null) {
            return;
        }

        try {
            while (!this.stop) {

                // wait for some time
                Thread.sleep(300l);

                // reset the algorithm
                algorithm.reset();
            }
        } catch (InterruptedException e) {
            // restore interrupted state
            Thread.currentThread().interrupt();
        }

    }

}
