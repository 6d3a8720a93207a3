/*
 * LinearLayout that, when the parent only caps its width, widens itself to at least a fraction of
 * the screen width, using one fraction in portrait and another in landscape.
 */
package eu.aldevio.engine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class WeightedLinearLayout extends LinearLayout {
	private float mMajorWeight;
	private float mMinorWeight;

	public WeightedLinearLayout(Context context) {
		super(context);
	}

	public WeightedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Orientation comes from the full display, not the space the parent offers.
		boolean portrait = width < metrics.heightPixels;

		// Read before widthMeasureSpec is overwritten below.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		width = this.getMeasuredWidth();
		int heigth = this.getMeasuredHeight();
		
		// Fix the first pass's size so a second pass can only change the width.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heigth, MeasureSpec.EXACTLY);
		
		boolean useOnMeasure = false;
		final float weight = portrait ? mMinorWeight : mMajorWeight;
		
		// Example: screen 1080 px, weight 0.5, measured 400 gives 540; weight 0 or a measured
		// width of 540 or more skips the second pass.
		if(widthMode == MeasureSpec.AT_MOST && weight > 0 && width < metrics.widthPixels * weight){
			width = (int)(metrics.widthPixels * weight);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			useOnMeasure = true;
		}
		
		if(useOnMeasure){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
