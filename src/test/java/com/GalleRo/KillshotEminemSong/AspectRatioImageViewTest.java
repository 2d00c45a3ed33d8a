/*
 * Checks how AspectRatioImageView sizes itself against a 200x100 drawable, a 2:1 ratio, under
 * different measure specs and under its adjust, referenceView and widthRatio attributes. Each case
 * builds a fresh view through view(), measures it through measure() and compares the resulting
 * "WxH" text. Where the view should not adjust, a plain ImageView is the baseline.
 */
package com.GalleRo.KillshotEminemSong;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own MainActivity for context and
     * window.
     */
    Activity a = Robolectric.setupActivity(MainActivity.class);

    ImageView view(AttributeSetBuilder attrs, boolean drawable) {
        ImageView v = new AspectRatioImageView(a, attrs.build());
        if (drawable) {
            GradientDrawable d = new GradientDrawable();
            // The intrinsic 200x100 size gives the drawable its 2:1 ratio.
            d.setSize(200, 100);
            v.setImageDrawable(d);
        }
        return v;
    }

    static String measure(ImageView v, int w, int wMode, int h, int hMode) {
        v.measure(makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void measuresToDrawableRatio() {
        AttributeSetBuilder both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height");
        // Width 400 at most and height 300 at most: the full width at 2:1 needs 200 high, which
        // fits, so 400x200.
        assertEquals("400x200", measure(view(both, true), 400, AT_MOST, 300, AT_MOST));
        // In a vertical list the height is unbounded: the width alone sets the scale.
        assertEquals("400x200", measure(view(both, true), 400, AT_MOST, 0, UNSPECIFIED));
        AttributeSetBuilder width = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width");
        // Only the width flag, with an exact 300: the height follows as 300 / 2 = 150.
        assertEquals("300x150", measure(view(width, true), 300, EXACTLY, 0, UNSPECIFIED));
    }

    @Test
    public void referenceAncestorCapsWidth() {
        ImageView v = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5"), true);
        // Horizontal padding of 20 in all comes off the width before the ratio gives the height.
        v.setPadding(10, 0, 10, 0);
        FrameLayout reference = new FrameLayout(a);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(800, 1000));
        FrameLayout inner = new FrameLayout(a);
        reference.addView(inner);
        inner.addView(v);
        // The reference is 800 wide, so a ratio of 0.5 caps the view at 400 although the spec
        // allows 1000. Its content is then 400 - 20 = 380 wide, giving 380 / 2 = 190 high.
        measure(v, 1000, AT_MOST, 1000, AT_MOST);
        assertEquals(380, v.getMeasuredWidth() - 20);
        assertEquals(190, v.getMeasuredHeight());
        // A reference id that no ancestor has leaves the spec alone, up to the window's root.
        ImageView unrelated = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/text1").addAttribute(R.attr.widthRatio, "0.5"), true);
        // Attached to the window so the ancestor search runs up to the root and finds no text1.
        a.setContentView(unrelated);
        assertEquals("400x200", measure(unrelated, 400, AT_MOST, 300, AT_MOST));
    }

    @Test
    public void withoutDrawableOrFlagsMeasuresAsImageView() {
        AttributeSetBuilder none = Robolectric.buildAttributeSet();
        AttributeSetBuilder both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height");
        ImageView plain = new ImageView(a);
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        plain.setImageDrawable(d);
        // What ImageView itself measures for the same drawable and specs.
        String expected = measure(plain, 400, AT_MOST, 300, AT_MOST);
        assertEquals(expected, measure(view(none, true), 400, AT_MOST, 300, AT_MOST));
        // With flags but no drawable the view measures as an empty ImageView.
        assertEquals(measure(new ImageView(a), 400, AT_MOST, 300, AT_MOST), measure(view(both, false), 400, AT_MOST, 300, AT_MOST));
    }
}
