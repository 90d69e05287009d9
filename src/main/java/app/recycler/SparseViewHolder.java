/*
 * A row holder that finds child views by id and caches them in a SparseArray, then sets common
 * properties on them through the chainable setters of ViewSetters. Every setter goes through
 * getView, which checks the cache first, falls back to findViewById on the row, and stores only
 * the views it finds. Setters that need a specific widget cast the found view to that type, and
 * each setter returns this.
 */
package app.recycler;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.method.MovementMethod;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.FloatRange;

public class SparseViewHolder extends RecyclerView.ViewHolder implements ViewSetters<SparseViewHolder> {
    /**
     * Keyed by view id and filled lazily by getView; entries are never removed, since a holder
     * keeps the same row view.
     */
    public final SparseArray<View> views = new SparseArray<>();

    public SparseViewHolder(View itemView) {
        super(itemView);
    }

    public static SparseViewHolder create(View itemView) {
        // The same as the constructor, and usable as a method reference that takes a View.
        return new SparseViewHolder(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // An id that is not found returns null and is searched again on every call, because only
        // hits are cached.
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }

        return (T)view;
    }
    
    @Override
    public SparseViewHolder setAdapter(int viewId, Adapter adapter) {
        ((AdapterView)this.getView(viewId)).setAdapter(adapter);
        return this;
    }
    
    @Override
    public SparseViewHolder setAdapter(int viewId, RecyclerView.Adapter<?> adapter) {
        ((RecyclerView)this.getView(viewId)).setAdapter(adapter);
        return this;
    }
    
    @Override
    public SparseViewHolder setAlpha(int viewId, @FloatRange(from = 0.0D, to = 1.0D) float value) {
        // FloatRange only marks the expected range for lint checks; the value is passed through
        // unchanged.
        this.getView(viewId).setAlpha(value);
        return this;
    }
    
    @Override
    public SparseViewHolder setBackgroundColor(int viewId, int color) {
        this.getView(viewId).setBackgroundColor(color);
        return this;
    }
    
    @Override
    public SparseViewHolder setBackgroundResource(int viewId, int resId) {
        this.getView(viewId).setBackgroundResource(resId);
        return this;
    }
    
    @Override
    public SparseViewHolder setChecked(int viewId, boolean checked) {
        ((Checkable)this.getView(viewId)).setChecked(checked);
        return this;
    }
    
    @Override
    public SparseViewHolder setColorFilter(int viewId, int color) {
        ((ImageView)this.getView(viewId)).setColorFilter(color);
        return this;
    }
    
    @Override
    public SparseViewHolder setColorFilter(int viewId, ColorFilter cf) {
        ((ImageView)this.getView(viewId)).setColorFilter(cf);
        return this;
    }
    
    @Override
    public SparseViewHolder setEnabled(int viewId, boolean enabled) {
        this.getView(viewId).setEnabled(enabled);
        return this;
    }
    
    @Override
    public SparseViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ((ImageView)this.getView(viewId)).setImageBitmap(bitmap);
        return this;
    }
    
    @Override
    public SparseViewHolder setImageDrawable(int viewId, Drawable drawable) {
        ((ImageView)this.getView(viewId)).setImageDrawable(drawable);
        return this;
    }
    
    @Override
    public SparseViewHolder setImageResource(int viewId, int resId) {
        ((ImageView)this.getView(viewId)).setImageResource(resId);
        return this;
    }
    
    @Override
    public SparseViewHolder setImageUri(int viewId, Uri imageUri) {
        ((ImageView)this.getView(viewId)).setImageURI(imageUri);
        return this;
    }
    
    @Override
    public SparseViewHolder setMax(int viewId, int max) {
        ((ProgressBar)this.getView(viewId)).setMax(max);
        return this;
    }
    
    @Override
    public SparseViewHolder setMovementMethod(int viewId, MovementMethod movementMethod) {
        ((TextView)this.getView(viewId)).setMovementMethod(movementMethod);
        return this;
    }
    
    @Override
    public SparseViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        this.getView(viewId).setOnClickListener(listener);
        return this;
    }
    
    @Override
    public SparseViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        this.getView(viewId).setOnLongClickListener(listener);
        return this;
    }
    
    @Override
    public SparseViewHolder setOnTouchListener(int viewId, View.OnTouchListener listener) {
        this.getView(viewId).setOnTouchListener(listener);
        return this;
    }
    
    @Override
    public SparseViewHolder setProgress(int viewId, int progress) {
        ((ProgressBar)this.getView(viewId)).setProgress(progress);
        return this;
    }
    
    @Override
    public SparseViewHolder setRating(int viewId, float rating) {
        ((RatingBar)this.getView(viewId)).setRating(rating);
        return this;
    }
    
    @Override
    public SparseViewHolder setScaleType(int viewId, ImageView.ScaleType scaleType) {
        ((ImageView)this.getView(viewId)).setScaleType(scaleType);
        return this;
    }
    
    @Override
    public SparseViewHolder setSelected(int viewId, boolean selected) {
        this.getView(viewId).setSelected(selected);
        return this;
    }
    
    @Override
    public SparseViewHolder setTag(int viewId, int keyId, Object tag) {
        // The key must be an id resource, because View.setTag(int, Object) rejects other keys; the
        // keyed tag sits beside the plain tag.
        this.getView(viewId).setTag(keyId, tag);
        return this;
    }
    
    @Override
    public SparseViewHolder setTag(int viewId, Object tag) {
        this.getView(viewId).setTag(tag);
        return this;
    }
    
    @Override
    public SparseViewHolder setText(int viewId, int textResId) {
        ((TextView)this.getView(viewId)).setText(textResId);
        return this;
    }
    
    @Override
    public SparseViewHolder setText(int viewId, CharSequence text) {
        ((TextView)this.getView(viewId)).setText(text);
        return this;
    }
    
    @Override
    public SparseViewHolder setTextColor(int viewId, int textColor) {
        ((TextView)this.getView(viewId)).setTextColor(textColor);
        return this;
    }
    
    @Override
    public SparseViewHolder setTextColor(int viewId, ColorStateList colors) {
        ((TextView)this.getView(viewId)).setTextColor(colors);
        return this;
    }
    
    @Override
    public SparseViewHolder setVisibility(int viewId, int visibility) {
        // Expects View.VISIBLE, View.INVISIBLE or View.GONE.
        this.getView(viewId).setVisibility(visibility);
        return this;
    }
}
