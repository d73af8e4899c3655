package jp.co.valriria.subscription.Disgaearefine;

/**
 * State shared with the native engine through JNI.
 */
public class JniFunctions {
    /** Whether the game runs on Vulkan; set by BootActivity and by each native activity's start. */
    public static boolean s_isVulkanSupport = false;
}
