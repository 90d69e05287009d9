/*
 * Reports taps and long presses on RecyclerView rows by watching touch events as they pass through
 * the list. onInterceptTouchEvent finds the row under each event and feeds the event to a gesture
 * detector; a finished single tap then triggers onItemClick. The detector's long-press callback
 * finds the row again and triggers onItemLongClick.
 */
package app.recycler;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import androidx.core.view.GestureDetectorCompat;

/**
 * 列表条目的点击与长按监听
 */
public abstract class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    public RecyclerView recyclerView;
    @NonNull
    public GestureDetectorCompat gestureDetector;

    public RecyclerItemTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the up event of a single tap, which is
                // what triggers onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is raised by the detector's timer rather than inside
                // onInterceptTouchEvent, so the row is found again from the event coordinates.
                View view = RecyclerItemTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {
                    onItemLongClick(view, RecyclerItemTouchListener.this.recyclerView.getChildAdapterPosition(view));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View view = rv.findChildViewUnder(e.getX(), e.getY());
        // With && the detector is only fed events that land on a row, so touches over empty space
        // are ignored.
        if (view != null && gestureDetector.onTouchEvent(e)) {
            onItemClick(view, rv.getChildAdapterPosition(view));
        }
        // Returning false never takes the gesture away from the rows or from scrolling.
        return false;
    }

    public abstract void onItemClick(View view, int position);
    public abstract void onItemLongClick(View view, int position);
}
