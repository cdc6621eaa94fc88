/* Stand-in for the door unit's native client libdoorclient (no registry serves it; the door unit is a
 * device that is not rebuilt): the JNI functions of com.gallera.nativedoorguard.DoorManager.DoorManager.
 * It keeps the session state only: initialize and start succeed, no media flows. */
#include <jni.h>

static int initialized;
static int started;
static int audio_mode;
static int log_level;

#define FN(name) Java_com_gallera_nativedoorguard_DoorManager_DoorManager_##name

JNIEXPORT jboolean JNICALL FN(nativeInitialize)(JNIEnv *env, jobject self) {
    initialized = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeUnitialize)(JNIEnv *env, jobject self) {
    started = 0;
    initialized = 0;
}

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jobject self, jstring ip, jint max_delay,
        jint sample_rate, jint channel, jint bits_per_sample, jint duplex, jlong session_id) {
    if (ip == NULL) {
        return JNI_FALSE;
    }
    started = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject self) {
    started = 0;
}

JNIEXPORT void JNICALL FN(nativeSetAudioMode)(JNIEnv *env, jobject self, jint code) {
    audio_mode = code;
}

JNIEXPORT void JNICALL FN(nativeSetLogLevel)(JNIEnv *env, jobject self, jint level) {
    log_level = level;
}

JNIEXPORT jboolean JNICALL FN(nativeSetSurface)(JNIEnv *env, jobject self, jobject surface) {
    return JNI_TRUE;
}
