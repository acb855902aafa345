package gaia.cu5.caltools.elsf.val.dm;

/**
 * See {@link RunningSolutionValidationStatistics}.
 */
public interface RunningSolutionValidationStatisticsMerged 
    extends RunningSolutionValidationStatistics {
}
