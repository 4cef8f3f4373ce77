/*
 * Captures mono 16-bit microphone audio on a worker thread and turns each full 8192-sample read
 * into a magnitude spectrum through FFTWUtils. For each buffer it finds the strongest bin,
 * converts it to a frequency and a dB level against a fixed reference amplitude, and picks a band
 * correction in weightedDifference. It then groups all bins into 31 third-octave bands, keeping
 * each band's maximum. start2 and stop share the recorder and idle fields: start2 needs the record
 * permission and an idle meter, and stop ends the loop and releases the recorder. Results reach
 * the optional listener on the worker thread.
 */
package com.raldeza.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class SoundMeter {

    /**
     * Shared by start2, the worker loop and stop; volatile so the worker sees the null that stop
     * writes.
     */
    private volatile AudioRecord recorder = null;
    /**
     * True means idle and ready to start, false means the capture loop is running. start2 requires
     * true and sets false, and stop sets true again.
     */
    private volatile boolean idle = true;
    /**
     * The amplitude that maps to 0 dB: a spectrum value of 0.1 gives 20 dB and 1.0 gives 40 dB.
     */
    private double referenceAmplitude = 0.01; // 参考振幅
    private int sampleRate = 44100; // 采样率
    /**
     * Only passed to the AudioRecord constructor; reads use their own 8192-sample array.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    //判断频率是否落在对应中心频率的频带范围内
    public static boolean isNearBand32(int frequency, int bandFrequency) {
        // Each isNearBand method tests an inclusive range around the center passed in, with its
        // own lower and upper margins, e.g. isNearBand32(28, 32) and isNearBand32(36, 32) are true
        // and isNearBand32(37, 32) is false.
        return (frequency >= bandFrequency - 4) && (frequency <= bandFrequency + 4);
    }
    public static boolean isNearBand4000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 425) && (frequency <= bandFrequency + 500);
    }
    public static boolean isNearBand400(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 42) && (frequency <= bandFrequency + 50);
    }
    public static boolean isNearBand40(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 4) && (frequency <= bandFrequency + 5);
    }
    public static boolean isNearBand5000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 500) && (frequency <= bandFrequency + 650);
    }
    public static boolean isNearBand500(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 50) && (frequency <= bandFrequency + 65);
    }
    public static boolean isNearBand50(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 5) && (frequency <= bandFrequency + 6);
    }
    public static boolean isNearBand6300(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 650) && (frequency <= bandFrequency + 850);
    }
    public static boolean isNearBand630(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 65) && (frequency <= bandFrequency + 85);
    }
    public static boolean isNearBand63(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 6) && (frequency <= bandFrequency + 8);
    }
    public static boolean isNearBand8000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 850) && (frequency <= bandFrequency + 1000);
    }
    public static boolean isNearBand800(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 85) && (frequency <= bandFrequency + 100);
    }
    public static boolean isNearBand80(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 8) && (frequency <= bandFrequency + 10);
    }
    public static boolean isNearBand10000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 1000) && (frequency <= bandFrequency + 1250);
    }

    public static boolean isNearBand1000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 100) && (frequency <= bandFrequency + 125);
    }

    public static boolean isNearBand100(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 10) && (frequency <= bandFrequency + 12);
    }

    public static boolean isNearBand12500(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 1250) && (frequency <= bandFrequency + 1750);
    }

    public static boolean isNearBand1250(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 125) && (frequency <= bandFrequency + 175);
    }

    public static boolean isNearBand125(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 12) && (frequency <= bandFrequency + 18);
    }

    public static boolean isNearBand16000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 1750) && (frequency <= bandFrequency + 2000);
    }

    public static boolean isNearBand1600(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 175) && (frequency <= bandFrequency + 200);
    }

    public static boolean isNearBand160(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 18) && (frequency <= bandFrequency + 20);
    }

    public static boolean isNearBand20000(int frequency, int bandFrequency) {
        // Covers 18000 to 21000 Hz and is used only by the band loop in analyzeBuffer, not by
        // weightedDifference.
        return (frequency >= bandFrequency - 2000) && (frequency <= bandFrequency + 1000);
    }

    public static boolean isNearBand2000(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 200) && (frequency <= bandFrequency + 250);
    }

    public static boolean isNearBand200(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 20) && (frequency <= bandFrequency + 25);
    }

    public static boolean isNearBand20(int frequency, int bandFrequency) {
        // The range is 0 to 23 Hz, so bin 0 (0 Hz) and every bin up to 23 Hz counts as the 20 Hz
        // band; for example bin 4 at 44100 Hz gives 176400/8192 = 21 Hz.
        return (frequency >= bandFrequency - 20) && (frequency <= bandFrequency + 3);
    }

    public static boolean isNearBand2500(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 250) && (frequency <= bandFrequency + 325);
    }

    public static boolean isNearBand250(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 25) && (frequency <= bandFrequency + 32);
    }

    public static boolean isNearBand25(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 3) && (frequency <= bandFrequency + 4);
    }

    public static boolean isNearBand3150(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 325) && (frequency <= bandFrequency + 425);
    }

    public static boolean isNearBand315(int frequency, int bandFrequency) {
        return (frequency >= bandFrequency - 32) && (frequency <= bandFrequency + 42);
    }
    /**
     * Returns the amount to add to originalDB for the band that holds frequency: the level is
     * scaled by that band's ratio and the original is then subtracted, so for non-negative input
     * the result is zero or negative. E.g. 60 dB at 1000 Hz gives 60*78/84 = 4680/84 = 55 after
     * integer division, minus 60 = -5. Bands are tested from the lowest up, so a frequency in two
     * overlapping ranges takes the lower band's ratio.
     */
    private int weightedDifference(int originalDB, int frequency) {
        //按峰值频率所在频带计算分贝修正值
        if ( isNearBand20(frequency, 20)|| isNearBand25(frequency, 25)  || isNearBand32(frequency, 32) ||isNearBand40(frequency, 40)  ||isNearBand50(frequency, 50) ||isNearBand63(frequency, 63) ) {
            // Ratio 1/1, so the 20 to 63 Hz bands get no correction; the 2500 Hz band below
            // behaves the same way.
            return originalDB * 1 / 1 - originalDB;
        } else if ( isNearBand80(frequency, 80)) {
            return originalDB * 75 / 103 - originalDB;
        } else if ( isNearBand100(frequency, 100)) {
            return originalDB * 77 / 103 - originalDB;
        } else if (isNearBand125(frequency, 125)) {
            return originalDB * 80 / 104 - originalDB;
        } else if ( isNearBand160(frequency, 160)) {
            return originalDB * 82 / 105 - originalDB;
        } else if ( isNearBand200(frequency, 200)) {
            return originalDB * 85 / 105 - originalDB;
        }else if ( isNearBand250(frequency, 250)) {
            return originalDB * 89 / 104 - originalDB;
        }else if (isNearBand315(frequency, 315)) {
            return originalDB * 92 / 106 - originalDB;
        }else if (isNearBand400(frequency, 400)) {
            return originalDB * 93 / 105 - originalDB;
        }else if (isNearBand500(frequency, 500)) {
            return originalDB * 95 / 105 - originalDB;
        }else if (isNearBand630(frequency, 630)) {
            return originalDB * 82 / 94 - originalDB;
        }else if (isNearBand800(frequency, 800)) {
            return originalDB * 80 / 88 - originalDB;
        }else if (isNearBand1000(frequency, 1000)) {
            return originalDB * 78 / 84 - originalDB;
        }else if (isNearBand1250(frequency, 1250)) {
            return originalDB * 84 / 86 - originalDB;
        }else if (isNearBand1600(frequency, 1600)) {
            return originalDB * 81 / 91 - originalDB;
        }else if (isNearBand2000(frequency, 2000)) {
            return originalDB * 85 / 87 - originalDB;
        }else if (isNearBand2500(frequency, 2500)) {
            return originalDB * 83 / 83 - originalDB;
        }else if (isNearBand3150(frequency, 3150)) {
            return originalDB * 78 / 84 - originalDB;
        }else if (isNearBand4000(frequency, 4000)) {
            return originalDB * 82 / 85 - originalDB;
        }else if (isNearBand5000(frequency, 5000)) {
            return originalDB * 75 / 81 - originalDB;
        }else if (isNearBand6300(frequency, 6300)) {
            return originalDB * 73 / 83 - originalDB;
        }else if (isNearBand8000(frequency, 8000)) {
            return originalDB * 75 / 90 - originalDB;
        }else if (isNearBand10000(frequency, 10000)) {
            return originalDB * 75 / 95 - originalDB;
        }else if (isNearBand12500(frequency, 12500)) {
            return originalDB * 73 / 95 - originalDB;
        }else if (isNearBand16000(frequency, 16000)) {
            return originalDB * 71 / 93 - originalDB;
        }else{
            // No band matched, including everything above 18000 Hz, so the correction is 0.
            return originalDB * 1 - originalDB;
        }

    }

    /**
     * Starts capture only when RECORD_AUDIO is granted and the meter is idle; otherwise it logs
     * and returns without changing any state. The recorder is built on the calling thread, while
     * recording, reading and analysis run on a new thread that lives until stop.
     */
    public void start2(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e("SoundMeter", "没有录音权限.");
            return;
        }

        if (idle) {
            // A fresh AudioRecord for each start, since stop releases and drops the previous one.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Cleared before the worker starts, so a stop that comes first is not undone. This
            // marks the meter busy and keeps the loop below running until stop sets it back.
            idle = false;
            // The worker keeps its own reference, as stop releases and nulls the field; its loop
            // ends once the field no longer holds this recorder.
            final AudioRecord record = recorder;
            // No reference to the thread is kept; it ends only through its loop condition or the
            // failed-initialization branch.
            Thread recordingThread = new Thread(new Runnable() {
                public void run() {
                    // An AudioRecord that could not be set up, or was already released by stop,
                    // reports it through its state; the loop is skipped then.
                    if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                        record.startRecording();
                        // Fixed at 8192 samples, independent of bufferSize; analyzeBuffer derives
                        // the bin spacing from this length.
                        short[] buffer = new short[8192];
                        // The condition is checked only between reads, so a stop issued during a
                        // read takes effect once that read returns.
                        while (!idle && record == recorder) {
                            int samplesRead = record.read(buffer, 0, buffer.length);
                            // Only full reads are analyzed; a short read or a negative error code
                            // is logged and the data is dropped, so analyzeBuffer always receives
                            // exactly 8192 samples.
                            if (samplesRead == buffer.length) {
                                // Analysis and the listener callbacks run here on the worker, so
                                // each buffer is fully processed before the next read starts.
                                analyzeBuffer(buffer, sampleRate);
                            } else {
                                Log.e("MainActivity", "Error reading audio data");
                            }
                        }
                    } else {
                        Log.e("SoundMeter", "Recorder failed to initialize");
                    }
                }
            });
            recordingThread.start();
        } else {
            Log.e("SoundMeter", "请先停止之前的检测任务.");
        }
    }

    /**
     * Handles one buffer: normalize the samples, get the native spectrum, derive the peak level
     * and its correction, and report; then collect per-band maxima and report again.
     */
    private void analyzeBuffer(short[] buffer, int sampleRate) {
        double[] doubleBuffer = new double[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            doubleBuffer[i] = (double) buffer[i] / Short.MAX_VALUE; // 转换为 double 类型并归一化
        }
        // 使用 FFTWUtils 计算幅度谱
        double[] magnitudeSpectrum = FFTWUtils.computeMagnitudeSpectrum(doubleBuffer);
        // 找到峰值频率和对应的振幅数据
        int peakIndex = findPeakIndex(magnitudeSpectrum);
        // Bin to Hz with integer division; one bin is sampleRate / buffer.length Hz. E.g. bin 100
        // at 44100 Hz: 4410000/8192 = 538 Hz, with bins about 5.4 Hz apart. sampleRate * 8191
        // stays within int range.
        int maxFrequency = sampleRate * peakIndex / buffer.length;
        // Truncated toward zero: a peak magnitude of 0.5 gives 20*log10(50) ≈ 33.98, so 33. A zero
        // magnitude gives negative infinity, which the int cast turns into Integer.MIN_VALUE.
        int maxDb = (int) (20 * Math.log10(magnitudeSpectrum[peakIndex] / referenceAmplitude));
        // The correction comes from the peak's band only and is then applied to every bin below.
        int diffDb = weightedDifference(maxDb, maxFrequency);
        //输出db
        if (listener != null) {
            // Gets the uncorrected peak level; the corrected value goes to onBandLevels as its
            // amplitude argument.
            listener.onDecibelLevel(maxDb );
        }
        System.out.println("diff db: " + diffDb + "  maxFreq: " + maxFrequency + "   没加减前的maxDb: " + maxDb);
        //加上diff后的amp
        int amp =maxDb + diffDb;
        // 1/3 倍频程中心频率数组
        int[] bandFrequencies = {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
        // Every entry starts at 0, so a band that no bin reaches, or whose bins are all at or
        // below 0 dB, reports 0.
        int[] maxBandDb = new int[bandFrequencies.length];
        // 分别获取每个频带中的最大分贝值，频率已经是int这里无需再转
        for (int i = 0; i < magnitudeSpectrum.length; i++) {
            // Uses the same integer mapping as maxFrequency, e.g. bin 1 gives 5 Hz and bin 4 gives
            // 21 Hz at 44100 Hz.
            int freq = sampleRate * i / buffer.length;
            // Adds the peak band's diffDb to every bin, so with diffDb of -5 a bin at 40 dB counts
            // as 35.
            int db = (int) (20 * Math.log10(magnitudeSpectrum[i] / referenceAmplitude) + diffDb);
            // Tested in the same order as weightedDifference, so bins in overlapping ranges land
            // in the lower band; bins outside all ranges are skipped.
            if (isNearBand20(freq, 20)) {
                if (db > maxBandDb[0]) maxBandDb[0] = db;
            } else if (isNearBand25(freq, 25)) {
                if (db > maxBandDb[1]) maxBandDb[1] = db;
            } else if (isNearBand32(freq, 32)) {
                if (db > maxBandDb[2]) maxBandDb[2] = db;
            } else if (isNearBand40(freq, 40)) {
                if (db > maxBandDb[3]) maxBandDb[3] = db;
            } else if (isNearBand50(freq, 50)) {
                if (db > maxBandDb[4]) maxBandDb[4] = db;
            } else if (isNearBand63(freq, 63)) {
                if (db > maxBandDb[5]) maxBandDb[5] = db;
            } else if (isNearBand80(freq, 80)) {
                if (db > maxBandDb[6]) maxBandDb[6] = db;
            } else if (isNearBand100(freq, 100)) {
                if (db > maxBandDb[7]) maxBandDb[7] = db;
            } else if (isNearBand125(freq, 125)) {
                if (db > maxBandDb[8]) maxBandDb[8] = db;
            } else if (isNearBand160(freq, 160)) {
                if (db > maxBandDb[9]) maxBandDb[9] = db;
            } else if (isNearBand200(freq, 200)) {
                if (db > maxBandDb[10]) maxBandDb[10] = db;
            } else if (isNearBand250(freq, 250)) {
                if (db > maxBandDb[11]) maxBandDb[11] = db;
            } else if (isNearBand315(freq, 315)) {
                if (db > maxBandDb[12]) maxBandDb[12] = db;
            } else if (isNearBand400(freq, 400)) {
                if (db > maxBandDb[13]) maxBandDb[13] = db;
            } else if (isNearBand500(freq, 500)) {
                if (db > maxBandDb[14]) maxBandDb[14] = db;
            } else if (isNearBand630(freq, 630)) {
                if (db > maxBandDb[15]) maxBandDb[15] = db;
            } else if (isNearBand800(freq, 800)) {
                if (db > maxBandDb[16]) maxBandDb[16] = db;
            } else if (isNearBand1000(freq, 1000)) {
                if (db > maxBandDb[17]) maxBandDb[17] = db;
            } else if (isNearBand1250(freq, 1250)) {
                if (db > maxBandDb[18]) maxBandDb[18] = db;
            } else if (isNearBand1600(freq, 1600)) {
                if (db > maxBandDb[19]) maxBandDb[19] = db;
            } else if (isNearBand2000(freq, 2000)) {
                if (db > maxBandDb[20]) maxBandDb[20] = db;
            } else if (isNearBand2500(freq, 2500)) {
                if (db > maxBandDb[21]) maxBandDb[21] = db;
            } else if (isNearBand3150(freq, 3150)) {
                if (db > maxBandDb[22]) maxBandDb[22] = db;
            } else if (isNearBand4000(freq, 4000)) {
                if (db > maxBandDb[23]) maxBandDb[23] = db;
            } else if (isNearBand5000(freq, 5000)) {
                if (db > maxBandDb[24]) maxBandDb[24] = db;
            } else if (isNearBand6300(freq, 6300)) {
                if (db > maxBandDb[25]) maxBandDb[25] = db;
            } else if (isNearBand8000(freq, 8000)) {
                if (db > maxBandDb[26]) maxBandDb[26] = db;
            } else if (isNearBand10000(freq, 10000)) {
                if (db > maxBandDb[27]) maxBandDb[27] = db;
            } else if (isNearBand12500(freq, 12500)) {
                if (db > maxBandDb[28]) maxBandDb[28] = db;
            } else if (isNearBand16000(freq, 16000)) {
                if (db > maxBandDb[29]) maxBandDb[29] = db;
            } else if (isNearBand20000(freq, 20000)) {
                // Bins from 18001 to 21000 Hz land here; any higher bins fall outside every band
                // and are not counted.
                if (db > maxBandDb[30]) maxBandDb[30] = db;
            }
        }
        //直接在这里调用onBandLevels方法
        if (listener != null) {
            // Band centers and their maxima share indices; the remaining arguments are null, the
            // peak frequency, the corrected peak level and -1 three times.
            listener.onBandLevels(bandFrequencies, maxBandDb, null, maxFrequency, amp, -1, -1, -1);
        }
    }
    /**
     * A linear scan that returns the first index holding the largest value, so ties keep the
     * earlier bin. Bin 0 is a candidate, which means a large 0 Hz component is reported as the
     * peak. Index 0 is read without a check, so the spectrum must not be empty.
     */
    private int findPeakIndex(double[] magnitudeSpectrum) {
        int peakIndex = 0;
        double maxAmplitude = magnitudeSpectrum[0];
        for (int i = 1; i < magnitudeSpectrum.length; i++) {
            if (magnitudeSpectrum[i] > maxAmplitude) {
                maxAmplitude = magnitudeSpectrum[i];
                peakIndex = i;
            }
        }
        return peakIndex;
    }
    //停止录音并释放资源
    public void stop() {
        // Allows start2 again and ends the worker loop at its next check, even when there is no
        // recorder left to release.
        idle = true;
            if (recorder != null) {
                // An AudioRecord that failed to initialize can't be stopped, only released.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
                recorder.release();
                // The next start2 creates a new recorder, and the worker's reference comparison
                // now fails.
                recorder = null;
            }
    }

    /**
     * Both callbacks come from the capture thread, once each for every analyzed buffer, with
     * onDecibelLevel first.
     */
    public interface SpectrumListener {
        void onBandLevels(int[] bandFrequencies, int[] bandLevels, int[] extraLevels, int maxFrequency, int amplitude, int reserved1, int reserved2, int reserved3);

        void onDecibelLevel(int decibels);
    }

    /**
     * When null, results are only printed; it is checked before each callback, so a replacement
     * applies from the next call.
     */
    private SpectrumListener listener;
    public void setListener(SpectrumListener listener) {
        this.listener = listener;
    }
}
