/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

public interface BasisComponent2D extends BasisComponent {
    BasisComponent1D[] getAcBasisComponents();
    BasisComponent1D[] getAlBasisComponents();
    double[] getCompoundShapeletsWeights();
}
