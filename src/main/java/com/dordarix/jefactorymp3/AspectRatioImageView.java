/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. XML attributes, read once in the
 * constructor, say which sides follow the available space and, optionally, which ancestor view and
 * ratio cap that space. onMeasure first takes the size the parent offers minus padding, shrinks it
 * to a fraction of the matched ancestor's size, then scales the drawable to fit and passes exact
 * measure specs to ImageView's own measuring. With no drawable, a zero intrinsic side or no match
 * flag set, measuring falls back to ImageView unchanged.
 */
package com.dordarix.jefactorymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of aspectMatch sets matchWidth and bit 2 sets matchHeight, so a value of 3 sets both;
	 * the ratios default to 1 and the reference id defaults to View.NO_ID.
	 */
	private final boolean matchWidth, matchHeight;
	private final int referenceViewId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        // defStyle is passed as the default style attribute, so a theme can supply these values;
        // the TypedArray must be recycled once read, as done below.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        int siblingDependencies = attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
        
        matchWidth = ((siblingDependencies & 1) == 1);
        matchHeight = ((siblingDependencies & 2) == 2);
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        attributes.recycle();        
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// limit the available size by the reference view, if one is set together with a ratio
		if(referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// traverse up the tree to see if we find our reference view
			ViewParent parent = this.getParent();
			while(true) {
				View parentView = (View) parent;
				if(parentView == null)
					break;
				if(parentView.getId() == referenceViewId){
					// found!
					ViewGroup.LayoutParams parms = parentView.getLayoutParams();
					if(parms != null) {
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so those fall back to the
						// ancestor's last measured width. Example: a measured width of 400, a
						// widthRatio of 0.5 and 20 px of own padding give 180.
						double referenceWidth = parms.width > 0 ? parms.width : parentView.getMeasuredWidth();
						referenceWidth *= widthRatio;
						referenceWidth -= paddingWidth;
						
						double referenceHeight = parms.height > 0 ? parms.height : parentView.getMeasuredHeight();
						referenceHeight *= heightRatio;
						referenceHeight -= paddingHeight;
						
						// The reference only ever narrows the space: a non-positive result, or one
						// larger than what the parent offered, leaves the offered size in place.
						if((referenceWidth > 0) && (availableWidth > referenceWidth)) {
							availableWidth = referenceWidth;
						}
						if((referenceHeight > 0) && (availableHeight > referenceHeight)) {
							availableHeight = referenceHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		// scale the drawable's intrinsic size to the available space ourselves
		
		Drawable drawable = this.getDrawable();
		if(drawable != null) {
			if(matchWidth && matchHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if((drawableWidth > 0) && (drawableHeight > 0)) {
					double widthDifference = availableWidth/drawableWidth;
					double heightDifference = availableHeight/drawableHeight;
					
					// Taking the smaller factor fits the whole drawable in both directions.
					// Example: a 100x50 drawable in 300x300 gives factors 3 and 6, so it scales by
					// 3 to 300x150. An unspecified side, as in a scrolling container, sets no bound,
					// so only the other side's factor counts.
					double factor = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(widthDifference)
							: widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(heightDifference)
							: Math.min(Math.abs(widthDifference), Math.abs(heightDifference));
					drawableWidth *= factor;
					drawableHeight *= factor;
					
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because the scaling ran on the content area only.
					int width = ((int)(drawableWidth + 0.5)) + paddingWidth;
					int height = ((int)(drawableHeight + 0.5)) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(matchWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if(drawableWidth > 0) {
					// Only the width drives scaling here: the parent's width spec passes through
					// unchanged and the height is fixed from the drawable's ratio. Example: a
					// 200x100 drawable with 400 px available gets factor 2 and a content height of
					// 200.
					double factor = availableWidth/drawableWidth;
					double drawableHeight = drawable.getIntrinsicHeight();
					drawableHeight *= factor;
										
					int height = ((int)(drawableHeight + 0.5)) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(matchHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0) {
					// Mirror of the width case: the height spec passes through and the width
					// follows the drawable's ratio.
					double factor = availableHeight/drawableHeight;
					double drawableWidth = drawable.getIntrinsicWidth();
					drawableWidth *= factor;
										
					int width = ((int)(drawableWidth + 0.5)) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}	
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}

}
