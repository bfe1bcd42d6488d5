package com.evvivia.kooaba.paperboy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evvivia.kooaba.paperboy.R;

/**
 * View that draws a semi-transparent white frame overlay
 */
public class TransparentBorderOverlay extends View {
	private static final int MARGIN_ALPHA = 120; // between 0 (invisible) and 255 (visible)
	private static final int BORDER_ALPHA = 200; // between 0 (invisible) and 255 (visible)
	private static final int BORDER_SIZE = 2; //px

	/**
	 * This field is static, so every instance shares it, and each init overwrites it with the same
	 * resource value.
	 */
	private static int bottomBarHeight; 


	/**
	 * Inherited class a View
	 * 
	 * @param context the context to get view infos from about the display used
	 */
	public TransparentBorderOverlay(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inherited class a View
	 * 
	 * @param context the context to get view infos from about the display used
	 * @param attrs the attributes of the XML tag that is inflating the view.
	 */
	public TransparentBorderOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	private void init(Context context) {
		// Get the dimension of the display currently used, neglecting the orientation
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int screenWidth = display.getWidth();
		final int screenHeight = display.getHeight();

		// The minimum size is the display size taken at construction time. It is not updated
		// later.
		this.setMinimumHeight(screenHeight);
		this.setMinimumWidth(screenWidth);
		this.setFocusable(false);
		bottomBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_toolbar);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, and the dimensions are taken from the minimum
		// width and height.
		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(Color.TRANSPARENT);
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.WHITE);
		p.setAlpha(MARGIN_ALPHA);
		int frameMarginSize = getContext().getResources().getDimensionPixelSize(R.dimen.frame_margin);
		// A stroke is centred on the rectangle's edge, so only half of it falls inside the canvas.
		// With a 20 px margin, a 10 px band is visible.
		p.setStrokeWidth(frameMarginSize);
		
		
		int width = c.getWidth();
		// The frame stops above the bottom toolbar.
		int height = c.getHeight()-bottomBarHeight;
		
		c.drawRect(0, 0, width, height, p);

		p.setColor(Color.WHITE);
		p.setAlpha(BORDER_ALPHA);
		p.setStrokeWidth(BORDER_SIZE);
		// Insetting by half the margin puts the thin border on the inner edge of the margin band.
		// With a 20 px margin, it sits 10 px in.
		c.drawRect(frameMarginSize / 2, frameMarginSize / 2, width - frameMarginSize / 2, height - frameMarginSize / 2, p);

	}
}
