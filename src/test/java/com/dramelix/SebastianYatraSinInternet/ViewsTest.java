/*
 * Checks how AspectRatioImageView measures a 200x100 drawable under each adjust mode and under a
 * width cap taken from a named ancestor. Other tests go through AppHost: the recycler losing its
 * adapter when the activity ends, TextureSizeLimits taken from a hardware canvas, and the bitmap
 * config Glide pre-fills with.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /** An image view of a 200x100 drawable with the given mode flags, capped to half the recycler's width. */
    private static AspectRatioImageView image(String mode, boolean capped)
    {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust_mode, mode);
        if (capped)
        {
            builder.addAttribute(R.attr.parent_id, "@id/recycler").addAttribute(R.attr.width_ratio, "0.5");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both dimensions get the same size and mode, and the result is compared as one "WxH" string
     * so a failure shows both.
     */
    private static void assertMeasured(AspectRatioImageView view, int boxWidth, int boxHeight, int boxMode, int width, int height)
    {
        view.measure(MeasureSpec.makeMeasureSpec(boxWidth, boxMode), MeasureSpec.makeMeasureSpec(boxHeight, boxMode));
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void widthModeDerivesHeightFromTheDrawable()
    {
        // Width 300 is kept and height follows the 2:1 drawable: 300 / 2 = 150, ignoring the 400
        // offered.
        assertMeasured(image("adjust_width", false), 300, 400, MeasureSpec.EXACTLY, 300, 150);
    }

    @Test
    public void heightModeDerivesWidthFromTheDrawable()
    {
        // Height 60 is kept and width follows: 60 * 2 = 120.
        assertMeasured(image("adjust_height", false), 300, 60, MeasureSpec.EXACTLY, 120, 60);
    }

    @Test
    public void bothModesFitInsideTheBox()
    {
        // Within at most 300x120, a full 300 width would need a height of 150, which exceeds 120,
        // so the height limits and the width becomes 120 * 2 = 240.
        assertMeasured(image("adjust_width|adjust_height", false), 300, 120, MeasureSpec.AT_MOST, 240, 120);
    }

    @Test
    public void namedAncestorWithRatioCapsTheBox()
    {
        AspectRatioImageView view = image("adjust_width|adjust_height", true);
        // The 10-pixel padding on each side adds 20 on both axes, so the 190x95 content measures
        // 210x115.
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor's layout width of 420 is what width_ratio 0.5 applies to, even though the
        // view sits one level below, inside parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(420, 420));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        // 420 * 0.5 - 20 padding caps the width at 190, so the 200x100 image scales by 0.95.
        assertMeasured(view, 320, 320, MeasureSpec.EXACTLY, 210, 115);
    }

    @Test
    public void recyclerDropsItsAdapterWhenTheActivityIsDestroyed()
    {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        // The recycler reference is kept past the end, so its adapter can be checked after the
        // activity is gone.
        host.end();
        assertNull(recycler.getAdapter());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hardwareDrawRecordsTextureLimitsAndStopsDrawing()
    {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout)content.getChildAt(0);
        // A RenderNode's recording canvas is hardware accelerated, so drawing the layout into it
        // takes the hardware path that a bitmap canvas would not.
        RenderNode node = new RenderNode("views");
        node.setPosition(0, 0, layout.getWidth(), layout.getHeight());
        RecordingCanvas canvas = node.beginRecording();
        assertTrue(canvas.isHardwareAccelerated());
        layout.draw(canvas);
        node.endRecording();
        // The static limits must equal the maximum bitmap size of the canvas used in that draw,
        // and afterwards the layout is set to skip drawing.
        assertEquals(canvas.getMaximumBitmapWidth(), TextureSizeLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureSizeLimits.maxHeight);
        assertTrue(TextureSizeLimits.maxWidth > 0);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void appGlideDecodesArgb8888()
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Without a config, Glide fills its pool in the config its decode format asks for.
        glide.preFillBitmapPool(new PreFillType.Builder(100));
        // Glide's pre-filling runs as work posted to the main looper, so the looper is idled
        // before the pool is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(glide.getBitmapPool().get(100, 100, Bitmap.Config.ARGB_8888));
    }
}
