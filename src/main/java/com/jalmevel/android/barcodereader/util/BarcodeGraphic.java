/*
 * Draws one detected barcode as a green stroked box around its bounding box, converted to overlay
 * coordinates through the overlay's translate methods, with its display value written below. The
 * two paints are set up once in the constructor and reused on every draw.
 */
package com.jalmevel.android.barcodereader.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.jalmevel.android.barcodereader.ui.camera.GraphicOverlay;

/**
 * Frames a detected code on the overlay and writes its value under the frame.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 36.0f;

    private final Barcode barcode;
    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;

        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        // translateX mirrors for a front camera, so left and right may swap.
        float left = translateX(box.left);
        float right = translateX(box.right);
        // Min and max keep rect.left at the visual left edge after mirroring, so the text below
        // starts where the box starts.
        RectF rect = new RectF(Math.min(left, right), translateY(box.top),
                Math.max(left, right), translateY(box.bottom));
        canvas.drawRect(rect, rectPaint);
        // drawText takes y as the text baseline, so adding TEXT_SIZE puts the text about one text
        // height below the box's bottom edge.
        canvas.drawText(barcode.displayValue, rect.left, rect.bottom + TEXT_SIZE, textPaint);
    }
}
