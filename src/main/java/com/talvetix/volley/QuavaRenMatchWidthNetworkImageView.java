package com.talvetix.volley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

/** A complex and opinionated {@link NetworkImageView} which "matches width". This means:
 *  If the measured width given to it is <b>greater</b> than the width of the image,
 *  we match the height to the source image ratio.
 *  Otherwise, the needed scaling will be done by the system to match the given width.
 * 
 * Although it would be ideal to simply set our MeasuredDimensions correctly, the system/APIs
 * don't provide for this simply. It seems for some reason a View's size request is always a
 * "maximum" as far as the system is concerned; we have to set the size of the view with a
 * width/height somewhere else.
 * 
 *  This is good because the system also does things such as list selection highlighting, but bad
 *  because of course layout then happens *before* we even know the dimensions of the image
 *  to be loaded--we're in a bit of a logic chicken-and-egg situation, because we don't know
 *  how to load the image until our dimensions are set, and our dimensions are set assuming we're having
 *  to scale an image to fit. */
@Deprecated
public class QuavaRenMatchWidthNetworkImageView extends NetworkImageView
{
	
	/**
	 * Boxed so the constructors can tell whether a setter already stored a value while the
	 * superclass was being constructed.
	 */
	private Integer _maxWidth;
	private Integer _maxHeight;
	

	public QuavaRenMatchWidthNetworkImageView(Context context) {
		super(context);
		// With no attributes, no maximum applies; MAX_VALUE leaves the Math.min calls in onMeasure
		// with no effect.
		_maxWidth = _maxHeight = Integer.MAX_VALUE;
	}
	
	public QuavaRenMatchWidthNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public QuavaRenMatchWidthNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fields without initializers are not reset after super returns, so a value stored by an
		// overridden setter during superclass construction is kept. Only a still-null field gets
		// the MAX_VALUE default.
		if (_maxWidth == null) {
			_maxWidth = Integer.MAX_VALUE;
		}
		if (_maxHeight == null) {
			_maxHeight = Integer.MAX_VALUE;
		}
	}
	
	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);
		// Kept here as well, because onMeasure reads these fields rather than the superclass's
		// limits.
		_maxHeight = maxHeight;
	}
	
	@Override
	public void setMaxWidth(int maxWidth) {
		super.setMaxWidth(maxWidth);
		_maxWidth = maxWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Only the sizes of the specs are used; their modes are ignored, so the result is the size
		// clamped to the maximums.
		Drawable d = this.getDrawable();
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Honor any stored maximums
		width = Math.min(width, _maxWidth);
		height = Math.min(height, _maxHeight);

		
		if (d != null) {
			float ratio;
			int newHeight, intrinsicWidth = d.getIntrinsicWidth();
			
			// A zero intrinsic width would divide by zero, so the height collapses to 0 instead.
			if (intrinsicWidth == 0) {
				newHeight = 0;
			}
			else {
				ratio = (float)d.getIntrinsicHeight() / (float)intrinsicWidth;
				// Worked example: a 200x100 image has ratio 0.5, so a 400-wide view measures
				// 400x200.
				newHeight = (int)(width * ratio);
				
				// Finally, honor any specified max height
				if (newHeight > _maxHeight) {
					newHeight = _maxHeight;
					// The width shrinks to keep the ratio. With a max height of 150, that 400x200
					// becomes 300x150.
					width = (int)(newHeight / ratio);
				}
			}

			// With a drawable present, the spec height is always replaced by the computed height,
			// even where the spec height was larger.
			height = newHeight;
		}
		setMeasuredDimension(width, height);
	}
	
	
}
