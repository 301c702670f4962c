/*
 * Stand-in for the native mms/WMA decoder behind MmsPlayerActivity's native methods (libmms).
 * No mms server or WMA codec can be had here: an "mms://" address opens a session whose decoder
 * makes a steady 440 Hz tone as 16-bit stereo PCM, one 100 ms chunk per wmaDecoder() call, paced
 * in real time; getmmsBytes() hands out the newest chunk. An address with "seconds=N" ends after
 * N seconds: wmaDecoder() then returns 0, as at the end of a stream. Anything else fails to open.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define RATE 22050
#define CHANNELS 2
#define BITS 16
#define FRAMES (RATE / 10)
#define CHUNK (FRAMES * CHANNELS * BITS / 8)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ready_cond = PTHREAD_COND_INITIALIZER;
static short chunk[FRAMES * CHANNELS];
static int opened, ready, left;
static long phase;

#define FN(name) Java_com_bramelia_MmsPlayerActivity_##name

JNIEXPORT jint JNICALL FN(initmms)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	opened = ready = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(openmms)(JNIEnv *env, jobject self, jstring url) {
	const char *s = (*env)->GetStringUTFChars(env, url, NULL);
	int ok = s != NULL && strstr(s, "mms://") != NULL;
	const char *n = ok ? strstr(s, "seconds=") : NULL;
	int chunks = n != NULL ? atoi(n + 8) * 10 : -1;
	if (s != NULL) (*env)->ReleaseStringUTFChars(env, url, s);
	pthread_mutex_lock(&lock);
	opened = ok;
	ready = 0;
	phase = 0;
	left = chunks;
	pthread_mutex_unlock(&lock);
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(wmaDecoder)(JNIEnv *env, jobject self) {
	if (!opened) return -1;
	usleep(100000);
	pthread_mutex_lock(&lock);
	if (left == 0) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	if (left > 0) left--;
	for (int i = 0; i < FRAMES; i++, phase++) {
		short v = (short) (8000 * sin(2 * M_PI * 440 * phase / RATE));
		chunk[2 * i] = chunk[2 * i + 1] = v;
	}
	ready = 1;
	pthread_cond_broadcast(&ready_cond);
	pthread_mutex_unlock(&lock);
	return CHUNK;
}

JNIEXPORT jbyteArray JNICALL FN(getmmsBytes)(JNIEnv *env, jobject self) {
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += 1;
	pthread_mutex_lock(&lock);
	while (!ready && pthread_cond_timedwait(&ready_cond, &lock, &until) == 0) {
	}
	int n = ready ? CHUNK : 0;
	jbyteArray out = (*env)->NewByteArray(env, n);
	if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) chunk);
	ready = 0;
	pthread_mutex_unlock(&lock);
	return out;
}

JNIEXPORT jint JNICALL FN(closemms)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	opened = ready = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(wmasamplerate)(JNIEnv *env, jobject self) { return RATE; }
JNIEXPORT jint JNICALL FN(wmachannels)(JNIEnv *env, jobject self) { return CHANNELS; }
JNIEXPORT jint JNICALL FN(wmabit)(JNIEnv *env, jobject self) { return BITS; }
JNIEXPORT jint JNICALL FN(wmasamplesize)(JNIEnv *env, jobject self) { return CHANNELS * BITS / 8; }
JNIEXPORT jint JNICALL FN(wmabytespersec)(JNIEnv *env, jobject self) { return RATE * CHANNELS * BITS / 8; }
JNIEXPORT jint JNICALL FN(wmaalign)(JNIEnv *env, jobject self) { return CHANNELS * BITS / 8; }
JNIEXPORT jint JNICALL FN(getmmslistsize)(JNIEnv *env, jobject self) { return opened ? 1 : 0; }
