package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog showing a layout at the given edge of the screen (0 width or height: fill the width, wrap the height).
 */
public class BottomDialog extends Dialog {

    public BottomDialog(Context context, int width, int height, int layout, int theme, int gravity, int animation) {
        super(context, theme);
        setContentView(layout);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
        params.height = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
        params.gravity = gravity;
        params.windowAnimations = animation;
        window.setAttributes(params);
    }
}
