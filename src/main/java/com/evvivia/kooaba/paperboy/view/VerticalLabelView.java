package com.evvivia.kooaba.paperboy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.PaperboyApplication;

import java.util.Vector;

/*
 * TextView that draws its text rotated by -90 degrees, wrapped over several lines
 */
public class VerticalLabelView extends TextView {
	/**
	 * This size is in pixels, because it is applied straight to the TextPaint.
	 */
	static final int DEFAULT_TEXT_SIZE = 15;
	static final int INNER_TOP_PADDING = 2;

	private Rect text_bounds  = new Rect();

	private int mAscent;
	private String mText = "";
	private TextPaint mTextPaint;

	private Vector<String> text_lines = new Vector<String>();

	public VerticalLabelView(Context context) {
		super(context);

		initLabelView();
	}

	public VerticalLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// This must run before setText and setTextColor, which write into mTextPaint.
		// splitTextByLines also needs mText to be set.
		initLabelView();

		CharSequence s = getText();
		if (s != null) {
			this.setText(s.toString());
		}

		// Copies the XML text colour into mTextPaint, replacing the black default.
		setTextColor(getCurrentTextColor());

		splitTextByLines();

		int textSize = (int)getTextSize();
		if (textSize > 0) {
			// getTextSize is in pixels, and this class's int overload puts it straight onto
			// mTextPaint, dropping any fraction.
			setTextSize(textSize);
		}

	}


	/**
	 * Greedy word wrap, run again by every setText. Every line keeps a trailing space.
	 */
	private void splitTextByLines() {	
		text_lines.clear();
		String[] words = mText.split(" ");
		StringBuilder current_line = new StringBuilder();

		for(int i = 0; i < words.length; i++){
			current_line.append(words[i]).append(" ");
			
			// A line is closed only after it grows past the limit, so the word that overflowed
			// stays on that line.
			if(isLineFilled(current_line.toString())){
				text_lines.add(current_line.toString());
				current_line = new StringBuilder();
			}
		}

		if(current_line.length() > 0){
			text_lines.add(current_line.toString());
		}
	}


	@SuppressWarnings("deprecation")
	private boolean isLineFilled(String line){		
			Paint myPaint = new Paint();

	        // getTextSize() is already in pixels, so the text is measured at that size.
	        float textSizeOfTextView = getTextSize();
	        myPaint.setTextSize(textSizeOfTextView);
		
	        float size = myPaint.measureText(line);

			DisplayMetrics dm = PaperboyApplication.getApplication().getResources().getDisplayMetrics();
		
			// The limit is the display height because the text is drawn rotated.
			return size > dm.heightPixels;
	}


	private final void initLabelView() {
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// A 1 px white shadow, offset by (1, 1), sets the text off from the background.
		mTextPaint.setShadowLayer(1.0f, 1f, 1f, Color.WHITE);
	}


	/**
	 * Sets the VerticalLabelView's text.
	 *
	 * @param text
	 *            The text to display. This can be an empty string if not required.
	 */
	public void setText(String text) {
		mText = text;
		splitTextByLines();
		requestLayout();
		invalidate();
	}


	/**
	 * Sets the text size for a VerticalLabelView.
	 *
	 * @param size
	 *            The text size to be applied to the VerticalLabelView in pixels.
	 */
	public void setTextSize(int size) {
		mTextPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	@Override
	public void setTextColor(int color) {
		mTextPaint.setColor(color);

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ask the TextPaint object to calculate the bounds of the text so it can
		// be stored in text_bounds
		mTextPaint.getTextBounds(mText, 0, mText.length(), text_bounds);

		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// The parent has determined an exact size for the child
			result = specSize;
		} else {
			// Calculate the width of the text plus some padding. Each line adds one text height.
			// For example, 3 lines at 20 px each give 60, plus the top padding and
			// INNER_TOP_PADDING.
			result = text_lines.size()*(text_bounds.height() + getPaddingLeft() + getPaddingRight()) + getPaddingTop()+INNER_TOP_PADDING;
			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect a limiting parent
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		// Get the ascent of the text
		mAscent = (int) mTextPaint.ascent();

		if (specMode == View.MeasureSpec.EXACTLY) {
			// The parent has determined an exact size for the child
			result = specSize;
		} else {
			// Calculate the height of the text plus some padding
			result = text_bounds.width() + getPaddingTop() + getPaddingBottom();
			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect a limiting parent
				result = Math.min(result, specSize);
			}
		}

		return result;   
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text_horizontally_centered_origin_x, text_horizontally_centered_origin_y;
		
		DisplayMetrics dm = PaperboyApplication.getApplication().getResources().getDisplayMetrics();
		int displayHeight = dm.heightPixels;
	    
		text_horizontally_centered_origin_x = displayHeight / 2; 
		text_horizontally_centered_origin_y = getPaddingTop()-mAscent; // padding_left

		if(text_lines.size() == 1){
			// A single line is centred on its own width instead of on the display height.
			text_horizontally_centered_origin_x = getPaddingLeft() + (text_bounds.width() / 2F);
		}

		// Translating before rotating by -90 makes the text run bottom to top, with x and y
		// swapped.
		canvas.translate(text_horizontally_centered_origin_y, text_horizontally_centered_origin_x);
		canvas.rotate(-90);

		for(int i = 0; i < text_lines.size(); i++){
			// Because mAscent is negative, line i is pushed down by i times (|ascent| + 2). With
			// an ascent of -12, lines are 14 px apart.
			canvas.drawText(text_lines.get(i), 0, -mAscent*i + INNER_TOP_PADDING*i, mTextPaint);
		}
	}
}
