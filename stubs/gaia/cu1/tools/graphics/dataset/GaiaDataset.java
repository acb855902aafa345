/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.dataset;

/** A dataset a plotter can draw; T is the type of its values. */
public interface GaiaDataset<T> {
}
