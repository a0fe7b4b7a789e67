/* Stand-in for the renderer's knttstage library: no renderer runs here, so no stage (0). */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_brisaro_HOGame_KNTTIntroManager_nativeQueryStage(JNIEnv *env, jclass cls) {
    return 0;
}
