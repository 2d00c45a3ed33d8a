/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, growing or shrinking
 * along the sides picked by the adjust attribute. The constructor reads the attributes once into
 * final fields. onMeasure first works out the room left after padding. It may then shrink that
 * room to a fraction of a named ancestor's size. Last, it turns the result into EXACTLY measure
 * specs for ImageView's own measuring. When there is no drawable, or the drawable reports no
 * usable intrinsic size, measuring falls through to plain ImageView behaviour.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int referenceViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with a default style of 0, so only the XML attributes and theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 1 adjusts width, 2 adjusts height, 3 does both. The default 0
        // measures like a plain ImageView.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID, the value when the attribute is absent, turns off the ancestor cap in onMeasure.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0. Their float values are widened to double.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int padding_h = getPaddingLeft() + getPaddingRight();
        int padding_v = getPaddingTop() + getPaddingBottom();
        // This is the room for the drawable itself. It goes negative when padding is larger than
        // the spec size.
        double max_width = ((double) MeasureSpec.getSize(widthMeasureSpec)) - ((double) padding_h);
        double max_height = ((double) MeasureSpec.getSize(heightMeasureSpec)) - ((double) padding_v);
        // The ancestor cap is skipped when no reference id is set or when both ratios are 1.0.
        if (!(this.referenceViewId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            ViewParent parent = getParent();
            // The walk ends at the window's root, whose parent is not a View.
            while (parent instanceof View) {
                View view = (View) parent;
                // Only the nearest ancestor with the matching id is used. The loop breaks on the
                // first match even when its layout params are null.
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double ref_width_padding;
                        double refHeight;
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured width, which is 0 if the
                        // ancestor has not been measured yet.
                        if (params.width > 0) {
                            ref_width_padding = (double) params.width;
                        } else {
                            ref_width_padding = (double) view.getMeasuredWidth();
                        }
                        // Example: widthRatio 0.5, a reference 600 px wide and 20 px of horizontal
                        // padding give a cap of 280.
                        double dwidth = (this.widthRatio * ref_width_padding) - ((double) padding_h);
                        if (params.height > 0) {
                            refHeight = (this.heightRatio * ((double) params.height)) - ((double) padding_v);
                        } else {
                            refHeight = (this.heightRatio * ((double) view.getMeasuredHeight())) - ((double) padding_v);
                        }
                        double dheight = refHeight;
                        // The cap can only shrink the room, never enlarge it. A non-positive
                        // candidate, such as one from an unmeasured ancestor, is ignored.
                        if (dwidth > 0.0d && max_width > dwidth) {
                            max_width = dwidth;
                        }
                        if (dheight > 0.0d && max_height > dheight) {
                            max_height = dheight;
                        }
                    }
                    break;
                } else {
                    parent = view.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth && this.adjustHeight) {
            double h = (double) drawable.getIntrinsicHeight();
            double w = (double) drawable.getIntrinsicWidth();
            if (h <= 0.0d || w <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller of the two scale factors keeps the image inside both bounds. Example:
            // room 400x300 and drawable 200x100 give min(2, 3) = 2, so 400x200 plus padding.
            // An UNSPECIFIED side is no bound; with neither bounded the drawable keeps its size.
            // Adding 0.5 rounds to the nearest pixel.
            double ratio = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(max_width / w),
                    heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(max_height / h));
            // Both modes being UNSPECIFIED leaves the ratio infinite.
            if (Double.isInfinite(ratio)) {
                ratio = 1.0d;
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((w * ratio) + 0.5d)) + padding_h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((h * ratio) + 0.5d)) + padding_v, MeasureSpec.EXACTLY));
        } else if (this.adjustWidth) {
            double h = (double) drawable.getIntrinsicHeight();
            double w = (double) drawable.getIntrinsicWidth();
            // The width spec passes through unchanged and the height is derived from the available
            // width. Example: 300 px of room and a 200x100 drawable give a height of 150 plus
            // vertical padding.
            if (w > 0.0d) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((max_width * h) / w) + 0.5d)) + padding_v, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.adjustHeight) {
            double h = (double) drawable.getIntrinsicHeight();
            double w = (double) drawable.getIntrinsicWidth();
            // This mirrors the branch above: the height spec passes through and the width is
            // derived from the available height. Example: 150 px of room and a 200x100 drawable
            // give a width of 300 plus horizontal padding.
            if (h > 0.0d) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((max_height * w) / h) + 0.5d)) + padding_h, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
