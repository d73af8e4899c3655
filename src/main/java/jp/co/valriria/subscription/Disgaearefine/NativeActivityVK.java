package jp.co.valriria.subscription.Disgaearefine;

/**
 * The game's activity on the Vulkan renderer; the manifest names its library, dis1_appVK.
 */
public class NativeActivityVK extends RebootableActivity {
}
