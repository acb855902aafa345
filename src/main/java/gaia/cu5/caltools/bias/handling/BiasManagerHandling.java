package gaia.cu5.caltools.bias.handling;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;

/**
 * Interface for bias model handling
 *
 */
public interface BiasManagerHandling extends BiasHandling {

    /**
     * @return a {@link BiasMitigationType}
     */
    public BiasMitigationType getBiasMitigationType();

    /**
     * Return {@link BiasPrescanManager} object
     * @return the {@link BiasPrescanManager} object
     */
    public BiasPrescanManager getEncapsulatedBiasPrescanManager();

    /**
     * Return {@link BiasNuManager} object
     * @return the {@link BiasNuManager} object
     */
    public BiasNuManager<DeviceParam03> getEncapsulatedBiasNuManager();
}
