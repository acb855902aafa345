/*
 * Declares the contract for an algorithm that builds AP background records from observations.
 * Setters take astro or photo observations, either as value objects or as plain types, along with
 * bias, CCD health, CR background and CI profile managers and an OBMT start and end. One generic
 * getter returns the records as the record class the caller passes in.
 */
package gaia.cu5.caltools.crb.determination;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.infra.Algorithm;

import java.util.Collection;
import java.util.List;

public interface ApBackgroundDeterminationAlgo extends Algorithm {

	<AOVO extends AstroObservationVo> void setAstroObservationVos(Collection<AOVO> astroObservationVos) throws GaiaInvalidDataException;
	
	<AO extends AstroObservation> void setAstroObservations(Collection<AO> astroObservations) throws GaiaInvalidDataException;
	
	<POVO extends PhotoObservationVo> void setPhotoObservationVos(Collection<POVO> photoObservationVos) throws GaiaInvalidDataException;
	
	<PO extends PhotoObservation> void setPhotoObservations(Collection<PO> photoObservations) throws GaiaInvalidDataException;
	
	/**
	 * Each manager setter declares GaiaInvalidDataException, as the observation setters do, so an
	 * implementation may reject an unusable manager as soon as it is supplied.
	 */
	void setBiasManager(BiasManager biasManager) throws GaiaInvalidDataException;
	
	void setCcdHealthManager(CcdHealthLibManager ccdHealthManager) throws GaiaInvalidDataException;
	
	void setCrBkgManager(CrBackgroundManager crBkgManager) throws GaiaInvalidDataException;
	
	void setCiProfileManager(CiProfileManager ciProfileManager) throws GaiaInvalidDataException;
	
	<APREC extends ApBackgroundRecordDt> List<APREC> getApBackgroundRecordDts(Class<APREC> recordClass) throws GaiaException;
	
	/**
	 * Unlike the other setters, the OBMT bounds declare no checked exception, so this contract has
	 * no signalled way to reject a start that falls after the end.
	 */
	public void setObmtStart(long obmtStart);

	public void setObmtEnd(long obmtEnd);
	
}
