package gaia.cu5.caltools.vpu.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the status of a TDI line, used by {@link BaseObjectLogProcessor}
 * when resolving inter-field conflicts.
 */
public class TdiLineStatusInfo {

	/**
	 * This array is used to set the AC positions where the commands were
	 * placed.
	 */
	private final boolean[] statusArray = new boolean[2000];

	/**
	 * This list keeps the AC start positions of placed commands that are
	 * preceded by a free position.
	 */
	private final List<Integer> acStartIndices = new ArrayList<Integer>();

	/**
	 * Returns the live array; callers mark occupied positions directly in it.
	 */
	public boolean[] getStatusArray() {
		return statusArray;
	}

	/**
	 * Returns the live list that callers append to.
	 */
	public List<Integer> getAcStartIndices() {
		return acStartIndices;
	}

}
