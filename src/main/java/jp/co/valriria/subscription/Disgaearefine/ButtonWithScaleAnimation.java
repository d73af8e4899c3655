/*
 * Scales the button to 0.9 on touch down and back to 1 on up or cancel, each over 80 ms, before
 * handing every event to Button.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button that shrinks while pressed and springs back on release or cancel. The touch still goes
 * to Button, so its click listener fires as usual.
 */
public class ButtonWithScaleAnimation extends Button {
    private static final float PRESSED_SCALE = 0.9f;
    private static final long DURATION_MS = 80;

    public ButtonWithScaleAnimation(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index bits. Moves and any other actions leave the
        // scale as it is.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new animate() call on scale replaces one still running, so a quick tap
                // reverses mid-shrink.
                animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION_MS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS);
                break;
        }
        return super.onTouchEvent(event);
    }
}
