/*
 * Stand-in for the game engine (libpostal2_android.so), which is not part of this project and is
 * not rebuilt here. It implements GameActivity's seven native methods so the game screen can run
 * under a host such as Robolectric: every call is printed on stderr with its arguments, and
 * nativePortUi asks for the credit popup (bit 0) always and for the notice (bit 1) until the
 * notice has been accepted.
 */
#include <jni.h>
#include <stdio.h>

static int notice_accepted;

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativePadDevice(
        JNIEnv *env, jclass cls, jint id, jboolean ok) {
    fprintf(stderr, "engine: pad device id=%d ok=%d\n", id, ok);
}

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativePadButton(
        JNIEnv *env, jclass cls, jint id, jint key, jboolean down) {
    fprintf(stderr, "engine: pad button id=%d key=%d down=%d\n", id, key, down);
}

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativePadAxes(
        JNIEnv *env, jclass cls, jint id, jfloat lx, jfloat ly, jfloat rx, jfloat ry,
        jfloat lt, jfloat rt, jfloat hx, jfloat hy) {
    fprintf(stderr, "engine: pad axes id=%d l=%.2f,%.2f r=%.2f,%.2f lt=%.2f rt=%.2f hat=%.2f,%.2f\n",
            id, lx, ly, rx, ry, lt, rt, hx, hy);
}

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativePadReset(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: pad reset\n");
}

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativeResumed(
        JNIEnv *env, jclass cls, jboolean active) {
    fprintf(stderr, "engine: resumed=%d\n", active);
}

JNIEXPORT jint JNICALL Java_org_obdania_launcher_GameActivity_nativePortUi(JNIEnv *env, jclass cls) {
    return notice_accepted ? 1 : 3;
}

JNIEXPORT void JNICALL Java_org_obdania_launcher_GameActivity_nativePortNoticeAccepted(
        JNIEnv *env, jclass cls) {
    notice_accepted = 1;
    fprintf(stderr, "engine: notice accepted\n");
}
