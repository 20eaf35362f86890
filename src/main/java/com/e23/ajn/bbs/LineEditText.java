package com.e23.ajn.bbs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The line sits on the last pixel row. For a view 48 pixels tall it is drawn at y = 47, since y =
 * 48 falls outside the view.
 */
public class LineEditText extends EditText{

	/**
	 * Built once in the constructor, so onDraw allocates nothing per frame.
	 */
	private Paint mPaint;
			 
		// Need the constructor to get the arguments supplied by the xml file.
		public LineEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		 
			// Create a new paint instance. Set the paint color to light grey.
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.rgb(191, 191, 191));
		}
		 
		// Override the onDraw method to draw the line after the EditText has
		// rendered its contents
		@Override
		public void onDraw(Canvas canvas) {
		 
			// Always call the super's method. The idea is to modify the behavior,
			// not replace it.
			super.onDraw(canvas);
		 
			// Draw a single line across the bottom of the EditText.
			canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, mPaint);
		}
	}
