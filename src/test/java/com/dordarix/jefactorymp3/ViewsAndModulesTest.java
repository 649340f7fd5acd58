/*
 * Robolectric tests for three pieces of the app. AspectRatioImageView must size itself from its
 * drawable's proportions, optionally capped by a reference ancestor. DetachingRecyclerView must
 * drop its adapter once removed from the window. Glide's manifest parsing must find
 * GlideConfiguration and apply its decode format. Two helpers build the image view from an
 * attribute set and measure any view with exact specs.
 */
package com.dordarix.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Jobs 16 to 18: the views used by the layouts and the Glide module found from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndModulesTest {

    private static AspectRatioImageView imageView(Context context, String flags, String heightRatio,
                                                  String widthRatio, int referenceId, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, flags)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, referenceId == View.NO_ID ? "@null" : "@id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // The drawable is given after construction, so the view reads its intrinsic size at
        // measure time rather than from the attributes.
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Both specs are EXACTLY, so any asserted size that differs from them shows the view
     * overriding its parent's demand.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewSizesFromTheDrawableAndItsReference() {
        Context context = RuntimeEnvironment.getApplication();
        // both flags: the smaller factor fits the drawable, 100x50 in 300x300 gives 300x150
        AspectRatioImageView both = imageView(context, "width|height", "1", "1", View.NO_ID, 100, 50);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // in a vertically scrolling container the height is unspecified: the width alone fits it
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With the height UNSPECIFIED, only the exact width of 300 constrains the view, and 300 *
        // 50 / 100 gives the same 150 as the two-flag fit above.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // width only: the height follows the width, the width spec passes through
        AspectRatioImageView width = imageView(context, "width", "1", "1", View.NO_ID, 100, 50);
        measure(width, 200, 999);
        assertEquals(200, width.getMeasuredWidth());
        // A width of 200 at the drawable's 100:50 gives 200 * 50 / 100 = 100, ignoring the exact
        // 999.
        assertEquals(100, width.getMeasuredHeight());
        // height only: the width follows the height
        AspectRatioImageView height = imageView(context, "height", "1", "1", View.NO_ID, 100, 50);
        measure(height, 999, 80);
        // A height of 80 at 100:50 gives 80 * 100 / 50 = 160 for the width.
        assertEquals(160, height.getMeasuredWidth());
        assertEquals(80, height.getMeasuredHeight());

        // a reference ancestor of fixed width 400 at ratio 0.5 caps the width at 200
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        FrameLayout middle = new FrameLayout(context);
        // The intermediate frame puts the image view two levels below the reference, so the
        // reference is an ancestor rather than the direct parent.
        reference.addView(middle, new ViewGroup.LayoutParams(400, 400));
        // The reference's width of 400 is set through layout params, and the reference itself is
        // never measured.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = imageView(context, "width|height", "0.5", "0.5", R.id.recycler, 100, 100);
        middle.addView(capped);
        measure(capped, 300, 300);
        // A width of 400 * 0.5 = 200 wins over the exact 300, and the square 100x100 drawable
        // makes the height 200 too.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(200, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // A set-up activity supplies a real window, so adding and removing views fires attach and
        // detach events.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the adapter content to lay out while the list is attached.
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list detaches it from the window, and the next assertion expects the
        // adapter to have been cleared then.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        boolean found = false;
        // ManifestParser instantiates the modules declared in the manifest, and |= keeps found
        // true once any of them is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(context).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        // getDecodeFormat is not public, so it is reached through reflection with setAccessible.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton with the manifest modules applied, and the check expects
        // their decode format to be PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
