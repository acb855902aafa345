/*
 * An immutable holder for two flags and a G magnitude; all three are fixed by the constructor and
 * read back through getters.
 */
package gaia.cu5.caltools.crb.dm;

public class BkgMeasureMagInfo {
    
    private final boolean isFollowingFov;
    private final boolean isVo;
    private final short gmag;
    

    public BkgMeasureMagInfo(boolean isFollowingFov, boolean isVo, short gmag) {
        this.isFollowingFov = isFollowingFov;
        this.isVo = isVo;
        this.gmag = gmag;
    }


    public boolean isFollowingFov() {
        return isFollowingFov;
    }


    public boolean isVo() {
        return isVo;
    }


    public short getGmag() {
        return gmag;
    }
}
