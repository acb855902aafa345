/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

/**
 * Fields of view: FOV1 (preceding telescope), FOV2 (following telescope), FOV3 and FOV4 (windows with no motion, as
 * virtual objects for calibration, of the preceding and of the following telescope). The index is the number minus
 * one; it is the code held in transit ids and the array index of per-telescope tables.
 */
public enum FOV {
    FOV1(1), FOV2(2), FOV3(3), FOV4(4);

    /** The two fields of view whose images move over the focal plane. */
    public static final FOV[] MotionFovs = { FOV1, FOV2 };
    /** The two telescopes. */
    public static final FOV[] Telescopes = { FOV1, FOV2 };

    private final int number;

    FOV(int number) {
        this.number = number;
    }

    /** FOV from its index (number minus one). */
    public static FOV getFov(int index) {
        return getFovByNumber(index + 1);
    }

    /** FOV from its number (1 to 4). */
    public static FOV getFovByNumber(int number) {
        for (FOV fov : values()) {
            if (fov.number == number) {
                return fov;
            }
        }
        throw new IllegalArgumentException("No FOV number " + number);
    }

    public byte getIndex() {
        return (byte) (number - 1);
    }

    /** Sky mapper strip of the telescope (of a virtual object: of the telescope it is defined for). */
    public CCD_STRIP getSmCcdStrip() {
        return this == FOV1 || this == FOV3 ? CCD_STRIP.SM1 : CCD_STRIP.SM2;
    }

    public boolean isFollowingTelescope() {
        return this == FOV2;
    }

    public boolean isMotion() {
        return this == FOV1 || this == FOV2;
    }

    public boolean isNullMotion() {
        return this == FOV3 || this == FOV4;
    }

    public boolean isPrecedingTelescope() {
        return this == FOV1;
    }
}
