// Stand-in for jfeinstein's SlidingMenu (not served here), handing on to androidx's DrawerLayout: menus beside the
// content that show and hide. The primary menu sits on the left (on the right in RIGHT mode), the secondary on the right.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

public class SlidingMenu extends DrawerLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** The menus slide beside the activity's content view (the only style the app uses). */
	public static final int SLIDING_CONTENT = 1;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private boolean slidingEnabled = true;
	private int behindOffset;
	private View menu;
	private View leftMenu;
	private View rightMenu;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** TOUCHMODE_NONE: the content cannot be swiped to open a menu, only the code opens one. */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
		updateLockMode();
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
		updateLockMode();
	}

	/** DrawerLayout draws its own edge, so no shadow is set. */
	public void setShadowWidthRes(int resId) {
	}

	/** How much of the content stays in sight beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		for (View panel : new View[] { leftMenu, rightMenu }) {
			if (panel != null) {
				panel.getLayoutParams().width = menuWidth();
				panel.requestLayout();
			}
		}
	}

	/** How much the content darkens while a menu is open, from 0 to 1. */
	public void setFadeDegree(float degree) {
		setScrimColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
	}

	/** Puts the activity's content view inside this layout, with the menus beside it. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View above = content.getChildAt(0);
		content.removeView(above);
		addView(above, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		if (mode == RIGHT) {
			rightMenu = menu = inflatePanel(layoutResId, rightMenu, Gravity.RIGHT);
		} else {
			leftMenu = menu = inflatePanel(layoutResId, leftMenu, Gravity.LEFT);
		}
	}

	public void setSecondaryMenu(int layoutResId) {
		rightMenu = inflatePanel(layoutResId, rightMenu, Gravity.RIGHT);
	}

	/** Closes the menu that is showing, or else opens the primary menu (the right-hand one in RIGHT mode). */
	public void toggle() {
		if (isMenuShowing()) {
			show(null);
		} else {
			show(mode == RIGHT ? rightMenu : menu);
		}
	}

	/** Opens the right-hand menu. */
	public void showSecondaryMenu() {
		show(rightMenu);
	}

	/** True while either menu is showing. */
	public boolean isMenuShowing() {
		return isOpen(leftMenu) || isOpen(rightMenu);
	}

	public boolean isSecondaryMenuShowing() {
		return isOpen(rightMenu);
	}

	private View inflatePanel(int layoutResId, View old, int gravity) {
		if (old != null) {
			removeView(old);
		}
		View panel = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(panel, new LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT, gravity));
		return panel;
	}

	private int menuWidth() {
		return getResources().getDisplayMetrics().widthPixels - behindOffset;
	}

	/** Opens the given menu and closes the other; null closes both. */
	private void show(View panel) {
		for (View other : new View[] { leftMenu, rightMenu }) {
			if (other != null && other != panel) {
				closeDrawer(other, false);
			}
		}
		if (panel != null) {
			openDrawer(panel, false);
		}
	}

	private boolean isOpen(View panel) {
		return panel != null && isDrawerOpen(panel);
	}

	private void updateLockMode() {
		setDrawerLockMode(slidingEnabled && touchModeAbove != TOUCHMODE_NONE ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
	}
}
