/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal;

public interface Store {
}
