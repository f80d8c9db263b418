package com.mikeortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.garberel.etv.ETVSymbolsView;

// An ImageView that, with scaled zoom on, fits its image to the view, zooms it with a pinch and pans
// it with a drag through the image matrix, keeping the image inside the view.
public class TouchImageView extends ImageView {
	// Zoom over the fitted image, 1 at rest.
	public float saveScale = 1f;
	private float maxScale = 1f;
	private boolean scaledZoom;
	private ETVSymbolsView parentView;
	private Matrix matrix = new Matrix();
	private float[] values = new float[9];
	private float lastX, lastY;
	private boolean singleTouch;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(maxScale, saveScale * detector.getScaleFactor()));
				matrix.postScale(scale / saveScale, scale / saveScale, detector.getFocusX(), detector.getFocusY());
				saveScale = scale;
				update();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		maxScale = maxZoom;
	}

	// On: the image starts fitted to the view and zooms. Off: a plain ImageView.
	public void setScaledZoom(boolean scaledZoom) {
		this.scaledZoom = scaledZoom;
		if(scaledZoom) {
			setScaleType(ScaleType.MATRIX);
			fit();
		}
	}

	// The parent's symbols follow every zoom and pan.
	public void setParentView(ETVSymbolsView parentView) {
		this.parentView = parentView;
	}

	// The image's x and y translation in the view.
	public float[] getInitialPos() {
		matrix.getValues(values);
		return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	// A point of the image, in its own pixels, to view coordinates under the fit, zoom and pan.
	public float[] convertCoord(float x, float y) {
		float[] point = { x, y };
		matrix.mapPoints(point);
		return point;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	// Scales the image to fit the view, centred, at zoom 1.
	private void fit() {
		Drawable d = getDrawable();
		if(!scaledZoom || d == null || getWidth() == 0) {
			return;
		}
		float scale = Math.min((float)getWidth() / d.getIntrinsicWidth(), (float)getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		saveScale = 1f;
		update();
	}

	// Keeps the image inside the view (centred along a side where it is smaller), shows it and
	// moves the symbols.
	private void update() {
		Drawable d = getDrawable();
		matrix.getValues(values);
		float dx = keepInside(values[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		float dy = keepInside(values[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		if(parentView != null) {
			parentView.updateSymbolLocations(saveScale, getInitialPos());
		}
	}

	private static float keepInside(float trans, float viewSize, float imageSize) {
		if(imageSize <= viewSize) {
			return (viewSize - imageSize) / 2 - trans;
		}
		return Math.max(viewSize - imageSize, Math.min(0, trans)) - trans;
	}

	// Also called by the symbols over the map with their own events; drags follow the raw
	// (screen) coordinates, so they move the map the same from either view.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!scaledZoom || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		float x = event.getRawX();
		float y = event.getRawY();
		if(event.getActionMasked() == MotionEvent.ACTION_MOVE && singleTouch && event.getPointerCount() == 1) {
			matrix.postTranslate(x - lastX, y - lastY);
			update();
		}
		lastX = x;
		lastY = y;
		singleTouch = event.getPointerCount() == 1;
		return true;
	}
}
