/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite;

public class Params implements java.io.Serializable {
    public static final long TDI_TO_NANOSEC = 982800L;
}
