package com.evretec.airplane.sounds;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar (title, up button, its
 * colour), and declares what each screen tells about itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentReachability {
        /**
         * True when the screen was opened from another screen of its task, which up returns to.
         *
         * @param style the design of the up button; the soundboard's one design needs no check
         */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
                return;
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            if (!getHandleCustomWindowColor()) {
                TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
                int color = a.getColor(0, Color.WHITE);
                a.recycle();
                onToolbarSwatchReady(color, brightness(color));
            }
        }
    }

    /**
     * The perceived brightness of a colour, 0 (black) to 255 (white).
     */
    private static int brightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours its window itself; otherwise it is told the action bar's
     * colour through onToolbarSwatchReady.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int color, int brightnessLevel);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Loads ads that wait until the screen is shown; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the screen's onCreateOptionsMenu once it has inflated its own items.
     *
     * @param addUpItems whether the base adds items of its own; it has none to add
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addUpItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
