/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.params;

/**
 * Nominal parameters of the mission and its focal plane. Where no published value is given here, the value is
 * worked out from the project's own use (see the comment on the constant).
 */
public class BasicParam implements java.io.Serializable {

    public static class Mission implements java.io.Serializable {
        /** Default effective wavenumber [nm^-1] of a source with no colour (the project's data lie in 1.24e-3..1.72e-3). */
        public static final double WAVENUMBER_EFFECTIVE_DEFAULT = 1.43e-3;
    }

    public static class Satellite implements java.io.Serializable {
        /** AC pixel coordinate of the first light-sensitive column. */
        public static final int CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT = 14;
        /** Light-sensitive columns of a CCD (AC 14..1979). */
        public static final int CCD_LIGHTSENSITIVEAREA_AC_PIXEL = 1966;
        /** TDI period in master-clock periods (982.8 us at 20 MHz). */
        public static final int CCD_TDIPERIOD_MASTERCLOCKPERIOD = 19656;
        /**
         * Pre-scan pixels of the serial register. The project's serial-register model keeps all but one of them
         * plus the 1966 columns in 1980 elements, and its nominal CI profiles hold 1979 entries (1966 + P - 2).
         */
        public static final int CCD_PRESCANAREA_PIXEL = 15;
        /** Columns of a CCD. */
        public static final int CCD_NUMBEROFCOLUMNS = 1966;
        /** Full-well capacity of a serial-register pixel [e-]. */
        public static final double CCD_PIXELFULLWELLCAPACITY_READOUTREGISTER = 350000.0;
        /** TDI period [ms]. */
        public static final double CCD_TDIPERIOD = 0.9828;
        /** Full-well capacity of an image-section pixel [e-]. */
        public static final double CCD_PIXELFULLWELLCAPACITY_IMAGESECTION = 190000.0;
        /** TDI lines next to the serial register that are shielded from light (4494 of the 4500 lines integrate). */
        public static final int[] CCD_TDILINE_BLOCKED = { 1, 2, 3, 4, 5, 6 };
        /** AL angular size of a pixel [mas] (10 um at a 35 m focal length). */
        public static final double CCD_PIXELANGULARAREA_AL_MILLIARCSECOND = 58.933;
        /** Zero point of the G magnitude scale [mag]: a flux of 1 e-/s has this magnitude. */
        public static final double MAGNITUDE_ZEROPOINT = 25.6874;

        public static class AF implements java.io.Serializable {
            /** Dark current at 163 K [e-/pixel/s]. */
            public static final double CCD_DARKCURRENT_163K = 3.0E-4;
            /** Typical total detection noise [e-]. */
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 6.5;
            /** Video-chain gain [LSB/e-] (3.9 e- per LSB). */
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 1.0 / 3.9;
            /** AF CCDs along scan in each row (row 4 has a wave-front sensor in place of AF9). */
            public static final int[] CCD_NUMBER_AL = { 9, 9, 9, 8, 9, 9, 9 };
        }

        public static class BP implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 3.0E-4;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 6.5;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 1.0 / 3.9;
            /** AL samples per macro-sample of a window (one AC position, shape and gate code a macro-sample). */
            public static final int SWS_MACROSAMPLE = 4;
        }

        public static class CDU implements java.io.Serializable {
            /** Master clock frequency [MHz]. */
            public static final double MASTERCLOCK_FREQUENCY = 20.0;
        }

        public static class RP implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 3.0E-4;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 6.5;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 1.0 / 3.9;
            public static final int SWS_MACROSAMPLE = 4;
        }

        public static class RVS implements java.io.Serializable {
            /** Typical total detection noise, low-resolution (3-pixel AL samples) mode [e-]. */
            public static final double CCD_DETECTIONNOISE_TYPICALTOTALLR = 6.0;
            /** Typical total detection noise, high-resolution mode [e-]. */
            public static final double CCD_DETECTIONNOISE_TYPICALTOTALHR = 4.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 1.0 / 3.9;
            public static final int SWS_MACROSAMPLE = 4;
        }

        public static class SM implements java.io.Serializable {
            public static final double CCD_DARKCURRENT_163K = 3.0E-4;
            public static final double CCD_DETECTIONNOISE_TYPICALTOTAL = 13.0;
            public static final double VIDEOCHAIN_GAIN_LSBPERELECTRON = 1.0 / 3.9;
        }

        public static class VPU implements java.io.Serializable {
            /**
             * Offset of AC position 0 in each row of the RP AC zoom table, so that slice starts down to minus this
             * value (a window reference near the CCD edge less the 6-pixel slice offset, the 12-pixel window and
             * the AC shift) can be looked up.
             */
            public static final int RPACZOOMINDEXSHIFT = 64;
        }
    }
}
