/*
 * Animates a page-corner curl over a LinearLayout's children. startAnimating sets the direction
 * and calls FlipAnimationStep. That method moves the corner offset mMovement, recomputes the fold
 * points in DoPageCurl, and reposts itself through the handler every mUpdateRate milliseconds
 * until the corner passes an edge. dispatchDraw reads the shared flags. While idle it draws the
 * children, and while flipping it draws a snapshot clipped to the uncurled region plus a shadowed
 * white fold triangle. After a forward flip it draws nothing and the view is invisible.
 */
package com.valdavio.pagecurl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PageCurlView extends LinearLayout
{
    /**
     * Fold geometry shared by DoPageCurl and the path builders, in view pixels with y growing
     * downward.
     */
    private Vector2D topEdgePoint;
    private Vector2D bottomRightCorner;
    private Vector2D rightEdgePoint;
    private Vector2D movedCorner;
    private Vector2D topLeftCorner;
    private Vector2D bottomLeftCorner;
    private Vector2D mMovement; // Current offset of the curled corner, in pixels.

    private float mDensity; // A scale factor for displaying on displays of different density.

    private boolean bFlipRight; // Whether the flip moves back to the right.
    private boolean bFlipping; // If a flip animation is being performed.
    private Bitmap mForeground; // Foreground bitmap
    /**
     * True once a forward flip has finished. dispatchDraw then draws nothing.
     */
    private boolean bFlipped;
    /**
     * While false, the next curl frame captures a new snapshot of the children.
     */
    private boolean bViewDrawn;

    private Paint mCurlEdgePaint; // Paint object for drawing the curl edge
    private int mCurlSpeed; // Curling speed.
    private int mUpdateRate; // Delay between animation frames, in milliseconds.
    private FlipAnimationHandler mAnimationHandler;

    public PageCurlView(Context context)
    {
        super(context);
        init(context);
        ResetClipEdge();
    }

    public PageCurlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
        ResetClipEdge();
    }

    private final void init(Context context)
    {
        // setShadowLayer on a filled path and clipPath with a non-rectangular path are not
        // supported by hardware rendering on many API levels, so the view uses a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mDensity = context.getResources().getDisplayMetrics().density;
        bFlipRight = false;
        bFlipping = false;
        bFlipped = false;

        // Lets getDrawingCache return a bitmap of the children, which serves as the curling page.
        this.setDrawingCacheEnabled(true);

        mMovement = new Vector2D(0, 0);
        mAnimationHandler = new FlipAnimationHandler();
        mCurlEdgePaint = new Paint();
        mCurlEdgePaint.setColor(Color.WHITE);
        mCurlEdgePaint.setAntiAlias(true);
        mCurlEdgePaint.setStyle(Paint.Style.FILL);
        mCurlEdgePaint.setShadowLayer(10, -5, 5, 0x99000000);

        mCurlSpeed = 100;
        mUpdateRate = 33;
    }

    public void ResetClipEdge()
    {
        // The starting corner offset is scaled by density. Before layout the size is 0, so
        // onFirstDrawEvent calls this method again once the view has its real size.
        mMovement.x = 15 * mDensity;
        mMovement.y = 30 * mDensity;
        topEdgePoint = new Vector2D(0, 0);
        bottomRightCorner = new Vector2D(getWidth(), getHeight());
        rightEdgePoint = new Vector2D(0, 0);
        movedCorner = new Vector2D(0, 0);
        topLeftCorner = new Vector2D(0, 0);
        bottomLeftCorner = new Vector2D(0, getHeight());
    }

    public void startAnimating(boolean direction)
    {
        // Starting a forward flip from rest forces a fresh snapshot. A backward flip reuses the
        // earlier snapshot.
        if (!bFlipping && !direction) {
            bViewDrawn = false;
        }
        bFlipping = true;
        bFlipped = false;
        this.setVisibility(View.VISIBLE);
        bFlipRight = direction;
        FlipAnimationStep();
    }

    /**
     * Each frame moves the corner by 50 and 100 px times density, negated when flipping back. With
     * width 480 and density 1, a forward flip starts at x 15 and stops after 10 steps at x 515,
     * about a third of a second at 33 ms per frame. A backward flip stops once x falls below 15.
     */
    public void FlipAnimationStep()
    {
        if (!bFlipping)
        {
            return;
        }
        int width = getWidth();

        int curlspeed = mCurlSpeed;
        if (bFlipRight)
        {
            curlspeed *= -1;
        }

        // Move
        mMovement.x += (float) curlspeed / 2.0f * mDensity;
        mMovement.y += (float) curlspeed * mDensity;
        DoPageCurl();
        if (!bFlipRight && mMovement.x > width || bFlipRight && mMovement.x < 15)
        {

            bFlipping = false;
            if (!bFlipRight)
            {

                bFlipped = true;
                this.setVisibility(View.INVISIBLE);
            }
            bFlipRight = !bFlipRight;
        }
        else
        {
            // Posts the next frame. sleep drops any frame already pending, so repeated calls never
            // run two frame chains.
            mAnimationHandler.sleep(mUpdateRate);
        }
        invalidate();
    }

    /**
     * The fold is the perpendicular bisector of the segment from the top-right corner to
     * movedCorner. topEdgePoint and rightEdgePoint are where the fold meets the top and right
     * edges. Example: width 480 and mMovement (65,130) give movedCorner (415,130), halfLength
     * about 72.7 and alpha atan(2). That yields topEdgePoint (317.5,0) and rightEdgePoint
     * (480,81.25).
     */
    private void DoPageCurl()
    {
        int width = getWidth();

        movedCorner.x = width - mMovement.x;
        movedCorner.y = mMovement.y;

        float deltaX = width - movedCorner.x;
        float deltaY = movedCorner.y;

        // deltaX equals mMovement.x. At zero, tangAlpha would divide by zero, so the fold is
        // pinned to the right edge instead.
        if (deltaX == 0)
        {
            topEdgePoint.x = width;
            topEdgePoint.y = 0;
            rightEdgePoint.x = width;
            topEdgePoint.y = 0;
        }
        else
        {
            float halfLength = (float) (Math.sqrt(deltaY * deltaY + deltaX * deltaX) / 2);
            double tangAlpha = deltaY / deltaX;
            double alpha = Math.atan(tangAlpha);
            double sinAlpha = Math.sin(alpha);
            double cosAlpha = Math.cos(alpha);

            topEdgePoint.x = (float) (width - halfLength / cosAlpha);
            topEdgePoint.y = 0;
            rightEdgePoint.y = (float) (halfLength / sinAlpha);
            rightEdgePoint.x = width;

        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Draw contents
        if (!bFlipping && !bFlipped)
        {
            super.dispatchDraw(canvas);
        }
        else
        {
            if (!bFlipped)
            {
                drawCurl(canvas);
            }
        }

    }

    @SuppressLint("DrawAllocation")
    private void drawCurl(Canvas canvas)
    {
        // On the first curl frame the children are drawn once so the drawing cache can be captured
        // as mForeground. The geometry is then reset to that real size.
        if (!bViewDrawn)
        {
            super.dispatchDraw(canvas);
            mForeground = this.getDrawingCache();
            bViewDrawn = true;
            onFirstDrawEvent(canvas);
        }

        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.bottom = getHeight();
        rect.right = getWidth();
        Paint paint = new Paint();

        drawForeground(canvas, rect, paint);
        drawCurlEdge(canvas);
    }

    /**
     * Called when the first frame of a curl is drawn. The default implementation resets the curl
     * geometry; inheriting classes may override it, for example to update the foreground bitmap.
     */
    protected void onFirstDrawEvent(Canvas canvas)
    {
        // Update curling resources
        ResetClipEdge();
        DoPageCurl();
    }

    /**
     * Outline of the flat page: top fold point, top-left, bottom-left, bottom-right, then right
     * fold point. The corner beyond the fold is left out of the clip.
     */
    private Path createForegroundPath()
    {
        // Construct the outline of the part of the page that is not curled
        Path path = new Path();
        path.moveTo(topEdgePoint.x, topEdgePoint.y);
        path.lineTo(topLeftCorner.x, topLeftCorner.y);
        path.lineTo(bottomLeftCorner.x, bottomLeftCorner.y);
        path.lineTo(bottomRightCorner.x, bottomRightCorner.y);
        path.lineTo(rightEdgePoint.x, rightEdgePoint.y);
        path.lineTo(topEdgePoint.x, topEdgePoint.y);
        return path;
    }

    private void drawForeground(Canvas canvas, Rect rect, Paint paint)
    {
        Path mask = createForegroundPath();
        canvas.save();
        canvas.clipPath(mask);
        if (mForeground != null)
        {
            canvas.drawBitmap(mForeground, null, rect, paint);
        }
        canvas.restore();

    }

    /**
     * Triangle from the two fold points to the moved corner, drawn as the back of the curled flap.
     */
    private Path createCurlEdgePath()
    {
        Path path = new Path();
        path.moveTo(topEdgePoint.x, topEdgePoint.y);
        path.lineTo(rightEdgePoint.x, rightEdgePoint.y);
        path.lineTo(movedCorner.x, movedCorner.y);
        path.lineTo(topEdgePoint.x, topEdgePoint.y);
        return path;
    }

    private void drawCurlEdge(Canvas canvas)
    {
        Path path = createCurlEdgePath();
        canvas.drawPath(path, mCurlEdgePaint);
    }

    @SuppressLint("HandlerLeak")
    class FlipAnimationHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            FlipAnimationStep();
        }

        public void sleep(long millis)
        {
            // Only message code 0 is used, so removing it first leaves at most one frame pending.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), millis);
        }
    }

    private class Vector2D
    {
        public float x;
        public float y;

        public Vector2D(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString()
        {
            return "("+x+","+y+")";
        }

        /**
         * Compares with exact float equality, so points match only when both coordinates are
         * identical.
         */
        @Override
        public boolean equals(Object o) {
            boolean res = false;
            if (o instanceof Vector2D) {
                Vector2D casted = (Vector2D) o;
                if (casted.x == x && casted.y == y) {
                    res = true;
                }
            }
            return res;
        }
    }
}
