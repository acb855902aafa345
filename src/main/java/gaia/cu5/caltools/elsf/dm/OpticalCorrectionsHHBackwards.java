package gaia.cu5.caltools.elsf.dm;

import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

/**
* OpticalCorrectionsHHBackwards data model for the Householder iterative
* calibration in EAL.
*
* @property refWaveNumber reference wave number of the LSF basis set
* @property rowCenteringAlBasisCoeffs LSF basis coefficients for centering
*           offset terms proportional to Al location
* @property rowCenteringAcBasisCoeffs LSF basis coefficients for centering
*           offset terms proportional to Ac location
* @property rowCenteringAlMoonBasisCoeffs LSF basis coefficients for centering
*           offset in Al direction terms derived from moon transits
* @property rowCenteringAcMoonBasisCoeffs LSF basis coefficients for centering
*           offset in Ac direction terms derived from moon transits
* @property rowCenteringAlNegOccBasisCoeffs LSF basis coefficients for centering
*           offset in Al direction terms derived during negative occupancy bincrowfocus
*           reprocessing period
* @property rowCenteringAcNegOccBasisCoeffs LSF basis coefficients for centering
*           offset in Ac direction terms derived during negative occupancy bincrowfocus
*           reprocessing period
* @property alFocusOffsetMean mean Al focus offset (microns from the default)
*           applicable over the validity period of this object
* @property acFocusOffsetMean mean Ac focus offset (microns from the default)
*           applicable over the validity period of this object
* @property alFocusRate1 average rate of change of telescope-induced Al focus
*           shift between this and the preceding OpticalCorrections object (microns
*           per period)
* @property acFocusRate1 average rate of change of telescope-induced Ac focus
*           shift between this and the preceding OpticalCorrections object (microns
*           per period)
* @property alFocusRate2 first derivative of the rate of change of
*           telescope-induced Al focus shift between this and the preceding
*           OpticalCorrections object (microns per period per period)
* @property acFocusRate2 first derivative of the rate of change of
*           telescope-induced Ac focus shift between this and the preceding
*           OpticalCorrections object (microns per period per period)
* @property numberOfTransits calculated on the whole window including sample weight
*/
public interface OpticalCorrectionsHHBackwards extends OpticalCorrectionsHH {

}
