/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A rectangle of the calendar (the title, a day name or a day) with a background, a border and a
 * text placed by a position: bits 2 left, 4 right (otherwise centred across), 8 top, 64 bottom
 * (otherwise centred down); 16 and 32 ask for centring explicitly.
 */
public class CalendarCell {

    private static final int LEFT = 2;
    private static final int RIGHT = 4;
    private static final int TOP = 8;
    private static final int BOTTOM = 64;

    protected final RadCalendarView owner;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int left, top, width, height;
    private int paddingHorizontal;
    private String text;
    private int backgroundColor, textColor, borderColor, textPosition;
    private Typeface typeface;
    private float textSize;

    public CalendarCell(RadCalendarView owner) {
        this.owner = owner;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPaddingHorizontal(int padding) {
        paddingHorizontal = padding;
        owner.invalidate();
    }

    void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    boolean contains(float x, float y) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    void setText(String text) {
        this.text = text;
    }

    void style(int backgroundColor, int textColor, Typeface typeface, float textSize, int textPosition,
               int borderColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.typeface = typeface;
        this.textSize = textSize;
        this.textPosition = textPosition;
        this.borderColor = borderColor;
    }

    /**
     * Draws the background, the border and the text, skipping fully transparent colours.
     */
    public void render(Canvas canvas) {
        if (Color.alpha(backgroundColor) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, left + width, top + height, paint);
        }
        if (Color.alpha(borderColor) != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawRect(left, top, left + width - 1, top + height - 1, paint);
        }
        if (text == null || Color.alpha(textColor) == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        float x;
        if ((textPosition & LEFT) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = left + paddingHorizontal;
        } else if ((textPosition & RIGHT) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = left + width - paddingHorizontal;
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = left + width / 2f;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float y;
        if ((textPosition & TOP) != 0) {
            y = top - metrics.ascent;
        } else if ((textPosition & BOTTOM) != 0) {
            y = top + height - metrics.descent;
        } else {
            y = top + (height - metrics.ascent - metrics.descent) / 2f;
        }
        canvas.drawText(text, x, y, paint);
    }
}
