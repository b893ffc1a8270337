/*
 * Clips its drawing to a rounded rectangle the size of the view and measures itself square. It
 * does this by passing one measure spec for both dimensions: the width spec unless the orientation
 * is landscape, the height spec in landscape.
 */
package com.solrovia.garrabex.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;
import com.solrovia.garrabex.DimenIds;

/**
 * A {@code ShapeableImageView} with rounded corners that measures itself square: by its width in portrait and by its
 * height in landscape.
 */
public class SquareImageView extends ShapeableImageView {

    private Path path;
    private RectF bounds;
    /**
     * The dimension is truncated to whole pixels before being stored as a float, so a 12.6 px
     * resource gives a 12.0 radius.
     */
    private float cornerRadius = (int) getContext().getResources().getDimension(DimenIds.imageCornerRadius);

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath(){
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are rebuilt on every draw, so the clip always follows the view's current
        // size.
        bounds = new RectF(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any orientation other than landscape, including undefined, uses the width spec twice; an
        // exact 300 px width gives 300x300.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }else{
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
