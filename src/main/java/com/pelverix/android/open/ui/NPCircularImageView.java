/*
 * Draws its image cropped to a circle by filling circles with a bitmap shader scaled so the
 * bitmap's width matches the view's diameter. Image setters keep a bitmap form of the current
 * image, and onDraw takes the smaller view side as diameter and rebuilds the shader when that
 * changes. Touch dispatch tracks a pressed flag. While pressed with a selector, the bitmap is
 * tinted and ringed by the selector paint; otherwise an optional border ring is drawn under it.
 */
package com.pelverix.android.open.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

/**
 * a view that will show an image in a circular shape.<br>
 * Note that the image will be cropped<br>
 * You can control the border and selected state.<br>
 * <br>
 * To Add to your xml :
 * <pre>{@code 
 * <com.pelverix.android.open.ui.NPCircularImageView
 *         android:id="@+id/myView"
 *         android:layout_width="wrap_content"
 *         android:layout_height="wrap_content"
 *         android:src="your_image_drawable_or_any_other_image_resource"
 *         custom:np__image_borderColor="yourHexColor"
 *         custom:np__image_borderWidth="1dp" />}
 * </pre>
 */
public class NPCircularImageView extends NPImageView {
	
	/**
	 * Built by refreshBitmapShader; stays null until a bitmap and a positive diameter both exist.
	 */
	private BitmapShader shader; 

	private Bitmap bitmap;

	private int borderWidth;
	private Paint borderPaint;
	private Paint bitmapPaint;
	
	/**
	 * Touch state set in dispatchTouchEvent and read by onDraw and isSelected.
	 */
	private boolean pressed;

	/**
	 * Smaller side of the view, set only in onDraw, so it stays 0 until the first draw.
	 */
	private int diameter;
	private Paint selectorPaint;
	/**
	 * These flags come only from XML attributes. The border and selector setters store values, but
	 * nothing is drawn unless the matching flag was set.
	 */
	private boolean hasBorder;
	private boolean hasSelector;
	private int selectorStrokeWidth;
	/**
	 * Null until setSelectorColor. SRC_ATOP tints the bitmap's pixels while keeping their alpha,
	 * and the default transparent color leaves them unchanged.
	 */
	private ColorFilter selectorFilter;
	
	@Override
	public boolean isOpaque() {
		return false;
	}

	public NPCircularImageView(Context context) {
		this(context, null);
	}

	public NPCircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.NPCircularImageViewStyle);
	}

	/**
	 * The paints must exist before attributes are read, because the setters called below write
	 * into them and silently skip a null paint.
	 */
	public NPCircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// init paint
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		selectorPaint = new Paint();
		selectorPaint.setAntiAlias(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software rendering lets the shadow layer from addShadow draw on circles, which
			// hardware rendering ignores on older platform versions.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NPCircularImageView, defStyle, 0);
		// add border
		hasBorder = a.getBoolean(R.styleable.NPCircularImageView_np__image_border, false);

		// add selector
		hasSelector = a.getBoolean(R.styleable.NPCircularImageView_np__image_selector, false);

		// border
		if (hasBorder) {
			// Two dp rounded to whole pixels, e.g. density 1.5 gives 3 and density 2.625 gives 5.
			int defaultBorderSize = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
			setBorderWidth(a.getDimensionPixelOffset(R.styleable.NPCircularImageView_np__image_borderWidth, defaultBorderSize));
			setBorderColor(a.getColor(R.styleable.NPCircularImageView_np__image_borderColor, Color.WHITE));
		}

		// selector 
		if (hasSelector) {
			int defaultSelectorStrokeWidth = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
			setSelectorColor(a.getColor(R.styleable.NPCircularImageView_np__image_selectorColor, Color.TRANSPARENT));
			setSelectorStrokeWidth(a.getDimensionPixelOffset(R.styleable.NPCircularImageView_np__image_selectorStrokeWidth, defaultSelectorStrokeWidth));
			setSelectorStrokeColor(a.getColor(R.styleable.NPCircularImageView_np__image_selectorStrokeColor, Color.BLUE));
		}

		// shadow
		boolean hasShadow = a.getBoolean(R.styleable.NPCircularImageView_np__image_shadow, false);
		if (hasShadow) {
			addShadow();
		}

		a.recycle();
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		if (this.borderPaint != null){
			this.borderPaint.setStrokeWidth(this.borderWidth);
		}
		this.requestLayout();
		this.invalidate();
	}

	public void setBorderColor(int borderColor) {
		if (this.borderPaint != null){
			this.borderPaint.setColor(borderColor);
		}
		this.invalidate();
	}

	public void setSelectorColor(int selectorColor) {
		this.selectorFilter = new PorterDuffColorFilter(selectorColor, PorterDuff.Mode.SRC_ATOP);
		this.invalidate();
	}

	public void setSelectorStrokeWidth(int selectorStrokeWidth) {
		this.selectorStrokeWidth = selectorStrokeWidth;
		this.requestLayout();
		this.invalidate();
	}

	public void setSelectorStrokeColor(int selectorStrokeColor) {
		if (this.selectorPaint != null){
			this.selectorPaint.setColor(selectorStrokeColor);
		}
		this.invalidate();
	}

	public void addShadow()	{
		// The shadow sits on the border paint, so it shows only when the border ring is drawn.
		this.borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, getResources().getColor(R.color.np__shadow_color));
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		
		if (bitmap == null) {
			return;
		}
		
		if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
			return;
		}
		
		int oldDiameter = diameter;
		this.diameter = (getWidth() < getHeight()) ? getWidth() : getHeight();
		
		if (oldDiameter != this.diameter) {
			// Only a change of size rebuilds the shader, which also covers the first draw since
			// diameter starts at 0.
			refreshBitmapShader();
		}

		// make sure the paint uses the current shader
		bitmapPaint.setShader(shader);

		int dstBitmapStartPosition = 0;
		// Half the diameter; circles are centered at start plus this value on both axes, so in a
		// view taller than wide the circle sits at the top.
		int dstBitmapDiameter = diameter / 2;

		if (hasSelector && pressed) {
			dstBitmapStartPosition = selectorStrokeWidth;
			// With diameter 100 and stroke 3: start 3, half-size (100 - 6) / 2 = 47, ring radius
			// 46 and bitmap radius 43, leaving a 3 pixel ring.
			dstBitmapDiameter = ((diameter - 2 * dstBitmapStartPosition) / 2);

			bitmapPaint.setColorFilter(selectorFilter);
			canvas.drawCircle(dstBitmapStartPosition + dstBitmapDiameter, dstBitmapStartPosition + dstBitmapDiameter,
					dstBitmapDiameter + dstBitmapStartPosition - 4.0f, selectorPaint);
		}
		else if (hasBorder) {
			dstBitmapStartPosition = borderWidth;
			dstBitmapDiameter = ((diameter - 2 * dstBitmapStartPosition) / 2);

			bitmapPaint.setColorFilter(null);
			canvas.drawCircle(dstBitmapStartPosition + dstBitmapDiameter, dstBitmapStartPosition + dstBitmapDiameter,
					dstBitmapDiameter + dstBitmapStartPosition - 4.0f, borderPaint);
		}
		else {
			bitmapPaint.setColorFilter(null);
		}
		// The shader is not offset, so the bitmap keeps its scaled placement from the origin, and
		// an inset crops more of its edge instead of shrinking it.
		canvas.drawCircle(dstBitmapStartPosition + dstBitmapDiameter,
				dstBitmapStartPosition + dstBitmapDiameter,
				dstBitmapDiameter - 4.0f,
				bitmapPaint);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isClickable()) {
			// Moves and other actions leave pressed unchanged, yet every event redraws while
			// clickable.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_SCROLL:
				pressed = false;
				break;
			}
			invalidate();
			return super.dispatchTouchEvent(event);
		}
		else {
			pressed = false;
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// A drawable that cannot be converted leaves bitmap null, and onDraw then draws nothing.
		bitmap = toBitmap(getDrawable());
		// create a new shader only if we are contained in diameter
		if (shader != null || diameter > 0) {
			// Before the first draw both conditions are false, so onDraw builds the shader once
			// diameter is first set.
			refreshBitmapShader();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		bitmap = toBitmap(getDrawable());
		// create a new shader only if we are contained in diameter
		if (shader != null || diameter > 0) {
			refreshBitmapShader();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		// create a new shader only if we are contained in diameter
		if (shader != null || diameter > 0) {
			refreshBitmapShader();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width, height;
		
		// With EXACTLY or AT_MOST, the view takes the whole offered size. With UNSPECIFIED, it
		// uses diameter, or the bitmap size while diameter is still 0 before the first draw.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
        	width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
        	width = widthSize;
        } else {
            //Be whatever you want
        	width = (diameter > 0) ? diameter : (bitmap != null ? bitmap.getWidth() : 0);
        }
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
        	height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
        	height = heightSize;
        } else {
            //Be whatever you want
        	height = (diameter > 0) ? diameter : (bitmap != null ? bitmap.getHeight() : 0);
        }
		
		// two extra pixels of height
		setMeasuredDimension(width, height + 2);
	}
	
	/**
	 * Returns null for a null drawable, for one with no positive intrinsic size, or when
	 * allocation runs out of memory. A BitmapDrawable yields its own bitmap, and any other
	 * drawable is rendered at its intrinsic size.
	 */
	private static Bitmap toBitmap(Drawable drawable) {

		// Nothing to convert
		if (drawable == null) {
			return null;
		}
		// If bitmap drawable, get instance from it
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		} 

		// Otherwise draw the drawable into a new bitmap
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (h > 0 && w > 0) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return bitmap;
			} catch (OutOfMemoryError e) {
				NPLog.e("Encountered OutOfMemoryError while generating bitmap!");
				return null;
			}
		} else {
			return null;
		}
	}

	public void refreshBitmapShader() {
		if (bitmap == null) {
			return;
		}
		if (diameter <= 0 || diameter <= 0) {
			return;
		}
		// CLAMP extends edge pixels past the bitmap, so a bitmap shorter than wide after scaling
		// fills the circle's lower part with its last row.
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		if(diameter != bitmap.getWidth() || diameter != bitmap.getHeight()){
			Matrix matrix = new Matrix();
			// Both axes use the width ratio, keeping the aspect; e.g. a 200 by 400 bitmap at
			// diameter 100 scales to 100 by 200, and the circle shows its top half.
			float scale = (float) diameter / (float) bitmap.getWidth();
			matrix.setScale(scale, scale);
			shader.setLocalMatrix(matrix);
		}
	}

	/**
	 * Reports the touch pressed flag rather than the view's selected state.
	 */
	public boolean isSelected() {
		return pressed;
	}
}
