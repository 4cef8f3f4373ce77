/* JNI side of FFTWUtils: the magnitude spectrum of a real signal, computed with FFTW3. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <fftw3.h>

/* FFTW's planner is not thread-safe, and an old recording thread may still be finishing a block
 * while a new one starts. */
static pthread_mutex_t planner = PTHREAD_MUTEX_INITIALIZER;

/*
 * Returns |X[k]| of the unscaled DFT for k = 0..n-1. The real-to-complex transform gives
 * k = 0..n/2; the bins above n/2 are their mirror, mag[n-k] == mag[k].
 */
JNIEXPORT jdoubleArray JNICALL
Java_com_raldeza_monitor_FFTWUtils_native_1calculateMagnitudeSpectrum(JNIEnv *env, jclass clazz,
                                                                     jdoubleArray input) {
    jsize n = (*env)->GetArrayLength(env, input);
    jdoubleArray result = (*env)->NewDoubleArray(env, n);
    if (result == NULL || n == 0) {
        return result;
    }
    double *in = fftw_malloc(sizeof(double) * n);
    fftw_complex *out = fftw_malloc(sizeof(fftw_complex) * (n / 2 + 1));
    double *mag = fftw_malloc(sizeof(double) * n);
    (*env)->GetDoubleArrayRegion(env, input, 0, n, in);

    pthread_mutex_lock(&planner);
    fftw_plan plan = fftw_plan_dft_r2c_1d(n, in, out, FFTW_ESTIMATE);
    pthread_mutex_unlock(&planner);
    fftw_execute(plan);
    for (jsize k = 0; k <= n / 2; k++) {
        mag[k] = sqrt(out[k][0] * out[k][0] + out[k][1] * out[k][1]);
    }
    for (jsize k = n / 2 + 1; k < n; k++) {
        mag[k] = mag[n - k];
    }
    (*env)->SetDoubleArrayRegion(env, result, 0, n, mag);

    pthread_mutex_lock(&planner);
    fftw_destroy_plan(plan);
    pthread_mutex_unlock(&planner);
    fftw_free(mag);
    fftw_free(out);
    fftw_free(in);
    return result;
}
