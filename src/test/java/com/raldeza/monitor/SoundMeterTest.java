package com.raldeza.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterTest {

    private static final int[] CENTRES = {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500,
            630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};

    /** What the meter reported for one block: onDecibelLevel, then onBandLevels. */
    record Block(int decibels, int[] centres, int[] levels, int[] extra, int maxFrequency, int amplitude,
                 int r1, int r2, int r3) {
    }

    /** Collects a meter's reports; both callbacks of a block arrive on its recording thread. */
    static class Reports implements SoundMeter.SpectrumListener {
        final BlockingQueue<Block> blocks = new LinkedBlockingQueue<>();
        private int decibels;

        @Override
        public void onDecibelLevel(int decibels) {
            this.decibels = decibels;
        }

        @Override
        public void onBandLevels(int[] centres, int[] levels, int[] extra, int maxFrequency, int amplitude,
                                 int r1, int r2, int r3) {
            blocks.add(new Block(decibels, centres, levels, extra, maxFrequency, amplitude, r1, r2, r3));
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
    private final SoundMeter meter = new SoundMeter();
    private final Reports reports = new Reports();
    /** The microphone plays a half-scale sine that fills this bin of an 8192-sample block. */
    private volatile int toneBin;

    @Before
    public void feedMicrophone() {
        ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) Math.round(16384 * Math.sin(2 * Math.PI * toneBin * i / 8192));
                }
                try {
                    Thread.sleep(10); // a real microphone blocks until the block is recorded
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            return tone;
        });
        meter.setListener(reports);
    }

    @After
    public void stopMeter() {
        meter.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Meters the tone on a new meter until its first report, then stops it. */
    private Block meterTone(int bin) throws InterruptedException {
        toneBin = bin;
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SoundMeter tonesMeter = new SoundMeter();
        Reports tonesReports = new Reports();
        tonesMeter.setListener(tonesReports);
        tonesMeter.start2(application);
        Block first = tonesReports.blocks.poll(10, TimeUnit.SECONDS);
        tonesMeter.stop();
        assertNotNull(first);
        return first;
    }

    @Test
    public void toneReachesListener() throws InterruptedException {
        // Bin 186 is 1001 Hz; half scale there gives 0.5 * 8192 / 2 = 2048, 20 * log10(2048 / 0.01) = 106 dB.
        Block tone = meterTone(186);

        assertEquals(106, tone.decibels());
        assertArrayEquals(CENTRES, tone.centres());
        assertTrue(Math.abs(tone.maxFrequency() - 1000) <= 44100 / 8192);
        assertEquals(106 * 78 / 84, tone.amplitude()); // band 1000's correction
        // This clean tone leaves bins of zero magnitude (-Infinity dB); they must not wrap round to the top.
        assertEquals(tone.amplitude(), tone.levels()[17]);
        for (int i = 0; i < CENTRES.length; i++) {
            if (i != 17) assertTrue("band " + CENTRES[i], tone.levels()[i] < tone.levels()[17]);
        }
        assertNull(tone.extra());
        assertEquals(-1, tone.r1());
        assertEquals(-1, tone.r2());
        assertEquals(-1, tone.r3());
    }

    @Test
    public void withoutPermissionNothingStarts() throws InterruptedException {
        toneBin = 186;
        meter.start2(application);

        assertNull(reports.blocks.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(recorders.isEmpty());
    }

    @Test
    public void secondStartIsRefusedUntilStopped() throws InterruptedException {
        toneBin = 186;
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A stop that comes before the worker runs must not leave the meter busy.
        meter.start2(application);
        meter.stop();
        Thread.sleep(200);
        meter.start2(application);
        assertNotNull(reports.blocks.poll(10, TimeUnit.SECONDS));

        meter.start2(application);
        Thread.sleep(200);
        assertEquals(1, recorders.size());

        meter.stop();
        Thread.sleep(200); // the old loop ends after its current block
        reports.blocks.clear();
        meter.start2(application);
        assertNotNull(reports.blocks.poll(10, TimeUnit.SECONDS));
        assertEquals(2, recorders.size());
    }

    @Test
    public void bandRanges() throws InterruptedException {
        // Ranges are inclusive: band 32 takes 28..36.
        assertTrue(SoundMeter.isNearBand32(28, 32));
        assertTrue(SoundMeter.isNearBand32(36, 32));
        assertFalse(SoundMeter.isNearBand32(27, 32));
        assertFalse(SoundMeter.isNearBand32(37, 32));
        // 22 Hz lies in bands 20 and 25.
        assertTrue(SoundMeter.isNearBand20(22, 20) && SoundMeter.isNearBand25(22, 25));

        // Bin 105 is 565 Hz, in bands 500 (450..565) and 630 (565..715): the lower band takes it.
        Block overlap = meterTone(105);
        assertEquals(565, overlap.maxFrequency());
        int peak = overlap.levels()[14];
        assertEquals(106 * 95 / 105, peak); // band 500's correction
        assertEquals(peak, overlap.amplitude());
        assertTrue(overlap.levels()[15] < peak);

        // Bin 409 is 2201 Hz, between bands 2000 and 2500's centres: band 2000 takes it.
        Block between = meterTone(409);
        assertEquals(2201, between.maxFrequency());
        assertEquals(106 * 85 / 87, between.amplitude()); // band 2000's correction
        assertEquals(between.amplitude(), between.levels()[20]);
    }
}
