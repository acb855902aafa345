/*
 * Enumerates, in enum order of row then strip, every SM, AF and XP device except ROW4 AF9_WFS,
 * either as devices or as library keys.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.LinkedList;
import java.util.List;

public abstract class LibraryUtil {

	public static List<CcdLibSolutionKey> getCompleteLibraryKeys() {
		List<CcdLibSolutionKey> list = new LinkedList<>();
		for (CCD_ROW ccdRow : CCD_ROW.values()) {
			for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {
				if (!(ccdStrip.isSm() || ccdStrip.isAf() || ccdStrip.isXp())
						|| ccdRow == CCD_ROW.ROW4 && ccdStrip == CCD_STRIP.AF9_WFS) {
					continue;
				}
				for (CCD_GATE ccdGate : CCD_GATE.values()) {
					// SM strips get a single key with GATE12, while AF and XP strips get one key
					// for each CCD_GATE value.
					if (ccdStrip.isSm() && ccdGate != CCD_GATE.GATE12) {
						continue;
					}
					CcdLibSolutionKey key = new CcdLibSolutionKey(ccdRow, ccdStrip, ccdGate);
					list.add(key);
				}
			}
		}
		return list;
	}

	public static List<Device> getSmAfXpDevices() {
		List<Device> list = new LinkedList<>();
		for (CCD_ROW ccdRow : CCD_ROW.values()) {
			for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {
				if (!(ccdStrip.isSm() || ccdStrip.isAf() || ccdStrip.isXp())
						|| ccdRow == CCD_ROW.ROW4 && ccdStrip == CCD_STRIP.AF9_WFS) {
					continue;
				}
				list.add(Device.of(ccdRow, ccdStrip));
			}
		}
		return list;
	}

}
