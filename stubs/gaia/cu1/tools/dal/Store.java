/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal;

/** A data store; the project only tells which kind it is. */
public interface Store {
}
