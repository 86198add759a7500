/*
 * Draws the current character count against a limit, for example "12/140", at the bottom-right of
 * an EditText. The limit comes from the wordCount XML attribute; the count is only drawn and does
 * not restrict input.
 */
package com.brivitor.earthquakewarning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * The customized EditText that draws its word count against a maximum
 */
public class WordCountedEditText extends EditText {
	
	private int maxLength;
	private Paint paint;
	private float offset;
	
	public WordCountedEditText(Context context, AttributeSet attrs) {
		super(context,attrs);
		maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.brivitor.earthquakewarning", "wordCount", -1);
		// A missing attribute yields -1, which skips the paint setup here and the drawing in
		// onDraw.
		if (maxLength > -1) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("gray"));
			paint.setTextSize(getTextSize());
			paint.setTextAlign(Paint.Align.RIGHT);
			offset = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 8,
					getResources().getDisplayMetrics());
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (maxLength > -1) {
			// Right alignment makes the text end 8dp from the right edge, with its baseline 8dp
			// above the bottom.
			canvas.drawText(this.getText().length() + "/" + maxLength, getWidth() - offset, getHeight() - offset, paint);
		}
	}
}
