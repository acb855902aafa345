/*
 * Adds no fields or behaviour; it is ELSFCalibratorImpl, typed also as ELSFCalibratorPartial.
 */
package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu5.caltools.elsf.dm.ELSFCalibratorPartial;

public class ELSFCalibratorPartialImpl extends ELSFCalibratorImpl implements ELSFCalibratorPartial {

   private static final long serialVersionUID = 1L;
   public static final String dmVersion = "CalToolsInternal";

}
