package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that converts FL instances into their corresponding IDU Instances
 *
 */
public class FLDmUtil {

    /**
     * Convert FL Health Libraries into IDU equivalents
     * 
     * @param flLibs list of FL Health Libraries
     * @return list of converted IDU Health Libraries
     */
    public static List<gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary> convertFLToIDUHealthLibs(
            List<CcdHealthLibrary> flLibs) {
        List<gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary> iduLibs = new ArrayList<>();
        // A null input list throws a NullPointerException. Each entry becomes a new IDU instance
        // in the same order.
        for(CcdHealthLibrary flLib : flLibs) {
            gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary iduLib = new CcdHealthLibraryImpl();
            // The auto-qualification and library status are carried over unchanged and are not
            // re-validated here.
            iduLib.setAutoQualificationStatus(flLib.getAutoQualificationStatus());
            // The record array is passed across as it stands. The FL and IDU libraries are then
            // expected to share the same record objects, so changes to records in one show in the
            // other.
            iduLib.setCcdHealthRecords(flLib.getCcdHealthRecords());
            iduLib.setLibraryStatus(flLib.getLibraryStatus());
            iduLib.setObmtStartTime(flLib.getObmtStartTime());

            iduLibs.add(iduLib);
        }
        return iduLibs;
    }

    /**
     * Convert FL Saturation Libraries into IDU equivalents
     * 
     * @param flLibs list of FL Saturation Libraries
     * @return list of converted IDU Saturation Libraries
     */
    public static List<gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary> convertFLToIDUSatLibs(
            List<CcdSaturationLibrary> flLibs) {
        List<gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary> iduLibs = new ArrayList<>();
        for(CcdSaturationLibrary flLib : flLibs) {
            gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary iduLib = new CcdSaturationLibraryImpl();
            iduLib.setAutoQualificationStatus(flLib.getAutoQualificationStatus());
            // Both the performance records and the saturation records must be carried across;
            // leaving either out would produce an IDU library with that field unset.
            iduLib.setCcdPerformanceRecords(flLib.getCcdPerformanceRecords());
            iduLib.setCcdSaturationRecords(flLib.getCcdSaturationRecords());
            iduLib.setLibraryStatus(flLib.getLibraryStatus());
            iduLib.setObmtStartTime(flLib.getObmtStartTime());
            iduLibs.add(iduLib);
        }
        return iduLibs;
    }

    /**
     * Convert FL Charge Injection Libraries into IDU equivalents
     * 
     * @param flLibs list of FL Charge Injection Libraries
     * @return list of converted IDU Charge Injection Libraries
     */
    public static List<gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary> convertFLToIDUInjLibs(
            List<CiAcProfileLibrary> flLibs) {
        List<gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary> iduLibs = new ArrayList<>();
        for(CiAcProfileLibrary flLib : flLibs) {
            gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary iduLib = new CiAcProfileLibraryImpl();
            iduLib.setAutoQualificationStatus(flLib.getAutoQualificationStatus());
            // The CI records are passed straight through. CiAcProfileLibraryValidator reads this
            // IDU type, so converted libraries can be validated directly.
            iduLib.setCiProfileRecords(flLib.getCiProfileRecords());
            iduLib.setLibraryStatus(flLib.getLibraryStatus());
            iduLib.setObmtStartTime(flLib.getObmtStartTime());
            iduLibs.add(iduLib);
        }
        return iduLibs;
    }

    /**
     * Convert FL CR Libraries into IDU equivalents
     * 
     * @param flLibs list of FL CR Libraries
     * @return list of converted IDU CR Libraries
     */
    public static List<gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary> convertFLToIDUCrLibs(
            List<CrBackgroundLibrary> flLibs) {
        List<gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary> iduLibs = new ArrayList<>();
        for(CrBackgroundLibrary flLib : flLibs) {
            gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary iduLib = new CrBackgroundLibraryImpl();
            iduLib.setAutoQualificationStatus(flLib.getAutoQualificationStatus());
            // The CR records are passed straight through, with no check of their LUT formats.
            iduLib.setCrBackgroundRecords(flLib.getCrBackgroundRecords());
            iduLib.setLibraryStatus(flLib.getLibraryStatus());
            iduLib.setObmtStartTime(flLib.getObmtStartTime());
            iduLibs.add(iduLib);
        }
        return iduLibs;
    }

    /**
     * Convert list of FL NU Libraries into IDU equivalents
     * 
     * @param flLibs list of FL NU Libraries
     * @return list of converted IDU NU Libraries
     */
    public static List<gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary> convertFLToIDUNuLibs(
            List<BiasNUCalibrationLibrary> flLibs) {
        List<gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary> iduLibs = new ArrayList<>();
        for(BiasNUCalibrationLibrary flLib : flLibs) {
            // Each entry goes through the single-library converter, so any change to the
            // conversion belongs in one place.
            iduLibs.add(convertFLtoIDUNuLibrary(flLib));
        }
        return iduLibs;
    }

    /**
     * Convert a single FL NU Library into its IDU equivalent
     * 
     * @param flLib the FL NU Library
     * @return the converted IDU NU Library
     */
    public static gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary convertFLtoIDUNuLibrary(
            BiasNUCalibrationLibrary flLib) {

        gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary iduLib = new BiasNUCalibrationLibraryImpl();
        iduLib.setAutoQualificationStatus(flLib.getAutoQualificationStatus());
        // The FL device parameters are passed through unchanged as the IDU device parameters.
        iduLib.setDeviceParameters(flLib.getDeviceParameters());
        iduLib.setLibraryStatus(flLib.getLibraryStatus());
        iduLib.setObmtStartTime(flLib.getObmtStartTime());
        // Unlike the other library types, the NU conversion also copies the solution ID.
        iduLib.setSolutionId(flLib.getSolutionId());

        return iduLib;
    }

}
