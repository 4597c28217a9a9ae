/*
 * Wraps an Android Canvas with integer drawing calls that multiply each coordinate by scale and
 * draw with one shared Paint. Shape and text calls read the blend state stored by setBlend: when
 * alphaMode is 1 they put the stored alpha on the paint for one call and restore the previous
 * alpha afterwards. Bitmap calls instead build a fresh Paint that carries that alpha. initText
 * should run before drawAlignedText, because textSize, used there as the top-to-baseline offset,
 * is only set by initText.
 */
package com.allevel.ADV_DR_01;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class GameCanvas extends Canvas {

	// 座標
	public final byte flagBaselineOffset = 1;
	/**
	 * Align bits tested by drawAlignedText: bit 1 adds textSize to y, 4 centres and 2
	 * right-aligns, while the zero values simply mean no bit is set.
	 */
	public final byte flagRightAlign = 2;
	public final byte flagLeftAlign = 0;
	public final byte flagTop = 0;
	public final byte flagCenterAlign = 4;
	public final byte flagBottom = 0;

	// 文字スケールフラグ
	public final byte flagScaleX = 1;

	// フォントサイズ
	public final byte sizeSmall = 11;
	public final byte sizeMedium = 14;
	public final byte sizeLarge = 20;
	public final byte sizeXLarge = 24;
	public final byte sizeMini = 16;
	public final byte sizeHuge = 20;
	public final byte sizeGiant = 26;
	public final byte sizeMax = 30;

	// 描画倍率
	public int scale = 1;

	/**
	 * alphaMode 1 makes the drawing calls use alpha; setBlend keeps alpha and alphaExtra within
	 * 0..255.
	 */
	public int alphaMode = 0;
	public int alpha = 0;
	public int alphaExtra = 0;

	public Paint paint;

	/**
	 * width and height come from the bitmap here, while the no-argument constructor leaves both at
	 * 0.
	 */
	public GameCanvas(Bitmap bmp) {
		super(bmp);
		paint = new Paint();
		width = bmp.getWidth();
		height = bmp.getHeight();
	}

	public GameCanvas() {
		super();
		paint = new Paint();
	}

	public int stringWidth(String code) {
		return (int) (paint.measureText(code));
	}

	/**
	 * Drops the top byte of color and forces full opacity, so 0x80FF0000 and 0x00FF0000 both give
	 * opaque red; setColor also overwrites any alpha set earlier on the paint.
	 */
	public void setDrawColor(int color) {
		paint.setColor(Color.argb(255, (color & 0x00ff0000) >> 16,
				(color & 0x0000ff00) >> 8, (color & 0x000000ff)));
	}

	/** 描画モード変更 **/
	public void setBlend(int mode, int pal0, int pal1) {
		alphaMode = mode;
		alpha = pal0;
		alphaExtra = pal1;
		// Clamps both values into 0..255, e.g. setBlend(1, 300, -5) stores alpha 255 and
		// alphaExtra 0.
		if (alpha > 255) {
			alpha = 255;
		}
		if (alphaExtra > 255) {
			alphaExtra = 255;
		}
		if (alpha < 0) {
			alpha = 0;
		}
		if (alphaExtra < 0) {
			alphaExtra = 0;
		}
	}

	/** 線描画 **/
	public void drawLine(int x1, int y1, int x2, int y2) {
		int before = 255;
		if (alphaMode == 1) {
			before = paint.getAlpha();
			paint.setAlpha(alpha);
		}
		// Only the end points are scaled; the paint's stroke width is left as it is.
		super.drawLine(x1 * scale, y1 * scale, x2 * scale, y2 * scale, paint);
		if (alphaMode != 0) {
			paint.setAlpha(before);
		}
	}

	public void fillRoundRect(int x, int y, int width, int height, int r1,
			int r2) {
		int before = 255;
		if (alphaMode == 1) {
			before = paint.getAlpha();
			paint.setAlpha(alpha);
		}
		paint.setStyle(Paint.Style.FILL);
		RectF rect = new RectF(x * scale, y * scale, (x + width) * scale,
				(y + height) * scale);
		// The corner radii r1 and r2 are passed unscaled, unlike the rectangle.
		super.drawRoundRect(rect, r1, r2, paint);
		if (alphaMode != 0) {
			paint.setAlpha(before);
		}
	}

	public void drawImage(Bitmap bmp, int x, int y, int anchor, float factor) {
		// A local Paint is built only for alphaMode 1; otherwise null is passed, so the shared
		// paint's colour and alpha never touch images.
		Paint paint = null;
		if (alphaMode == 1) {
			paint = new Paint();
			paint.setAlpha(alpha);
		}
		// The source is the whole bitmap in its own pixels. The destination is the bitmap size
		// times factor, then times scale. E.g. a 40x20 bitmap with factor 1.5 and scale 2 at
		// (10,10) covers x 20..140 and y 20..80.
		super.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(),
				bmp.getHeight()), new Rect(x * scale, y
				* scale, (x + (int) (bmp.getWidth() * factor)) * scale, (y + (int) (bmp
				.getHeight() * factor)) * scale), paint);
	}

	public void drawRegion(Bitmap bmp, int sx, int sy, int w, int h,
			int trans, int dx, int dy, int anchor, float factor) {
		Paint paint = null;
		if (alphaMode == 1) {
			paint = new Paint();
			paint.setAlpha(alpha);
		}
		// Bit 0 of trans picks the branch that mirrors the canvas about x = 0 for the draw; the
		// other bits of trans are not read.
		if ((trans & 0x1) == 0) {
			super.drawBitmap(bmp, new Rect(sx, sy, sx + w, sy + h), new Rect(dx * scale, dy * scale,
					(dx + (int) (w * factor)) * scale, (dy + (int) (h * factor))
							* scale), paint);
		} else {
			super.scale(-1, 1);
			super.drawBitmap(bmp, new Rect(sx, sy, sx + w, sy + h), new Rect(dx * scale, dy * scale,
					(dx + (int) (w * factor)) * scale, (dy + (int) (h * factor))
							* scale), paint);
			// undo the horizontal flip
			super.scale(-1, 1);
		}
	}

	/** ベースライン座標で drawstring **/
	public void drawAlignedText(String code, int x, int y, int align) {
		int before = 255;
		if (alphaMode == 1) {
			before = paint.getAlpha();
			paint.setAlpha(alpha);
		}
		// Bit 1 treats y as the top of the text by adding textSize, otherwise y is the baseline;
		// centring wins when bits 4 and 2 are both set. E.g. with scale 2 and textSize 28, a
		// 100-pixel-wide string centred at (50, 10) starts at x 100 - 50 = 50 on baseline 20 + 28
		// = 48.
		if ((align & flagBaselineOffset) != 0) {
			// 左
			if ((align & (flagCenterAlign | flagRightAlign)) == 0) {
				super.drawText(code, x * scale, y * scale + textSize, paint);
			} else {
				// 中央
				if ((align & flagCenterAlign) != 0) {
					super.drawText(code, x * scale - ((int) paint.measureText(code)
							>> 1), y * scale + textSize, paint);
				} else {
					// 右
					super.drawText(code, x * scale - (int) (paint.measureText(code)),
							y * scale + textSize, paint);
				}
			}
		} else {
			// 左
			if ((align & (flagCenterAlign | flagRightAlign)) == 0) {
				super.drawText(code, x * scale, y * scale, paint);
			} else {
				// 中央
				if ((align & flagCenterAlign) != 0) {
					super.drawText(code, x * scale - ((int) paint.measureText(code)
							>> 1), y * scale, paint);
				} else {
					// 右
					super.drawText(code, x * scale - (int) paint.measureText(code), y
							* scale, paint);
				}
			}
		}
		if (alphaMode != 0) {
			paint.setAlpha(before);
		}
	}

	/**
	 * Sets the shared paint's alpha directly, so the value stays for later calls, unlike the
	 * per-call swap used with alphaMode 1.
	 */
	public void setPaintAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void fillRectAlpha(int x, int y, int width, int height) {
		int before = 255;
		if (alphaMode == 1) {
			before = paint.getAlpha();
			paint.setAlpha(alpha);
		}
		paint.setStyle(Paint.Style.FILL);
		Rect rect = new Rect(x * scale, y * scale, (x + width) * scale, (y + height)
				* scale);
		super.drawRect(rect, paint);
		if (alphaMode != 0) {
			paint.setAlpha(before);
		}
	}

	public void drawRoundRect(int x, int y, int width, int height, int r1,
			int r2) {
		int before = 255;
		if (alphaMode == 1) {
			before = paint.getAlpha();
			paint.setAlpha(alpha);
		}
		paint.setStyle(Paint.Style.STROKE);
		RectF rect = new RectF(x * scale, y * scale, (x + width) * scale,
				(y + height) * scale);
		super.drawRoundRect(rect, r1, r2, paint);
		if (alphaMode != 0) {
			paint.setAlpha(before);
		}
	}

	/**
	 * The paint size and textSize hold the scaled size and textSizeDp the unscaled one, e.g.
	 * initText(14) with scale 2 gives 28 and 14. The FILL style set here stays until drawRoundRect
	 * switches the paint to STROKE.
	 */
	public void initText(int textSize) {
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextSize(textSize * scale);
		paint.setTypeface(Typeface.SERIF);
		this.textSize = textSize * scale;
		this.textSizeDp = textSize;
	}

	public int textSize;
	public int textSizeDp;
	public int width;
	public int height;
}
