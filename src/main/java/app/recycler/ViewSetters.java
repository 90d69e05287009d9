/*
 * Declares the setters a holder offers for changing a child view, chosen by its id. Each setter
 * returns VH, so an implementation can return itself, as SparseViewHolder does. A holder can then
 * be set up in one typed chain of calls without casts.
 */
package app.recycler;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.FloatRange;

public interface ViewSetters<VH> {
    
    /**
     * For list-style AdapterViews that take an android.widget.Adapter; the overload below takes a
     * RecyclerView adapter.
     */
    VH setAdapter(int viewId, Adapter adapter);
    
    VH setAdapter(int viewId, RecyclerView.Adapter<?> adapter);
    
    VH setAlpha(int viewId, @FloatRange(from = 0.0D, to = 1.0D) float value);
    
    VH setBackgroundColor(int viewId, int color);
    
    VH setBackgroundResource(int viewId, int resId);
    
    VH setChecked(int viewId, boolean checked);
    
    /**
     * Takes a color value, while the next overload takes a ready-made ColorFilter.
     */
    VH setColorFilter(int viewId, int color);
    
    VH setColorFilter(int viewId, ColorFilter cf);
    
    VH setEnabled(int viewId, boolean enabled);
    
    VH setImageBitmap(int viewId, Bitmap bitmap);
    
    VH setImageDrawable(int viewId, Drawable drawable);
    
    VH setImageResource(int viewId, int resId);
    
    VH setImageUri(int viewId, Uri imageUri);
    
    VH setMax(int viewId, int max);
    
    VH setMovementMethod(int viewId, MovementMethod movementMethod);
    
    VH setOnClickListener(int viewId, View.OnClickListener listener);
    
    VH setOnLongClickListener(int viewId, View.OnLongClickListener listener);
    
    VH setOnTouchListener(int viewId, View.OnTouchListener listener);
    
    VH setProgress(int viewId, int progress);
    
    VH setRating(int viewId, float rating);
    
    VH setScaleType(int viewId, ImageView.ScaleType scaleType);
    
    VH setSelected(int viewId, boolean selected);
    
    /**
     * The keyed tag is stored beside the plain tag and does not replace it.
     */
    VH setTag(int viewId, int keyId, Object tag);
    
    VH setTag(int viewId, Object tag);
    
    /**
     * An int here is read as a string resource id, so a number meant to be shown must be turned
     * into text first.
     */
    VH setText(int viewId, int textResId);
    
    VH setText(int viewId, CharSequence text);
    
    /**
     * Takes a color value; the ColorStateList overload sets colors per view state.
     */
    VH setTextColor(int viewId, int textColor);
    
    VH setTextColor(int viewId, ColorStateList colors);
    
    VH setVisibility(int viewId, int visibility);
}
