/*
 * Draws the view's text as a single centred line filled with a vertical gradient of two fixed
 * colours, in place of TextView's own text drawing. onDraw rebuilds the shader on every frame from
 * the measured height and sets it on the TextView's own paint, where it then stays.
 */
package com.qualerix.glass.imusdk.core.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * <pre>
 * 功能说明：渐变色文本
 *
 */

public class GradientColorTextView extends AppCompatTextView {
	private Paint mPaint;
	private int mViewHeight = 0;
	private LinearGradient mLinearGradient;
	private Rect mTextBound = new Rect();

	public GradientColorTextView(Context context) {
		super(context);
	}

	public GradientColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GradientColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mViewHeight = getMeasuredHeight();
		mPaint = getPaint();
		String text = getText().toString();

		// 计算文字高度
		mPaint.getTextBounds(text, 0, text.length(), mTextBound);

		// 设置线性梯度填充
		mLinearGradient = new LinearGradient(0, 0, 0, mViewHeight, new int[]{0xFFBBB6E1, 0xFF59599B}, null, Shader.TileMode.REPEAT);
		mPaint.setShader(mLinearGradient);
		// The baseline sits half the text-bound height below the view's centre, so height 100 with
		// bounds 30 tall gives y = 50 + 15 = 65; gravity and padding are not used.
		canvas.drawText(text, getMeasuredWidth() / 2 - mTextBound.width() / 2, getMeasuredHeight() / 2 + mTextBound.height() / 2, mPaint);
	}
}
