/* Stand-in for the game's native engine, built as libdis1_app (GLES) and libdis1_appVK (Vulkan),
 * which can't be had here: it renders nothing and only loads, so that BootActivity's
 * System.loadLibrary finds it. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
