/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.lsf;

public interface ModelCore {
    ModelCore.Model getModel();
    public enum Model {
        LL088;
    }
}
