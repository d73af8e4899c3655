package jp.co.valriria.subscription.Disgaearefine;

/**
 * The game's activity on the GLES renderer; the manifest names its library, dis1_app.
 */
public class NativeActivityGLES extends RebootableActivity {
}
