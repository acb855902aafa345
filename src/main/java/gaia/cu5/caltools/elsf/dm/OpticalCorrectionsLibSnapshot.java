package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections;

/**
* OpticalCorrectionsLibSnapshot 
* to export to the Householder iterative
* calibration in EAL.
*
* 
* @property refWaveNumber reference wave number of the LSF basis set
* @property rowCenteringAlBasisCoeffs LSF basis coefficients for centering
*           offset terms proportional to Al location
* @property rowCenteringAcBasisCoeffs LSF basis coefficients for centering
*           offset terms proportional to Ac location
* @property rowCenteringAl0BasisCoeffs LSF basis coefficients for centering
*           offset 0th order AL terms
* @property rowCenteringAc0BasisCoeffs LSF basis coefficients for centering
*           offset 0th order AC terms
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
public interface OpticalCorrectionsLibSnapshot extends OpticalCorrections {
}
