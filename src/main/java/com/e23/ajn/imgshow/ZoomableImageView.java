/*
 * Keeps one Matrix that maps the drawable into the view and rebuilds it from gestures. resetImage
 * computes the fit scale and centres the picture; zoomBy and onScroll change the matrix, and
 * keepInView corrects it before each setImageMatrix. The fit is recomputed whenever the drawable
 * or the size changes, so a picture that loads after layout is fitted again. fitScale is the lower
 * zoom bound and, via isZoomed, decides whether drags pan the picture and whether the parent may
 * intercept touches.
 */
package com.e23.ajn.imgshow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be pinch-zoomed (up to four times the fit),
 * double-tapped to zoom in or back, and dragged while zoomed. A single tap still goes to the
 * OnClickListener. resetImage() brings the picture back to its fitted size.
 */
public class ZoomableImageView extends ImageView {

	/**
	 * Zoom limit as a multiple of fitScale, not as an absolute scale.
	 */
	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	/**
	 * Scratch array for getScale, reused to avoid allocating on every touch event.
	 */
	private final float[] values = new float[9];
	// the scale at which the whole picture fits the view
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector's factor is relative to the previous event, so the zoom compounds
				// smoothly while zoomBy keeps it inside its bounds.
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed, or the detector never sees the later events
				// that make taps, double taps and scrolls.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					resetImage();
				} else {
					// Doubles the current (fitted) scale around the tap point; zoomBy's clamp
					// keeps it at or below four times the fit.
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					// distanceX and distanceY are the previous position minus the current one, so
					// their negatives move the picture with the finger.
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
					setImageMatrix(matrix);
				}
				return true;
			}
		});
		// Runs before layout, so the width is 0 and this only resets the matrix and fitScale to 1;
		// onSizeChanged fits the picture later.
		resetImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before this class has its matrix
		if (matrix != null) {
			resetImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size invalidates the fit, so any zoom is dropped here.
		resetImage();
	}

	/** Fits the whole picture in the view, centred, at the smallest zoom. */
	public void resetImage() {
		Drawable d = getDrawable();
		float vw = getWidth() - getPaddingLeft() - getPaddingRight();
		float vh = getHeight() - getPaddingTop() - getPaddingBottom();
		matrix.reset();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			// Example: a 1080x1920 content area and a 540x540 drawable give min(2, 3.56) = 2, a
			// 1080x1080 picture shifted by (0, 420).
			fitScale = Math.min(vw / dw, vh / dh);
			matrix.setScale(fitScale, fitScale);
			matrix.postTranslate((vw - dw * fitScale) / 2, (vh - dh * fitScale) / 2);
		} else {
			fitScale = 1f;
		}
		setImageMatrix(matrix);
	}

	/** The current scale of the picture. */
	public float getScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin absorbs float rounding after zooming back down, so a picture at the fit
		// scale never counts as zoomed.
		return getScale() > fitScale * 1.01f;
	}

	private void zoomBy(float factor, float fx, float fy) {
		if (getDrawable() == null) {
			return;
		}
		float scale = getScale();
		// Example: fitScale 2, scale 7 and factor 1.5 give min(8, 10.5) = 8, so postScale applies
		// 8/7 about the focus point.
		float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, fx, fy);
		keepInView();
		setImageMatrix(matrix);
	}

	// a picture smaller than the view stays centred; a larger one keeps its edges at the view's edges
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float vw = getWidth() - getPaddingLeft() - getPaddingRight();
		float vh = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0, dy = 0;
		if (r.width() <= vw) {
			// A picture no wider than the view is centred; a wider one is pulled in only when it
			// leaves a gap at its left or right edge.
			dx = (vw - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < vw) {
			dx = vw - r.right;
		}
		if (r.height() <= vh) {
			dy = (vh - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < vh) {
			dy = vh - r.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so a pinch and a drag or tap are tracked together.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// while zoomed the drag moves the picture, not the pager around it
		if ((isZoomed() || scaleDetector.isInProgress()) && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Every event is consumed, so clicks happen only through onSingleTapConfirmed's
		// performClick.
		return true;
	}
}
