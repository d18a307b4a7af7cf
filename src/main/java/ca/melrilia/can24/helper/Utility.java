package ca.melrilia.can24.helper;

import android.app.Activity;
import android.view.WindowManager;

public class Utility
{
    /**
     * Hide the keyboard from the screen
     * @param activity  parent activity
     */
    public static final void hideSoftKeyboard(Activity activity)
    {
        // Sets the window's input mode, so the keyboard stays hidden on later focus changes too,
        // not just now.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
