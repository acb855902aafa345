/*
 * Orders calibrators first by sequence id and then by start time within the same sequence,
 * returning 0 when both are equal. ReadoutReconstructorImplTest relies on this order to split
 * sorted batches into sequences.
 */
package gaia.cu5.caltools.biasnonuniformity.comparator;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class compares Calibrators by combining the information of the sequenceId 
 * along with the Tstart.
 * 
 */
public class CalibratorSequenceComparator implements Comparator<Calibrator>, Serializable
{
	private static final long serialVersionUID = 7347512402712527454L;

	@Override
	public int compare(final Calibrator calib1, final Calibrator calib2)
	{
		int value = 0;
		if (calib1.getSequenceId() < calib2.getSequenceId())
		{
			value = -1;
		}
		else if (calib1.getSequenceId() > calib2.getSequenceId())
		{
			value = 1;
		}
		else if (calib1.getSequenceId() == calib2.getSequenceId())
		{
			// Equal sequence ids fall through to start time, so equal start times leave value at
			// 0.
			if (calib1.getTStart() < calib2.getTStart())
			{
				value = -1;
			}
			else if (calib1.getTStart() > calib2.getTStart())
			{
				value = 1;
			}
		}
		return value;
	}

}
