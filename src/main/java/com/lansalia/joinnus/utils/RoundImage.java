/*
 * Drawable that paints a bitmap through a shader as a circle scaled to its bounds, so everything
 * outside the circle is left transparent. Alpha and color filter are applied to the shared Paint
 * and trigger a redraw.
 */
package com.lansalia.joinnus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap clipped to a circle (the round avatar).
 */
public class RoundImage extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint;

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius uses the shorter side, so a non-square bitmap loses its longer ends.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        canvas.save();
        // The scale is pivoted at the bounds' top-left and the translate follows it, which
        // together map bitmap point p to left plus scale times p. A 100x100 bitmap in bounds
        // (10,10)-(60,60) gives scale 0.5, centre (35,35) and radius 25.
        canvas.scale(getBounds().width() / (float) bitmap.getWidth(), getBounds().height() / (float) bitmap.getHeight(), getBounds().left, getBounds().top);
        canvas.translate(getBounds().left, getBounds().top);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are not drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
