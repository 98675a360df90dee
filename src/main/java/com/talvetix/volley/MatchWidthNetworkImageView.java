package com.talvetix.volley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

/** A complex and opinionated {@link NetworkImageView} which "matches width". This means:
 *  If the measured width given to it is <b>greater</b> than the width of the image,
 *  we match the height to the source image ratio.
 *  Otherwise, the needed scaling will be done by the system to match the given width. */
@Deprecated
public class MatchWidthNetworkImageView extends NetworkImageView
{
	
	/**
	 * Boxed so the constructors can tell whether a setter already ran while the superclass was
	 * being constructed.
	 */
	private Integer _maxWidth;
	private Integer _maxHeight;
	

	public MatchWidthNetworkImageView(Context context) {
		super(context);
		_maxWidth = _maxHeight = Integer.MAX_VALUE;
	}
	
	public MatchWidthNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MatchWidthNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only a still-null field gets the MAX_VALUE default. A value set by an overridden setter
		// during super() is kept.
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
		Drawable d = this.getDrawable();
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Honor any stored maximums
		width = Math.min(width, _maxWidth);
		height = Math.min(height, _maxHeight);

		
		// Until a drawable exists, the view measures zero height at the clamped width.
		if (d == null) {
			height = 0;
		}
		else {
			float ratio;
			int intrinsicWidth = d.getIntrinsicWidth();
			height = 0;
			// A zero intrinsic width is skipped to avoid dividing by zero, which leaves the height
			// at 0.
			if (intrinsicWidth != 0) {
				ratio = (float)d.getIntrinsicHeight() / (float)intrinsicWidth;
				height = (int)(width * ratio);
				
				// Finally, honor any specified max height
				if (height > _maxHeight) {
					height = _maxHeight;
					// Preserves the aspect ratio. A 200x100 image at width 400 with max height 150
					// gives 300x150.
					width = (int)(height / ratio);
				}
			}
		}
		setMeasuredDimension(width, height);
	}
	
	
}
