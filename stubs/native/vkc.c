/* Stand-in for the native engine's libVKC (its Vulkan check and build flag), which can't be had
 * here. What the device reports comes from the Java system properties device.vulkan (Vulkan
 * supported) and device.debug (a debug build): "true" turns each on, and both default to false. */
#include <jni.h>

static jboolean property(JNIEnv *env, const char *name) {
    jclass booleanClass = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID getBoolean = (*env)->GetStaticMethodID(env, booleanClass, "getBoolean", "(Ljava/lang/String;)Z");
    return (*env)->CallStaticBooleanMethod(env, booleanClass, getBoolean, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jboolean JNICALL
Java_jp_co_valriria_subscription_Disgaearefine_BootActivity_VulkanSupportCheck(JNIEnv *env, jobject self) {
    return property(env, "device.vulkan");
}

JNIEXPORT jboolean JNICALL
Java_jp_co_valriria_subscription_Disgaearefine_BootActivity_IsDebug(JNIEnv *env, jobject self) {
    return property(env, "device.debug");
}

JNIEXPORT jboolean JNICALL
Java_jp_co_valriria_subscription_Disgaearefine_RebootableActivity_VulkanSupportCheck(JNIEnv *env, jobject self) {
    return property(env, "device.vulkan");
}
