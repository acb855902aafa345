/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.satellite.sws.impl.SwsInfoImpl;

/** A window strategy with the binning of another one and other AL/AC sample counts (e.g. an enlarged window). */
public class CustomSwsInfo extends SwsInfoImpl {
    private static final long serialVersionUID = 1L;

    public CustomSwsInfo(SwsInfo sws, short alSamples, short acSamples) {
        super(sws, alSamples, acSamples);
    }
}
