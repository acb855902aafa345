/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent2D;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class BasisComponent2DImpl extends GaiaRootImpl implements BasisComponent2D {
    private static final long serialVersionUID = 1L;
    private BasisComponent1D[] alBasisComponents;
    private BasisComponent1D[] acBasisComponents;
    private double[] compoundShapeletsWeights;
    public BasisComponent1D[] getAlBasisComponents() {
        return alBasisComponents;
    }
    public void setAlBasisComponents(BasisComponent1D[] alBasisComponents) {
        this.alBasisComponents = alBasisComponents;
    }
    public BasisComponent1D[] getAcBasisComponents() {
        return acBasisComponents;
    }
    public void setAcBasisComponents(BasisComponent1D[] acBasisComponents) {
        this.acBasisComponents = acBasisComponents;
    }
    public double[] getCompoundShapeletsWeights() {
        return compoundShapeletsWeights;
    }
    public void setCompoundShapeletsWeights(double[] compoundShapeletsWeights) {
        this.compoundShapeletsWeights = compoundShapeletsWeights;
    }
}
