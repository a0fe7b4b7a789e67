/*
 * Stand-in for the knttstage library, which asks the engine's renderer for the stage texture.
 * No renderer runs here, so it always reports no stage (0).
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_brisaro_HOGame_KNTTIntroManager_nativeQueryStage(JNIEnv *env, jclass cls) {
    return 0;
}
