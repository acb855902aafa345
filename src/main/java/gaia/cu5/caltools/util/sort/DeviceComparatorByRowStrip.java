/*
 * Orders devices by ascending CCD row number and, within the same row, by ascending CCD strip
 * number; being Serializable, it can be kept inside serialized sorted collections that hold it.
 */
package gaia.cu5.caltools.util.sort;

import gaia.cu5.caltools.infra.dataset.Device;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares devices based on their row then their strip.
 */
public class DeviceComparatorByRowStrip implements Comparator<Device>, Serializable {

    private static final long serialVersionUID = 37365563565617585L;

    @Override
    public int compare(Device o1, Device o2) {
        
        if(o2.getCcdRow().getCcdRowNumber() > o1.getCcdRow().getCcdRowNumber()){
            return -1;
        } 
        else if(o2.getCcdRow().getCcdRowNumber() < o1.getCcdRow().getCcdRowNumber()){
            return 1;
        }
        else if(o2.getCcdRow().getCcdRowNumber() == o1.getCcdRow().getCcdRowNumber()){
            // Reached only on equal rows; for example, row 2 strip 3 against row 2 strip 5 returns
            // -1.
            if(o2.getCcdStrip().getCcdStripNumber() > o1.getCcdStrip().getCcdStripNumber()){
                return -1;
            }else if (o2.getCcdStrip().getCcdStripNumber() < o1.getCcdStrip().getCcdStripNumber()){
                return 1;
            }
        }
            
        // Equal row and strip give 0, so a sorted set using this comparator keeps only one such
        // device.
        return 0;
    }
}
