/*
 * Checks the spectrum of a pure sine: 100 cycles in 1024 samples must peak at bin 100, with
 * magnitude amplitude times n/2 mirrored at bin n−100, and empty input must give an empty
 * spectrum.
 */
package com.raldeza.monitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Run in Robolectric's sandbox like SoundMeterTest, so that libsoundmeter is loaded by one class loader.
@RunWith(RobolectricTestRunner.class)
public class FFTWUtilsTest {

    @Test
    public void sineGivesItsBinAndMirror() {
        int n = 1024;
        double[] signal = new double[n];
        for (int i = 0; i < n; i++) {
            // A whole number of cycles over n samples puts all the energy in bin 100.
            signal[i] = 0.5 * Math.sin(2 * Math.PI * 100 * i / n);
        }
        double[] magnitudes = FFTWUtils.computeMagnitudeSpectrum(signal);

        assertEquals(n, magnitudes.length);
        int peak = 0;
        for (int k = 1; k < n; k++) {
            if (magnitudes[k] > magnitudes[peak]) peak = k;
        }
        assertEquals(100, peak);
        // 0.5 * 1024 / 2 = 256, as the unscaled transform splits the amplitude between bins 100
        // and 924.
        assertEquals(0.5 * n / 2, magnitudes[100], 1e-6);
        assertEquals(magnitudes[100], magnitudes[n - 100], 0);
        assertEquals(0, FFTWUtils.computeMagnitudeSpectrum(new double[0]).length);
    }
}
