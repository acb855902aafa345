package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Represent line commands diff with one tdi within gate-mode
 *
 */
public class LineCommandBiases extends DumbGaiaRoot {

    private static final long serialVersionUID = 1L;

    /**
     * AF1 TDI index this set of line commands is referenced to.
     */
    protected long af1TdiIndex;

    /**
     * Expected to line up element by element with commandBiases.
     */
    protected Command[] lineCommands;

    /**
     * Bias difference per line command, same order and length as lineCommands.
     */
    protected double[] commandBiases;

    /**
     * @return the af1TdiIndex
     */
    public long getAf1TdiIndex() {
        return this.af1TdiIndex;
    }

    /**
     * @param af1TdiIndex the af1TdiIndex to set
     */
    public void setAf1TdiIndex(long af1TdiIndex) {
        this.af1TdiIndex = af1TdiIndex;
    }

    /**
     * @return the lineCommands
     */
    public Command[] getLineCommands() {
        // Returns the stored array itself, so changes by the caller show up in this object.
        return this.lineCommands;
    }

    /**
     * @param lineCommands the lineCommands to set
     */
    public void setLineCommands(Command[] lineCommands) {
        this.lineCommands = lineCommands;
    }

    /**
     * @return the commandBiases
     */
    public double[] getCommandBiases() {
        return this.commandBiases;
    }

    /**
     * @param commandBiases the commandBiases to set
     */
    public void setCommandBiases(double[] commandBiases) {
        this.commandBiases = commandBiases;
    }

}
