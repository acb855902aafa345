package gaia.cu5.caltools.dm;

import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/**
 * Dumb implementation of gaia root where
 * solution id is held in a plain field.
 * 
 */
public class DumbGaiaRoot extends GaiaRootImpl {

  /**
   * Kept locally, overriding the GaiaRootImpl accessors, so subclasses carry the solution id as a
   * plain serialized field.
   */
  private long               solutionId;

  private static final long serialVersionUID = 1L;

  @Override
  public void setSolutionId(long solutionId) {
    this.solutionId = solutionId;

  }

  @Override
  public long getSolutionId() {
    return solutionId;
  }

}
