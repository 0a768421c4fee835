/*
 * Draws one bitmap scaled to fit inside CameraActivity.MainRelLay rather than this view's own
 * bounds, keeping its aspect ratio, centred horizontally and anchored at the top. Each draw
 * publishes the factor through CameraActivity.scaleFactorX and scaleFactorY. It also records the
 * canvas size of the last draw so getCanvasWidth and getCanvasHeight can report it.
 */
package com.cyririx.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.cyririx.CameraActivity;

public class DrawOnTopView extends View {
	private Bitmap bitmap;
	/**
	 * Canvas size from the most recent onDraw that had a bitmap; both are 0 until such a draw
	 * happens.
	 */
	private int canvasWidth;
	private int canvasHeight;

	public DrawOnTopView(Context context, Bitmap bmp) {
		super(context);
		bitmap = bmp;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


        if(bitmap != null) {
            canvas.save();
            CameraActivity.scaleFactorY = 1;
            CameraActivity.scaleFactorX = 1;

            // fit the bitmap inside the main layout, keeping its aspect ratio
            CameraActivity.scaleFactorY = Math.min((float) CameraActivity.MainRelLay.getHeight() / (float) bitmap.getHeight(), (float) CameraActivity.MainRelLay.getWidth() / (float) bitmap.getWidth());
            CameraActivity.scaleFactorX = CameraActivity.scaleFactorY ;

            // The horizontal centring uses this canvas's width, while the scale factor comes from
            // MainRelLay's size.
            canvas.translate(canvas.getWidth()/2-bitmap.getWidth()/2,0);
            canvas.scale(CameraActivity.scaleFactorX, CameraActivity.scaleFactorY, bitmap.getWidth()/2, 0);
            Log.v("OnDraw", "width stickera je: " + String.valueOf(bitmap.getWidth()));
            Log.v("OnDraw", "height stickera je: " + String.valueOf(bitmap.getHeight()));

            Log.v("OnDraw", "width canvasa je: " + String.valueOf(canvas.getWidth()));
            Log.v("OnDraw", "height canvasa je: " + String.valueOf(canvas.getHeight()));
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }

	}

	/**
	 * Meaningful only after the view has been drawn at least once with a bitmap.
	 */
	public int getCanvasWidth(){
		return canvasWidth;
	}

	public int getCanvasHeight(){
		return canvasHeight;
	}
}
