/*
 * A view that paints the current color as a rounded swatch over a tiled checker bitmap, so
 * transparency shows through, and rings it with a black and white border. Every constructor calls
 * initialize to build the checker shader once. setColor stores the value and invalidates the view,
 * and onDraw then repaints the swatch from that field.
 */
package com.pritavan.android.unityplugin.alps.preferences.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pritavan.android.unityplugin.alps.R;

public class ColorView extends View {

    /**
     * Defaults to 0, fully transparent, so only the checkerboard shows until setColor is called.
     */
    private int color;
    /**
     * Reused on every draw; onDraw resets its shader, style and color at each step.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private BitmapShader checkerShader;

    public ColorView(Context context) {
        super(context);
        initialize();
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        this.checkerShader = new BitmapShader(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.checker), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // r is half the shorter side, so the corners become a pill or circle; pad is a fifth of r,
        // e.g. a 100x60 view gives r 30 and pad 6.
        int r = Math.min(w, h) / 2;
        int pad = r / 5;

        // draw checkerboard pattern
        path.reset();
        path.addRoundRect(pad - 1, pad - 1, w - pad + 1, h - pad + 1, r, r, Path.Direction.CW);
        // save and restore keep the rounded clip from affecting the color fill and border drawn
        // afterwards.
        c.save();
        c.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(checkerShader);
        // Opaque white keeps the paint's alpha from dimming the checker shader.
        paint.setColor(Color.WHITE);
        c.drawRect(0, 0, w, h, paint);
        c.restore();

        // draw color
        paint.setShader(null);
        paint.setColor(this.color);
        // The solid fill extends 2 pixels past pad, one more than the checker clip, covering its
        // edge.
        c.drawRoundRect(pad - 2, pad - 2, w - pad + 2, h - pad + 2, r, r, paint);

        // draw border
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is pad/2, so the two rings sit side by side: with pad 8, black is
        // centred at 2 and covers 0 to 4, and white is centred at 7 and covers 5 to 9.
        paint.setStrokeWidth(pad / 2);
        paint.setColor(Color.BLACK);
        c.drawRoundRect(pad / 4, pad / 4, w - pad / 4, h - pad / 4, r, r, paint);
        paint.setColor(Color.WHITE);
        c.drawRoundRect(3 * pad / 4 + 1, 3 * pad / 4 + 1, w - 3 * pad / 4 - 1, h - 3 * pad / 4 - 1, r, r, paint);
    }

    public void setColor(int color) {
        this.color = color;
        // invalidate schedules onDraw so the new color appears.
        this.invalidate();
    }

}
