/*
 * Draws a label as a filled rounded rectangle covering the whole view, with the text centred on
 * top in a vertical gradient, in place of TextView's own drawing. The rectangle follows the view
 * size through onSizeChanged. Padding set through the setters goes to the TextView, so it enlarges
 * the measured size around the text.
 */
package com.qualerix.glass.imusdk.core.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class TagView extends AppCompatTextView {
	/**
	 * Halved, serves as the background's corner radius.
	 */
	private float mRadius = 60;//默认为圆角
	/**
	 * Horizontal padding defaults to 20 and vertical padding to 0. Each setter reapplies both
	 * through setPadding, which changes the measured size but not where onDraw places the text.
	 */
	private int mHorizontalPadding = 20, mVerticalPadding;
	private RectF mRect;
	private Paint mPaint, txtPaint;

	private CharSequence mTagText;

	private LinearGradient mLinearGradient;
	private Rect mTextBound = new Rect();

	private int mBgColor;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}

	public TagView(Context context, String text) {
		super(context);
		// setText runs before _init so that mTagText captures this text.
		setText(text);
		_init(context);
	}

	private void _init(Context context) {
		mRect = new RectF();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		txtPaint = getPaint();
		mTagText = getText();
		// The background is black until setBgColor is called.
		mBgColor = Color.rgb(0, 0, 0);
		setGravity(Gravity.CENTER);

		setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The background fills the view. A 300x200 view gives a rect from (0,0) to (300,200).
		mRect.set(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mBgColor);
		// The corner radius is half of mRadius, so 30 by default.
		canvas.drawRoundRect(mRect, mRadius / 2, mRadius / 2, mPaint);
		int measuredHeight = getMeasuredHeight();
		String text = getText().toString();

		// 计算文字高度
		txtPaint.getTextBounds(text, 0, text.length(), mTextBound);

		// 设置线性梯度填充
		mLinearGradient = new LinearGradient(0, 0, 0, measuredHeight, new int[]{0xFFBBB6E1, 0xFF59599B}, null, Shader.TileMode.REPEAT);
		// Uses the same gradient and centring as GradientColorTextView, and reads getText() rather
		// than mTagText.
		txtPaint.setShader(mLinearGradient);
		canvas.drawText(text, getMeasuredWidth() / 2 - mTextBound.width() / 2, getMeasuredHeight() / 2 + mTextBound.height() / 2, txtPaint);
	}

	public int getBgColor() {
		return mBgColor;
	}

	public void setBgColor(int bgColor) {
		// Stores the colour only; it appears on the next draw.
		this.mBgColor = bgColor;
	}

	public int getHorizontalPadding() {
		return mHorizontalPadding;
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
		setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);
	}

	public int getVerticalPadding() {
		return mVerticalPadding;
	}

	public void setVerticalPadding(int verticalPadding) {
		this.mVerticalPadding = verticalPadding;
		setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);
	}

	public CharSequence getTagText() {
		return mTagText;
	}

	public void setTagText(CharSequence tagText) {
		// Stores the value only; onDraw draws getText(), so this does not change the drawn text.
		this.mTagText = tagText;
	}
}
