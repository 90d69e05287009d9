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

/**
 * Chainable setters addressed by child view id. Each returns the holder so calls can be strung
 * together.
 */
public interface ViewSetters<VH> {
    
    VH setAdapter2(int viewId, Adapter adapter);
    
    VH setAdapter3(int viewId, RecyclerView.Adapter<?> adapter);
    
    /**
     * Alpha is limited to the range 0 to 1.
     */
    VH setAlpha2(int viewId, @FloatRange(from = 0.0D, to = 1.0D) float value);
    
    VH setBackgroundColor2(int viewId, int color);
    
    VH setBackgroundResource2(int viewId, int resId);
    
    VH setChecked2(int viewId, boolean checked);
    
    VH setColorFilter3(int viewId, int color);
    
    VH setColorFilter2(int viewId, ColorFilter cf);
    
    VH setEnabled2(int viewId, boolean enabled);
    
    VH setImageBitmap2(int viewId, Bitmap bitmap);
    
    VH setImageDrawable2(int viewId, Drawable drawable);
    
    VH setImageResource2(int viewId, int resId);
    
    VH setImageUri(int viewId, Uri imageUri);
    
    VH setMax2(int viewId, int max);
    
    VH setMovementMethod2(int viewId, MovementMethod movementMethod);
    
    VH setOnClickListener2(int viewId, View.OnClickListener listener);
    
    VH setOnLongClickListener2(int viewId, View.OnLongClickListener listener);
    
    VH setOnTouchListener2(int viewId, View.OnTouchListener listener);
    
    VH setProgress2(int viewId, int progress);
    
    VH setRating2(int viewId, float rating);
    
    VH setScaleType2(int viewId, ImageView.ScaleType scaleType);
    
    VH setSelected2(int viewId, boolean selected);
    
    /**
     * Keyed tag. The key must be a resource id, as View.setTag(int, Object) requires.
     */
    VH setTag2(int viewId, int keyId, Object tag);
    
    VH setTag3(int viewId, Object tag);
    
    VH setText2(int viewId, int textResId);
    
    VH setText3(int viewId, CharSequence text);
    
    VH setTextColor2(int viewId, int textColor);
    
    VH setTextColor3(int viewId, ColorStateList colors);
    
    /**
     * Takes the View visibility constants.
     */
    VH setVisibility2(int viewId, int visibility);
}
