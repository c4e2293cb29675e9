/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served by any registry here):
 * a plain side menu written from MainActivity's and OrderFinalActivity's calls. It takes the
 * activity's content into itself, with a "behind" frame holding the menu under it; toggle()
 * shows the menu by shifting the content right by the menu's width, and hides it again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private View menu;
    private int mode = LEFT;
    /**
     * Touch mode, shadow and fade are stored but have no effect; the real menu uses them for
     * dragging and drawing.
     */
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    /** The menu leaves this much of the content showing: its width is this view's minus the offset. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behind.setPadding(0, 0, behindOffset, 0);
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Puts this menu in place of the activity's content view, which goes above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        above.addView(content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
        behind.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    /** Shows the menu if it is hidden, hides it if it is showing. */
    public void toggle() {
        if (behind.getVisibility() == View.VISIBLE) {
            above.setTranslationX(0);
            behind.setVisibility(View.INVISIBLE);
        } else {
            behind.setVisibility(View.VISIBLE);
            above.setTranslationX(Math.max(0, getWidth() - behindOffset));
        }
    }
}
