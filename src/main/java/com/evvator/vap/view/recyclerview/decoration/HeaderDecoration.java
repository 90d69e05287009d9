/*
 * Adds a header that is drawn before the first adapter item of a RecyclerView and scrolls with it.
 * getItemOffsets opens a gap before item 0 equal to the header's size. onDrawOver then paints the
 * header into that gap by moving the canvas. Both paths share a single inflated and measured
 * header view from getHeader.
 */
package com.evvator.vap.view.recyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

public class HeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Built on first use by getHeader and reused after that, so its size is fixed by the parent's
     * dimensions at that moment.
     */
    private View mHeader;
    private Context mContext;
    private int mLayout;
    /**
     * Compared only with RecyclerView.VERTICAL, so any other value behaves as horizontal.
     */
    private final int mOrientation;

    public HeaderDecoration(Context context, int orientation, int layout) {
        this.mContext = context;
        this.mOrientation = orientation;
        this.mLayout = layout;
    }

    // Inflates, measures and lays out the header once, sized against the parent along the scroll axis.
    private View getHeader(RecyclerView parent) {
        if (mHeader == null) {
            mHeader = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
            if (mHeader.getLayoutParams() == null) {
                mHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int widthSpec;
            int heightSpec;
            // The cross axis is forced to the parent size, and the scroll axis is left unspecified
            // so the header takes its natural length.
            if (mOrientation == RecyclerView.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }
            // Subtracts the parent padding. For example, with a parent width of 1080, padding of
            // 16 on each side and MATCH_PARENT, the spec becomes exactly 1048.
            int widthMeasureSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft()
                    + parent.getPaddingRight(), mHeader.getLayoutParams().width);
            int heightMeasureSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop()
                    + parent.getPaddingBottom(), mHeader.getLayoutParams().height);
            mHeader.measure(widthMeasureSpec, heightMeasureSpec);
            // Laid out at the origin, because onDrawOver places the header by translating the
            // canvas.
            mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
        }
        return mHeader;
    }

    @Override
    public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position returns -1 here and gets no offset.
        if (position == 0) {
            if (mOrientation == RecyclerView.VERTICAL) {
                rect.set(0, getHeader(parent).getMeasuredHeight(), 0, 0);
            } else {
                rect.set(getHeader(parent).getMeasuredWidth(), 0, 0, 0);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        // Saving and restoring keeps the translation from affecting other drawing.
        int saveCount = c.save();
        if (parent.getChildCount() > 0) {
            View view = parent.getChildAt(0);
            int position = parent.getChildAdapterPosition(view);
            // Item 0 is not the first child, so the header has scrolled away and nothing is drawn.
            if (position != 0) {
                c.restoreToCount(saveCount);
                return;
            }
            // Place the header directly before the first item so it scrolls with the list.
            if (mOrientation == RecyclerView.VERTICAL) {
                // If the first item's top is 120 and the header is 200 tall, the shift is -80 and
                // the header is partly clipped.
                c.translate(0, view.getTop() - getHeader(parent).getHeight());
            } else {
                c.translate(view.getLeft() - getHeader(parent).getWidth(), 0);
            }
        }
        // With no children, the header is drawn untranslated at the top left.
        getHeader(parent).draw(c);
        c.restoreToCount(saveCount);
    }
}
