/*
 * An ImageView that resizes its measured box to follow the drawable's intrinsic proportions. The
 * constructor reads the styled attributes once into final fields, and onMeasure then works in four
 * steps. It subtracts padding from the offered size, optionally caps that space to a fraction of a
 * named ancestor's size, turns the drawable's proportions into EXACTLY specs, and hands them to
 * super.onMeasure. With no drawable, no adjust flag, or a non-positive intrinsic size on the side
 * in use, the incoming specs pass through unchanged.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust_mode is read as a bitmask: value 1 sets only adjustWidth, 2 only adjustHeight, 3
		// both, and the default 0 neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust_mode, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust_mode, 0) & 2) == 2;
		// NO_ID means no ancestor is named, which turns off the ancestor cap below.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parent_id, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        int totalPaddingHorizontal = getPaddingLeft() + getPaddingRight();
        int totalPaddingVertical = getPaddingTop() + getPaddingBottom();
        // The space left for the image once padding is removed; it can go negative when padding
        // exceeds the offered size.
        double totalWidth = MeasureSpec.getSize(widthMeasureSpec) - totalPaddingHorizontal;
        double totalHeight = MeasureSpec.getSize(heightMeasureSpec) - totalPaddingVertical;
        
        // No borrar esta sección.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) { // Ajustar según el tamaño del ancestro.
        	// Walks up getParent() until it finds a view whose id equals parentId; if the chain
        	// yields null first, ancestor ends null and no cap applies.
        	View ancestor = null;
        	ViewParent parentView = getParent();
        	do {
	        	ancestor = (View)parentView;
	        	if (ancestor != null) {
	        		if(ancestor.getId() == parentId) {
	        			break;
	        		} else {
	        			parentView = ancestor.getParent();
	        		}
	        	}
        	} while (ancestor != null);
        	if (ancestor != null) {
        		ViewGroup.LayoutParams params = ancestor.getLayoutParams();
        		if (params != null) {
        			double w = -1, h = -1;
        			// A positive layout width is a fixed pixel size, while MATCH_PARENT and
        			// WRAP_CONTENT are negative, so those fall back to the ancestor's last
        			// measured width. For example, with an ancestor 1000 wide, widthRatio 0.5 and
        			// padding 20, w becomes 480.
        			if (params.width > 0) {
        				w = (params.width * widthRatio) - totalPaddingHorizontal;
        			} else {
        				w = (ancestor.getMeasuredWidth() * widthRatio) - totalPaddingHorizontal;
        			}
        			if (params.height > 0) {
        				h = (params.height * heightRatio) - totalPaddingVertical;
        			} else {
        				h = (ancestor.getMeasuredHeight() * heightRatio) - totalPaddingVertical;
        			}
        			// The cap only shrinks the space, never grows it, and a non-positive result is
        			// ignored. With w = 480 and totalWidth 700, totalWidth becomes 480.
        			if (w > 0 && totalWidth > w) totalWidth = w;
        			if (h > 0 && totalHeight > h) totalHeight = h;
        		}
        	}
        }
        
        Drawable d = getDrawable();
        if (d != null) {
        	if (adjustWidth && adjustHeight) {
        		double origWidth = (double)d.getIntrinsicWidth();
        		double origHeight = (double)d.getIntrinsicHeight();
        		// Drawables without an intrinsic size report -1, so they skip scaling and measure
        		// normally.
        		if (origWidth > 0  && origHeight > 0) {
        			// Calculate the ratio by which the image must be zoomed to fill the area.
        			double widthRatio = Math.abs(totalWidth / origWidth);
        			double heightRatio = Math.abs(totalHeight / origHeight);
        			// The smaller factor makes the image fit inside both limits. For a 400x300
        			// space and a 200x100 drawable, the factors are 2 and 3, min is 2, and the
        			// result is 400x200; the +0.5 rounds to the nearest pixel.
        			double ratio = Math.min(widthRatio, heightRatio);
        			int finalWidth = (int)((origWidth * ratio) + 0.5);
        			int finalHeight = (int)((origHeight * ratio) + 0.5); 
        			widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth + totalPaddingHorizontal, MeasureSpec.EXACTLY);
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight + totalPaddingVertical, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		} else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustWidth) {
        		double origWidth = (double)d.getIntrinsicWidth();
        		double origHeight = (double)d.getIntrinsicHeight();
        		if (origWidth > 0) {
        			double ratio = origHeight / origWidth;
        			// The width spec is kept as offered and only the height is forced. For
        			// example, totalWidth 300 with a 200x100 drawable gives ratio 0.5, so the
        			// height is 150 plus vertical padding.
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int)((totalWidth * ratio) + 0.5)) + totalPaddingVertical, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		} else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustHeight) {
        		double origWidth = (double)d.getIntrinsicWidth();
        		double origHeight = (double)d.getIntrinsicHeight();
        		if (origHeight > 0) {
        			double ratio = origWidth / origHeight;
        			// Mirror of the width case: the height spec is kept and the width is derived.
        			// For example, totalHeight 100 with a 200x100 drawable gives a width of 200
        			// plus horizontal padding.
        			widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int)((totalHeight * ratio) + 0.5)) + totalPaddingHorizontal, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		} else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        	
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}
