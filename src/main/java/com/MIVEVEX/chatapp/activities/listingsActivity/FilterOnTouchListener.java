/*
 * Turns vertical drags and taps on a view into showing or hiding the filter mask of a
 * ListingsActivity with fade animations. The constructor reads screen size, dimension resources
 * and both animations once and hands the mask to the activity's listings adapter. The activity is
 * held through a WeakReference, so onTouch returns false once it has been collected. ACTION_DOWN
 * stores the start point in raw and view coordinates, and ACTION_UP needs those values to pick
 * drag up (show), drag down (hide) or tap (toggle); ACTION_MOVE only consumes events. Horizontal
 * gestures change nothing.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;

import java.lang.ref.WeakReference;

public class FilterOnTouchListener implements View.OnTouchListener {
    private static final String TAG = "FilterOnTouchListener";
    private static final boolean DEBUG = false;

    /**
     * status is set to START_DRAGGING on ACTION_DOWN and checked during ACTION_MOVE.
     */
    private static final int START_DRAGGING = 0;
    private static final int STOP_DRAGGING = 1;

    private int status;
    /**
     * Raw screen coordinates: x1/y1 at ACTION_DOWN, x2/y2 at ACTION_UP; dx and dy are rewritten on
     * each MOVE and recomputed on UP, so UP never uses a MOVE value.
     */
    private float x1, x2;
    private float y1, y2;
    private float dx, dy;
    private double filterOpenHeight;
    private ListingsArrayAdapter adapter;
    private Animation fadeIn;
    private Animation fadeOut;
    private double height10;
    private double height80;
    private Display display;
    private WeakReference<ListingsActivity> weakActivity;
    private DisplayMetrics metrics;
    /**
     * View-relative points at down and up, used only for the tap distance.
     */
    private Point p1;
    private Point p2;
    private int filterHeightOffsetDp = 80;
    private LinearLayout filterMask;
    private int filterHeightDragOpen;
    private int filterHeightDragClose;

    /**
     * activity must be non-null; it is read back through the WeakReference right after being
     * stored, while the caller still holds it.
     */
    public FilterOnTouchListener(ListingsActivity activity, View dragView) {
        this.weakActivity = new WeakReference<>(activity);
        ListingsActivity a = weakActivity.get();
        this.display = a.getWindowManager().getDefaultDisplay();

        int screenHeight = this.display.getHeight();
        // Fractions of the screen height in pixels; on a 1920 px tall display these are 192 and
        // 1536.
        this.height10 = screenHeight * .10;
        this.height80 = screenHeight * .80;

        this.fadeOut = AnimationUtils.loadAnimation(a, R.anim.fade_out);
        this.fadeIn = AnimationUtils.loadAnimation(a, R.anim.fade_in);

        this.metrics = activity.getResources().getDisplayMetrics();

        this.filterMask = (LinearLayout) activity.findViewById(R.id.filter_mask);

        float filterHeightOpen;
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so the float value of filter_height_open is read
        // rather than a resource id.
        a.getResources().getValue(R.dimen.filter_height_open, outValue, true);
        filterHeightOpen = outValue.getFloat();
        // getDimensionPixelSize rounds to whole pixels, while the close value below uses
        // getDimensionPixelOffset, which truncates.
        this.filterHeightDragOpen = activity.getResources().getDimensionPixelSize(R.dimen.filter_height_drag_open);
        // filterOpenHeight = screen height minus the drag-open offset
        this.filterOpenHeight = screenHeight - this.filterHeightDragOpen;
        this.filterHeightDragClose = activity.getResources().getDimensionPixelOffset(R.dimen.filter_height_drag_close);

        // tell adapter about the filter mask.  this is used in situations
        // where the filter is opened and left in the open state. 
        activity.listingsArrayAdapter.setFilterMask(filterMask);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (DEBUG) Log.d(TAG, "onTouch...");

        ListingsActivity a = weakActivity.get();

        if (a == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (DEBUG) Log.d(TAG, "ACTION_DOWN");
                status = START_DRAGGING;
                // Raw coordinates decide the swipe direction; the view coordinates in p1 decide
                // tap versus drag.
                x1 = event.getRawX();
                y1 = event.getRawY();
                this.p1 = new Point((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (DEBUG) Log.d(TAG, "ACTION_UP");
                x2 = event.getRawX();
                y2 = event.getRawY();
                dx = x2 - x1;
                dy = y2 - y1;
                // Ties go to the vertical branch, so a tap with dx and dy both 0 still reaches the
                // tap test below.
                if (Math.abs(dx) > Math.abs(dy)) {
                    //this is a left or right swipe
                    if (DEBUG) Log.d(TAG, "left or right swipe");
                } else {
                    //up or down swipe
                    if (DEBUG) Log.d(TAG, "up or down swipe");

                    // This gets the difference between the start point of the
                    // drag (p1, populated above) and the end point (p2, below).
                    // If it is greater than maxTapDistance it is a drag, otherwise
                    // it is treated as a click.
                    float maxTapDistance = 15;
                    p2 = new Point((int) event.getX(), (int) event.getY());
                    double diff_x = Math.pow(p1.x - p2.x, 2);
                    double diff_y = Math.pow(p1.y - p2.y, 2);
                    // Euclidean distance between the down and up points, in view pixels.
                    double dist = Math.sqrt(diff_x + diff_y);

                    if (DEBUG)
                        Log.d(TAG, "+++++++++++++++Listing ACTION_UP - drag dist: " + dist + " +++++++++++++++");
                    // Moving 9 px across and 12 px down gives a distance of exactly 15, which is
                    // not greater than maxTapDistance, so it counts as a tap.
                    if (dist > maxTapDistance) {
                        // Screen y grows downward, so a negative dy means the finger moved up, and
                        // the mask fades in.
                        if (dy < 0) {
                            if (DEBUG) Log.d(TAG, "\t this is drag up");
                            filterMask.startAnimation(fadeIn);
                            filterMask.setVisibility(View.VISIBLE);
                        } else {
                            if (DEBUG) Log.d(TAG, "\t this is drag down");
                            filterMask.startAnimation(fadeOut);
                            filterMask.setVisibility(View.GONE);
                        }
                    } else {
                        // A tap toggles the mask: visible becomes gone and gone becomes visible.
                        if (filterMask.getVisibility() == View.VISIBLE) {
                            if (DEBUG)
                                Log.d(TAG, "\t this is <drag> click on the map, and the filter is OPEN...");
                            filterMask.startAnimation(fadeOut);
                            filterMask.setVisibility(View.GONE);
                        } else {
                            if (DEBUG)
                                Log.d(TAG, "\t this is <drag> click on the map, and the filter is NOT open");

                            filterMask.startAnimation(fadeIn);
                            filterMask.setVisibility(View.VISIBLE);
                        }
                    }

                    float scale = a.getResources().getDisplayMetrics().density;

                    if (dy > 0) {
                        int screenHeight = this.display.getHeight();
                        int viewHeight = v.getHeight();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // we are dragging
                if (status == START_DRAGGING) {
                    // These locals shadow the fields; this.x1 and this.y1 still hold the
                    // ACTION_DOWN point.
                    int x1 = (int) event.getRawX();
                    int y1 = (int) event.getRawY();
                    dx = x1 - this.x1;
                    dy = y1 - this.y1;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        //rpm - a left-right swipe.  this should bubble the touch event
                        //up to the underlying layout (listview, grid, etc.)
                        return true;
                    } else {
                        if (DEBUG) Log.d(TAG, "00@MOVE drag");
                        float scale = this.metrics.density;
                    }
                }
                // Every MOVE event is consumed, whether or not a drag is in progress.
                return true;
            default:
                if (DEBUG) Log.e(TAG, "Listing on default...");
        } //end switch (event.getAction())

        // Returning true for ACTION_DOWN keeps the later MOVE and UP events of the gesture coming
        // to this listener.
        return true;
    }
}
