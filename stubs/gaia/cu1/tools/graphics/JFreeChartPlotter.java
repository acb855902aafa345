/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.Range;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import java.util.List;

public class JFreeChartPlotter implements java.io.Serializable {
    private Range abscissaRange;
    private String title;
    public void plot(java.io.File p0, int p1, List<GaiaDataset<?>> p2) throws GaiaException, java.io.IOException {
        throw new UnsupportedOperationException("not yet");
    }
    public void plot(java.io.File p0, int p1, XYDatasetImpl p2) throws GaiaException, java.io.IOException {
        throw new UnsupportedOperationException("not yet");
    }
    public void setAbscissaAxisLabel(String p0, String p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setAbscissaRange(Range p0) {
        this.abscissaRange = p0;
    }
    public void setOrdinateAxisLabel(String p0, String p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setTitle(String p0) {
        this.title = p0;
    }
}
