/*
 * Loads the native soundmeter library on first use and forwards sample arrays to its native
 * magnitude-spectrum routine.
 */
package com.raldeza.monitor;

public class FFTWUtils {

    static {
        System.loadLibrary("soundmeter");
    }

    public static double[] computeMagnitudeSpectrum(double[] input) {
        return native_calculateMagnitudeSpectrum(input);
    }

    private static native double[] native_calculateMagnitudeSpectrum(double[] input);
}
