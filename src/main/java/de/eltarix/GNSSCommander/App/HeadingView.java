/*
 * Draws a compass rose that turns with the latest heading, with a fixed needle and the heading
 * value in degrees. A caller must pass the screen size to setDisplaySize before layout, because
 * onMeasure ignores the measure specs and sizes the view from those stored values. onMeasure also
 * derives the radius, and onDraw draws nothing while that radius is not positive. setHeading
 * stores the value and invalidates, so each new heading leads to onDraw and drawCompass repainting
 * the whole view.
 */
package de.eltarix.GNSSCommander.App;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.coreapk.HDTString;
import de.eltarix.gnsscommander.R;

import java.util.Locale;

public class HeadingView extends View {
    /**
     * One Paint is reused by every drawing step. Any setting a step does not set itself is
     * inherited from the step before it, so reordering steps changes how they look.
     */
    private Paint paint;

    /**
     * Measured size of the view, set in onMeasure. Height greater than width selects the layout
     * with the heading text below the compass.
     */
    private int width = 0;                                                      // Größe des Darstellungsorts
    private int height = 0;
    private int displayWidth = 0;                                               // Größe des Bildschirms
    private int displayHeight = 0;
    /**
     * Receives the view's on-screen x and y from getLocationOnScreen; only the y offset affects
     * the size.
     */
    private int[] location = new int[2];
    /**
     * Half of the shorter measured side. The compass center is at (radius, radius), so the rose
     * fills the top-left square of the view.
     */
    private int radius = 0;                                                     // Pixelradius des Kompass
    /**
     * Null means no heading: the rose is not rotated, and no needle or value text is drawn.
     */
    private Float heading = null;                                               // Aktuelles Heading

    /**
     * Standard-Constructor
     * @param context Context
     * @param attrs Attributes
     */
    public HeadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);

        paint = new Paint();
    }


    /**
     * Zeichnet den Kompass
     * @param canvas Canvas
     */
    private void drawCompass(Canvas canvas) {
        // landscape is true when the view is taller than wide. It then puts the heading text under
        // the compass instead of beside it and uses the 25 px rather than 35 px margin for
        // maxRadius.
        boolean landscape;
        int baseColor;
        int northColor;
        int pdopColor;
        int headingColor;

        // **** Prüfen ob die Ansicht höher als breit ist
        if (height > width)
            landscape = true;
        else
            landscape = false;

        // **** Ansichtscolor auslesen
        baseColor = ContextCompat.getColor(getContext(), R.color.colorSkyPlotBG);

        northColor = ContextCompat.getColor(getContext(), R.color.colorSkyPlotXY);

        pdopColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);

        headingColor = ContextCompat.getColor(getContext(), R.color.colorHdtNeedle);


        // **** Hintergrund löschen und zeichnen
        canvas.drawColor(baseColor);

        // **** Save the canvas' current matrix and rotate the canvas by heading
        canvas.save();
        // Rotating by the negative heading turns the rose counterclockwise so the heading's
        // graduation sits at the top; with heading 90, east moves to the top. Everything drawn
        // before canvas.restore is in this rotated frame.
        if (heading != null)
            canvas.rotate(-heading, radius, radius);

        // **** Headerschrift Paint erzeugen
        int textSize = getResources().getDimensionPixelSize(R.dimen.font_size_header1);
        paint.setColor(northColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);

        // **** Initialisierung der Himmelsrichtungen
        String strNorth = getResources().getString(R.string.sky_north);
        String strEast = getResources().getString(R.string.sky_east);
        String strSouth = getResources().getString(R.string.sky_south);
        String strWest = getResources().getString(R.string.sky_west);

        // **** Grundradius bestimmen
        float textwidth = paint.measureText("10");                          // stellvertretend für alle Grad-Ziffern!
        // maxRadius leaves room for the two-digit degree labels outside the ticks. Example: radius
        // 500, "10" measuring 40 px, taller-than-wide view gives 500 - 40 - 25 = 435.
        int maxRadius = radius - (int)textwidth - (landscape ? 25 : 35);    // Letzter Grad bis Kompassrand

        // **** Kompasskreis zeichnen
        double radius2 = maxRadius;
        // The dashed ring is drawn at half of maxRadius, 217 px in the example.
        int r1 = (int)(radius2 / 2);

        // Darstellung als Strichlinie vorbereiten
        int space = 20;
        paint.setPathEffect(new DashPathEffect(new float[] {10, space}, 0));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, r1, paint);

        // Darstellung als Hauptstrich zurücksetzen
        paint.setPathEffect(null);

        // **** Star-/Endposition der Gradstriche
        float lineStartX, lineStartY;
        float lineEndX, lineEndY;
        // Reduced by 20 px, r1 becomes the half length of the center cross, so the cross ends
        // inside the dashed ring.
        r1 = r1 - 20;  // Halbe Länge des Hauptkreuzes

        // **** Himmelsrichtungen malen
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL);
        // Schriftgröße je nach Ansichtsgröße setzen
        int fontSize = getResources().getDimensionPixelSize(R.dimen.font_size_compass);
        paint.setTextSize(fontSize);

        // Cardinal letters sit on a circle of maxRadius / 1.5 (290 px in the example). Each is
        // centered horizontally by half its measured width and lowered by textSize / 2.5 so it
        // centers on its point.
        int textRadius = (int)(radius2 / 1.5);
        float posNorthX = paint.measureText(strNorth) / 2;
        // The needle line ends textSize above the letter circle. It is used in unrotated
        // coordinates, so it stops short of the top of that circle whatever the heading.
        int hdtLineEnd = radius - textRadius - textSize;                    // Endpunkt der Richtungslinie
        canvas.drawText(strNorth, (radius - posNorthX), (radius - textRadius + (textSize / 2.5f)), paint);
        float posEastX = paint.measureText(strEast) / 2;
        canvas.drawText(strEast, (radius + textRadius - posEastX), (radius + (textSize / 2.5f)), paint);
        float posSouthX = paint.measureText(strSouth) / 2;
        canvas.drawText(strSouth, (radius - posSouthX), (radius + textRadius + (textSize / 2.5f)), paint);
        float posWestX = paint.measureText(strWest) / 2;
        canvas.drawText(strWest, (radius - textRadius - posWestX), (radius + (textSize / 2.5f)), paint);

        // **** Hauptkreuz zeichnen mit Farbe des Pdop
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(pdopColor);
        canvas.drawLine((radius - r1), radius,
                (radius + r1), radius, paint);
        canvas.drawLine(radius, (radius - r1),
                radius, (radius + r1), paint);

        // **** Mittelpunktkreis zeichnen
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        // setColor also sets alpha, so the translucency must be applied after it; 100 of 255 lets
        // the cross show through the center disc.
        paint.setAlpha(100);
        canvas.drawCircle(radius, radius, 30, paint);
        paint.setAlpha(0);

        // **** Gradstriche zeichnen
        space = 40;
        float angleStep = 2;
        lineStartX = radius;
        // The first tick, at north, is drawn from these preset coordinates: 55 px long, reaching
        // 15 px outside maxRadius and 40 px inside it, the same as every 10-degree tick.
        lineStartY = radius - maxRadius - 55 + space;
        lineEndX = lineStartX;
        lineEndY = lineStartY + 55;
        paint.setStrokeWidth(4);
        paint.setColor(northColor);
        // Each pass draws the tick computed in the pass before and then computes the next one, so
        // the loop draws 180 ticks at 0, 2, ..., 358 degrees.
        for(int angle = 0; angle < 360; angle += angleStep) {
            canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
            // beta converts the next tick's compass angle (clockwise from north) into a math angle
            // (counterclockwise from east). For angle 0 the next tick is at 2 degrees and beta is
            // 88, so x lies slightly right of center and y above it, since screen y grows
            // downward.
            double beta = 90 - angle - angleStep;
            double rad = beta * (Math.PI / 180);
            double cosb = Math.cos(rad);
            double sinb = Math.sin(rad);

            int count = angle + (int) angleStep;
            double add = 15;
            // count is the degree of the next tick. Multiples of 10 get a 4 px stroke and start 15
            // px further out; the others get a 1 px stroke from maxRadius. Both kinds end 40 px
            // inside maxRadius.
            if ((count % 10) == 0) {
                paint.setStrokeWidth(4);
            } else {
                add = 0;
                paint.setStrokeWidth(1);
            }
            lineEndY = radius - (float) sinb * (maxRadius - 40);
            lineEndX = (float) cosb * (maxRadius - 40) + radius;
            lineStartY = radius - (float) (sinb * (maxRadius + add));
            lineStartX = (float) (cosb * (maxRadius + add)) + radius;
        }
        paint.setStrokeWidth(0);

        // **** Grad vom Mittelpunkt ausgehend
        float centerX;
        float centerY;
        centerX = radius;
        // The label baseline lies 6 px above the outer end of the long ticks; the north arrow
        // below shares this baseline.
        centerY = radius - maxRadius - 55 + space - 6;

        // Mittenposition für den Pfeil
        float textX = paint.measureText("0")/2;

        // **** Pfeil für Heading
        Path path = new Path();
        // A triangle one digit wide with its apex pointing outward above the north tick; it marks
        // zero in place of a number.
        path.moveTo(radius-textX, centerY);
        path.rLineTo(2*textX, 0);
        path.rLineTo(-textX, -2*textX);
        path.lineTo(radius-textX, centerY);
        paint.setColor(pdopColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        // **** Grad-Schrift malen
        int degree = 20;
        paint.setTextSize(textSize);
        paint.setColor(northColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Each pass rotates the canvas a further 20 degrees clockwise around the center and draws
        // at the top position. Because the rotations add up, the labels 20, 40, ..., 340 land at
        // their angles: 17 labels, none at 0. The restore below undoes these rotations together
        // with the heading rotation.
        while (degree < 360) {
            String grad = String.valueOf(degree);
            float degWidth;
            degWidth = paint.measureText(grad);
            int angle = 20;
            canvas.rotate(angle, radius, radius);
            canvas.drawText(grad, centerX - (degWidth/2), centerY, paint);
            degree = degree + 20;
        }

        // Restore the canvas' original matrix
        canvas.restore();

        // **** Heading zeichnen falls vorhanden
        if (heading != null) {
            // Pfeil-Positionen
            space = 40;
            centerX = radius;
            // The needle triangle starts at the outer end of the long ticks and points inward, its
            // apex 2*textX lower, opposite to the rose's north arrow.
            centerY = radius - maxRadius - 55 + space;

            // Path zurücksetzen
            path.reset();
            // Headingkreuz zeichnen mit Referenzzeichen
            path.moveTo(radius-textX, centerY);
            path.rLineTo(2*textX, 0);
            path.rLineTo(-textX, 2*textX);
            path.lineTo(radius-textX, centerY);
            paint.setColor(headingColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            // Richtungslinie für Headingkreuz
            paint.setStrokeWidth(4);
            canvas.drawLine(radius, centerY, radius, hdtLineEnd, paint);
            paint.setStrokeWidth(0);

            // Headingkreuz mit Heading-Angabe
            String sHdt = String.format(Locale.US, "%.1f°", heading);
            textSize = getResources().getDimensionPixelSize(R.dimen.font_size_compass) * 2;
            paint.setTextSize(textSize);
            paint.setColor(northColor);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float hdtWidth = paint.measureText(sHdt) / 2;
            // Taller than wide: the text is centered below the compass, two text heights under the
            // bottom of maxRadius. Otherwise it is left-aligned 25 px right of the compass square,
            // near its vertical center.
            if (landscape)
                canvas.drawText(sHdt, radius - hdtWidth, radius + maxRadius + 2*textSize, paint);
            else
                canvas.drawText(sHdt, 2 * radius + 25, radius + textSize / 2f, paint);

            // Schriftart zurücksetzen
            paint.setTypeface(Typeface.DEFAULT);
        }
    }


    /**
     * Größe des Bildschrims merken
     * @param width int
     * @param height int
     */
    public void setDisplaySize(int width, int height) {
        // The values are only stored; they take effect at the next onMeasure, which this call does
        // not request.
        displayWidth = width;
        displayHeight = height;
    }


    /**
     * Aktuelles Heading setzen
     * @param data HDTString
     */
    public void setHeading(HDTString data) {
        // A null argument clears the heading. invalidate only schedules a repaint; drawing happens
        // in a later draw pass.
        heading = (data == null) ? null : data.getHeading();
        invalidate();
    }


    /**
     * Bewirkt ein Neuzeichnen des Kompass
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until onMeasure has produced a positive radius, for example when
        // setDisplaySize was not called before layout.
        if ((radius > 0) && (getContext() != null))
            drawCompass(canvas);
    }


    /**
     * Einmalige Festlegung des Grundradius
     * @param widthMeasureSpec Breite
     * @param heightMeasureSpec Höhe
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // **** Gerätedaten besorgen
        getLocationOnScreen(location);
        // The measure specs are ignored. Width becomes the display width, height the display
        // height less a quarter of the top offset, and radius half of the smaller one. Example:
        // display 1080 x 1920 with the view at y 240 gives height 1860 and radius 540.
        MainLogger.logDebug("display: w=%d|h=%d - position: l=%d|t=%d",
                displayWidth, displayHeight,
                location[0], location[1]);

        // Die ganze Seite verwenden
        width = displayWidth;
        // Höhe abzüglich eines Viertels des oberen Versatzes
        height = displayHeight - (location[1] / 4);

        // **** Radius bestimmen
        radius = (height > width) ? (width / 2) : (height / 2);

        // **** Zeichenumgebung bestätigen
        setMeasuredDimension(width, height);
    }
}
