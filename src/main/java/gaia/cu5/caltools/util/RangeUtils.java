package gaia.cu5.caltools.util;

import gaia.cu1.tools.util.ExtendedDataRange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;

public class RangeUtils {
	
	/**
	 * Return a range expanded to cover at least rangeMaxDuration with respect to the target range if its length is smaller than rangeMaxDuration.
	 * 
	 * @param range Input range
	 */
	public static Range<Long> getExpandedRange(Range<Long> range, long rangeMaxDuration){
		
		// requested duration
		long requestedMin = range.getMinimum();
		long requestedMax = range.getMaximum();
		// Duration is max minus min, so a single-point range has duration zero and an inclusive
		// span one longer than this value.
		long rangeDuration = requestedMax - requestedMin;
		
		Range<Long> rangeToCover;
		// Ranges already at least rangeMaxDuration long are returned as the same instance, not a
		// copy.
		if(rangeDuration < rangeMaxDuration){
			// expanding requested interval, but keeping requested interval in the middle 
			long difference = rangeMaxDuration - rangeDuration; 
			// When the shortfall is odd the integer halving loses one unit, so the result covers
			// one less than rangeMaxDuration (e.g. [0,5] with 10 gives [-2,7], length 9).
			rangeToCover = Range.between(requestedMin - difference / 2, requestedMax + difference / 2);
		}else{
			// keeping input range as it contains the whole requested range
			rangeToCover = range;
		}
		
		return rangeToCover;
	}

	
	/**
	 *  Creates list of gaps (as {@link Range} objects) by using the input list of ranges. A gap is a range not included in any
	 *  of the input ranges, given the maximum interval is from {@link Long#MIN_VALUE} to {@link Long#MAX_VALUE} 
	 *  
	 *  @param ranges List of ranges from which gaps have to be generated.
	 *  
	 *  @return The gaps (as {@link Range} object), given the initial list of ranges.
	 * 
	 */
	public static List<Range<Long>> getGaps(List<Range<Long>> ranges){
	
		final long fullRangeStartObmt = Long.MIN_VALUE;
		final long fullRangeEndObmt = Long.MAX_VALUE;
		
		// list of Extended Data Ranges 
		List<ExtendedDataRange> exRanges = new ArrayList<>();
		
		for(Range<Long> range : ranges ){
			exRanges.add(
					new ExtendedDataRange(range.getMinimum(), range.getMaximum()));
		}
		
		// List of merged Extended Data Ranges, but only with start/end times
		List<ExtendedDataRange> mergedExRanges = ExtendedDataRange.reduce(exRanges);
		
		List<Range<Long>> gaps = new ArrayList<>();
		
		int numRanges = mergedExRanges.size();
		// An empty input list yields one gap spanning the whole long domain.
		if( numRanges ==0 )
		{
			// if no ranges are given, the whole range is a gap
			gaps.add(
					Range.between(fullRangeStartObmt, fullRangeEndObmt));
		}
		else 
		{
			// check first interval
			if( mergedExRanges.get(0).getStart() > fullRangeStartObmt )
			{
				// create a first gap starting at the minimum long and ending
				// where the first observation range starts
				gaps.add(
						Range.between(fullRangeStartObmt, mergedExRanges.get(0).getStart()-1));
			}
			
			// create all intermediate gaps
			for( int lli=0; lli<=numRanges-2; ++lli)
			{
				ExtendedDataRange exRange = mergedExRanges.get(lli);
				ExtendedDataRange nextExRange = mergedExRanges.get(lli+1);
				
				// Gaps use inclusive bounds one past each range end and one before the next start,
				// e.g. [0,10] and [20,30] give the gap [11,19].
				gaps.add(
						Range.between(exRange.getEnd()+1, nextExRange.getStart()-1));
			}
			
			// then add last gap from the end of the last data range to the end of the full range
			if( mergedExRanges.get(numRanges-1).getEnd() < fullRangeEndObmt )
			{
				gaps.add(
						Range.between(mergedExRanges.get(numRanges-1).getEnd()+1, fullRangeEndObmt));
			}
		}
		
		return gaps;
		
	}
		
}
