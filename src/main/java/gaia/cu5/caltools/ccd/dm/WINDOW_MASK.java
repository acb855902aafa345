/*
 * Names the sample-mask kinds, in the same order as ObservationMasks' mask-array fields.
 */
package gaia.cu5.caltools.ccd.dm;

public enum WINDOW_MASK {
    Summary,
    ErasedSample,
    DeadColumn,
    HotColumn,
    BelowBias,
    NonLinear,
    Saturation,
    CosmicRay,
    GateOverspill,
    CcdDefect,
    Blooming;
}
