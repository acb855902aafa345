/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.params;

public class BasicParam implements java.io.Serializable {
    public static class Mission implements java.io.Serializable {
        public static final double WAVENUMBER_EFFECTIVE_DEFAULT = 1.6;
    }
    public static class Satellite implements java.io.Serializable {
        public static final int CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT = 14;
        public static final int CCD_LIGHTSENSITIVEAREA_AC_PIXEL = 1966;
        public static final int CCD_TDIPERIOD_MASTERCLOCKPERIOD = 19656;
        public static final int CCD_PRESCANAREA_PIXEL = 14;
        public static final int CCD_NUMBEROFCOLUMNS = 1966;
        public static final double CCD_PIXELFULLWELLCAPACITY_READOUTREGISTER = 350000.0;
        public static final double CCD_TDIPERIOD = 0.9828;
        public static final double CCD_PIXELFULLWELLCAPACITY_IMAGESECTION = 190000.0;
        public static final int[] CCD_TDILINE_BLOCKED = {};
        public static final double CCD_PIXELANGULARAREA_AL_MILLIARCSECOND = 58.933;
        public static final double MAGNITUDE_ZEROPOINT = 25.6874;
        public static class AF implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 0.0;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 0.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 0.0;
            public static final int[] CCD_NUMBER_AL = {9,9,9,8,9,9,9};
        }
        public static class BP implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 0.0;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 0.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 0.0;
            public static final int SWS_MACROSAMPLE = 0;
        }
        public static class CDU implements java.io.Serializable {
            public static final double MASTERCLOCK_FREQUENCY = 20.0;
        }
        public static class RP implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 0.0;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 0.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 0.0;
            public static final int SWS_MACROSAMPLE = 0;
        }
        public static class RVS implements java.io.Serializable {
            public static final double CCD_DETECTIONNOISE_TYPICALTOTALLR = 0.0;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTALHR = 0.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 0.0;
            public static final int SWS_MACROSAMPLE = 0;
        }
        public static class SM implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 0.0;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 0.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 0.0;
        }
        public static class VPU implements java.io.Serializable {
            public static final int RPACZOOMINDEXSHIFT = 0;
        }
    }
}
