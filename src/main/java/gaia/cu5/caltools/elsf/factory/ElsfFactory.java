/*
 * Static factory methods that build a new ElsfManager from empirical LSF libraries, given either
 * as a list or as a map with Long keys.
 */
package gaia.cu5.caltools.elsf.factory;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;

import java.util.List;
import java.util.Map;

public final class ElsfFactory extends GaiaFactory {

    /**
     * Each call constructs a fresh manager, and any GaiaException thrown by the ElsfManager
     * constructor goes straight to the caller.
     */
    public static final <T extends EmpiricalLsfLibrary> ElsfManager getNewElsfManager(final List<T> elsfLibs) throws GaiaException
    {
	return new ElsfManager(elsfLibs);
    }
    
    public static final <T extends EmpiricalLsfLibrary> ElsfManager getNewElsfManager(final Map<Long, T> elsfLibsByTime) throws GaiaException
    {
	return new ElsfManager(elsfLibsByTime);
    }
}
