/*
 * Draws a sky plot of GNSS satellites by azimuth and elevation, together with PDOP, satellites in
 * use and in view, and a color legend for the satellite systems. setData stores the latest GSV and
 * GSA objects and invalidates. onDraw then calls drawPlot for the background, rings, cross, text
 * and legend, and afterwards drawSatellite for each satellite, unused ones first so used ones end
 * up on top. setDisplaySize must come before layout, because onMeasure sizes the view from those
 * values, and the radius it derives gates all drawing. One Paint is shared by all drawing methods,
 * so each one sets the state it relies on.
 */
package de.eltarix.GNSSCommander.App;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSVString;
import de.eltarix.gnsscommander.R;

import java.util.ArrayList;
import java.util.Locale;

/************************************************************************/
/* Klasse:      SkyPlotView                                             */
/* -------------------------------------------------------------------- */
/* Erzeugt und verwaltet die Sky-Plot-Ansicht.                          */
/* Konstruktor:                                                         */
/* Es wird der Kontext verwendet und das View-Objekt selbst im Layout   */
/* deklariert (ViewComponent).                                          */
/* Public:                                                              */
/* setData()                -> nimmt neue Satellitendaten auf           */
/* onDraw()                 -> wird bei jedem Neuzeichnen der View      */
/*                             aufgerufen                               */
/* onMeasure()              -> bestimmt den Sky-Kreis immer formatfüllend*/
/*                             auf Gerätedisplay                        */
/* =====================================================================*/
public class SkyPlotView extends View {
    private Paint paint;

    private int width = 0;
    private int height = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    /**
     * radius is half of the shorter side, with the plot centered at (radius, radius). plotRadius
     * is radius less the label width and margin; it is recomputed in every drawPlot and read by
     * drawSatellite, which therefore depends on drawPlot running first in the same onDraw.
     */
    private int radius = 0;
    private int plotRadius = 0;
    private GSVString gsvData = null;
    private GSAString gsaData = null;
    /**
     * Count shown as in use. setData fills it from its argument or, when that is 0, from the GSV
     * data.
     */
    private short inUseCount = 0;
    private int[] location = new int[2];          // Hauptfenster Location

    public SkyPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
        paint = new Paint();
    }

    // **** Zeichnet den Skyplot
    private void drawPlot(Canvas canvas) {
        // landscape is true when the view is taller than wide. It selects margin 10 instead of 30,
        // the info text at the left instead of right of the circle, and the legend below the
        // circle instead of beside it.
        boolean landscape;

        // **** Prüfen ob die Ansicht höher als breit ist
        if (height > width)
            landscape = true;
        else
            landscape = false;

        // **** Großschrift - Satellitendarstellung
        int fontSize = getResources().getDimensionPixelSize(R.dimen.font_size_compass);

        // **** Kleinschrift - SkyPlot-Daten
        int smallSize = getResources().getDimensionPixelSize(R.dimen.font_size_content2);

        // **** Header für System-Summary-Box
        int boxSize = getResources().getDimensionPixelSize(R.dimen.font_size_header1);

        // **** Initialisierungen
        // Margin für Sky-Kreis
        int margin = (landscape ? 10 : 30);

        // Himmelsrichtungen besorgen
        String strNorth = getResources().getString(R.string.sky_north);
        String strEast = getResources().getString(R.string.sky_east);
        String strSouth = getResources().getString(R.string.sky_south);
        String strWest = getResources().getString(R.string.sky_west);

        // Haupthintergrund löschen und Ansicht einfärben
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.colorSkyPlotBG));

        // Schriftgröße mit Bold für die Ziffern der Drehgradzahlen
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorSkyPlotXY));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // **** Plot-Radius bestimmen (weniger Grad-Ziffernbreite)
        float digitWidth = paint.measureText("10");                            // stellvertretend für alle Grad-Ziffern
        // Example: radius 540, "10" measuring 50 px and margin 10 give plotRadius 480.
        plotRadius = radius - (int)digitWidth - margin;                        // Anpassung an Gerätedisplay und Rand

        // **** Satelliten-Kreis-Positionen
        double r1;

        // Äußerer Kreis
        r1 = plotRadius;
        canvas.drawCircle(radius, radius, (int)r1, paint);

        // Äußerer Kreis mit -10%
        r1 = (plotRadius * 0.9);
        // Second ring at 90 % of plotRadius, 432 px in the example.
        canvas.drawCircle(radius, radius, (int)r1, paint);

        // Ermittlung der Satelliten-Kreise bei 30° und 60°
        r1 = plotRadius;

        // Darstellung als Strichlinie vorbereiten
        int space = 20;
        paint.setPathEffect(new DashPathEffect(new float[] {10, space}, 0));
        paint.setStyle(Paint.Style.STROKE);

        // Kreis bei 60°
        r1 = r1 / 3.;
        // The dashed rings at a third and two thirds of plotRadius match drawSatellite's mapping,
        // where the distance from center is (90 - elevation) / 90 of plotRadius. In the example
        // that is 160 px for 60 degrees and 320 px for 30 degrees.
        canvas.drawCircle(radius, radius, (int)r1, paint);

        // Kreis bei 30°
        r1 = r1 * 2.;
        canvas.drawCircle(radius, radius, (int)r1, paint);

        // Darstellung als Hauptstrich zurücksetzen
        paint.setPathEffect(null);

        // **** Startposition des N-S und O-W Striches
        float xStart, yStart;

        // xStart and yStart both equal radius - plotRadius, the left and top edge of the outer
        // circle.
        xStart = radius - plotRadius;
        yStart = radius - plotRadius;

        // **** Hauptkreuz zeichnen
        paint.setStyle(Paint.Style.FILL);
        // Horizontal von West nach Ost
        canvas.drawLine(xStart, radius,
                xStart + (plotRadius * 2), radius, paint);
        // Vertikal von Nord nach Süd
        canvas.drawLine(radius, yStart,
                radius, yStart + (plotRadius * 2), paint);

        // **** Himmelsrichtungen malen
        // N,S über dem Kreuz und E,W neben dem Kreuz (ohne sich mit dem Kreuz zu überschneiden)
        float posX, posY;
        posX = paint.measureText(strNorth) / 2;
        // North label centered, 8 px above the top of the circle.
        posY = yStart - 8;
        canvas.drawText(strNorth, (radius - posX), posY, paint);

        posY = radius + (fontSize / 2.5f);
        posX = radius + plotRadius + 8;
        canvas.drawText(strEast, posX, posY, paint);

        posX = paint.measureText(strSouth) / 2;
        posY = radius + plotRadius + 4 + fontSize;
        canvas.drawText(strSouth, (radius - posX), posY, paint);

        // Right alignment makes the west label end 8 px left of the circle. yStart serves as x
        // here because it equals xStart; the alignment is reset to LEFT right after.
        paint.setTextAlign(Paint.Align.RIGHT);
        posX = yStart - 8;
        canvas.drawText(strWest, posX, (radius + fontSize / 2.5f), paint);

        // **** PDOP-Box - Überschrift
        paint.setTextAlign(Paint.Align.LEFT);
        // Taller than wide: the info text starts near the top-left corner. Otherwise it forms a
        // column 30 px right of the plot square.
        if (landscape) {
            posX = 30;
            posY = smallSize + 30f;
        } else {
            posX = 2 * radius + 30;
            posY = smallSize + 30f;
        }
        String sPdop = getResources().getString(R.string.sky_pdop);
        paint.setTextSize(smallSize);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(sPdop, posX, posY, paint);

        // **** PDOP-Wert darunter anzeigen mit GSA
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        // The PDOP value is drawn only when GSA data exists; its heading text is always drawn.
        if (gsaData != null) {
            String sVal;
            sVal = String.format(Locale.US, "%.1f", gsaData.getPDOP());
            canvas.drawText(sVal, posX, posY + fontSize, paint);
        }

        // **** Info über Benutzte Satelliten
        if (landscape) {
            // Taller than wide: the in-use entry moves down near the bottom of the plot area.
            // Otherwise it is stacked two font heights under the PDOP value.
            posY = radius + plotRadius - 30 - smallSize;
        } else {
            posY += 2f * fontSize;
        }
        String sIn = getResources().getString(R.string.sky_inUse);
        paint.setTextSize(smallSize);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(sIn, posX, posY, paint);

        // **** Wert darunter anzeigen
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        // The count is shown only when gsvData is set, not whenever inUseCount is non-zero, so a
        // count passed with GSA data alone stays hidden until GSV data arrives.
        if (gsvData != null) {
            String sVal;
            sVal = String.format(Locale.US, "%d", inUseCount);
            canvas.drawText(sVal, posX, posY + fontSize, paint);
        }

        // **** Info über Sichtbare Satelliten
        paint.setTextSize(smallSize);
        paint.setTypeface(Typeface.DEFAULT);
        String sView = getResources().getString(R.string.sky_inView);
        float viewWidth = paint.measureText(sView);
        // Taller than wide: the in-view entry is right-aligned to the view edge, 30 px in, at the
        // height of the in-use entry. Otherwise it is stacked two font heights lower.
        if (landscape) {
            posX = width - viewWidth - 30;
        } else {
            posY += 2f * fontSize;
        }
        canvas.drawText(sView, posX, posY, paint);

        // **** Wert darunter anzeigen mit GSV
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        if (gsvData != null) {
            String sVal;
            sVal = String.format(Locale.US, "%d", gsvData.getSatellitesInView());
            canvas.drawText(sVal, posX, posY + fontSize, paint);
        }

        // **** Farblegende für die Satellitensysteme

        // **** GPS-Box
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(boxSize);
        // Boxes are 1.8 text heights tall. Each label baseline lies boxSize / 2 above the bottom
        // edge, that is 1.3 text heights below the top.
        float boxH = (float)boxSize * 1.8f;
        float boxY = 0;
        float boxX = 0;
        float boxW = 0;
        float textX = 0;
        float textY = 0;
        if (landscape) {
            // Taller than wide: the plot square is width by width, so the legend starts 30 px
            // below it, in two rows of three. Three boxes with 12 px margins and gaps fill the
            // width exactly: 12 + w + 12 + w + 12 + w + 12 = width.
            boxY = this.width + 30;
            boxX = 12;
            boxW = (this.width - 48) / 3f;
            textX = boxX + (boxW / 2f);
            textY = boxY + boxH - ((float)boxSize / 2f);
        } else {
            // Otherwise the boxes form one column at the right edge with a 30 px margin. Every box
            // is 1.5 times the width of the text GLONASS, and each one is placed box height plus
            // 12 px below the previous one.
            boxW = paint.measureText("GLONASS") * 1.5f;
            boxY = 30;
            boxX = this.width - 30 - boxW;
            textX = boxX + (boxW / 2f);
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_gps, textX, textY);

        // **** Galileo-Box
        if (landscape) {
            boxX += boxW + 12;
            textX += boxW + 12;
        } else {
            boxY += boxH + 12;
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_galileo, textX, textY);

        // **** Glonass-Box
        if (landscape) {
            boxX += boxW + 12;
            textX += boxW + 12;
        } else {
            boxY += boxH + 12;
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_glonass, textX, textY);

        // **** Beidou-Box
        if (landscape) {
            // The second row of the taller layout restarts at the left margin, one box height plus
            // 12 px lower.
            boxX = 12;
            boxY = boxY + (boxH + 12);
            textX = 12 + (boxW / 2f);
            textY = boxY + boxH - ((float)boxSize / 2f);
        } else {
            boxY += boxH + 12f;
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_beidou, textX, textY);

        // **** SBAS-Box
        if (landscape) {
            boxX += boxW + 12;
            textX += boxW + 12;
        } else {
            boxY += boxH + 12f;
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_sbas, textX, textY);

        // **** QZSS-Box
        if (landscape) {
            boxX += boxW + 12;
            textX += boxW + 12;
        } else {
            boxY += 12 + boxH;
            textY = boxY + boxH - ((float)boxSize / 2f);
        }
        drawSystemBox(canvas, boxX, boxY, boxW, boxH, R.string.sat_sys_qzss, textX, textY);
    }


    // **** Methode zum Darstellen eines Box-Labels
    private void drawSystemBox(Canvas canvas, float x, float y, float w, float h, int resID, float tX, float tY) {
        int bgColor, txtColor;

        // The colors match drawSatellite's per-system colors so the legend identifies the dots.
        // Any other id, GPS included, gets blue with white text.
        if (R.string.sat_sys_galileo == resID) {
            bgColor = Color.rgb(0, 153, 51);
            txtColor = Color.BLACK;
        } else if (R.string.sat_sys_glonass == resID) {
            bgColor = Color.RED;
            txtColor = Color.WHITE;
        } else if (R.string.sat_sys_beidou == resID) {
            bgColor = Color.rgb(121, 85, 72);
            txtColor = Color.WHITE;
        } else if (R.string.sat_sys_sbas == resID) {
            bgColor = Color.rgb(255, 193, 7);
            txtColor = Color.BLACK;
        } else if (R.string.sat_sys_qzss == resID) {
            bgColor = Color.MAGENTA;
            txtColor = Color.BLACK;
        } else {
            bgColor = Color.BLUE;
            txtColor = Color.WHITE;
        }
        paint.setColor(bgColor);
        // The float round-rect overload of Canvas exists from API 21 on; older versions get square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.drawRoundRect(x, y, x + w, y + h, 15, 15, paint);
        else
            canvas.drawRect(x, y, x + w, y + h, paint);

        paint.setColor(txtColor);
        // Drawn with the CENTER alignment that drawPlot set before the boxes, so tX is the box's
        // horizontal center.
        String sText = getResources().getString(resID);
        canvas.drawText(sText, tX, tY, paint);
    }


    // **** Malt den Satelliten an seine Combi-Stelle
    private void drawSatellite(GSVString.SatData sd, Canvas canvas) {
        // **** Winkel in Radian abflachen und norden auf 90° drehen
        double beta = 360 - sd.m_Azimuth + 90;
        double rad = beta * Math.PI / 180;

        // **** Radius ausgehend von maximaler Rumpfposition
        double radius1 = 0;
        if (sd.m_Elevation <= 90) {
            // The zenith is at the center and the horizon on the outer circle: elevation 30 gives
            // 60/90 of plotRadius, 320 px at plotRadius 480. Elevations above 90 stay at the
            // center, and negative ones land outside the outer circle.
            radius1 = (double)(90 - sd.m_Elevation) * (double)plotRadius / 90.0;
        }

        // **** Farben je nach Satellitensystem
        int bgColor, txtColor;
        switch (sd.m_SatSystem) {
            case SYS_GPS:
                bgColor = Color.BLUE;
                txtColor = Color.WHITE;
                break;
            case SYS_GLONASS:
                bgColor = Color.RED;
                txtColor = Color.WHITE;
                break;
            case SYS_SBAS:
                bgColor = Color.rgb(255, 193, 7);
                txtColor = Color.BLACK;
                break;
            case SYS_GALILEO:
                bgColor = Color.rgb(0, 153, 51);
                txtColor = Color.BLACK;
                break;
            case SYS_BEIDOU:
                bgColor = Color.rgb(121, 85, 72);
                txtColor = Color.WHITE;
                break;
            case SYS_QZSS:
                bgColor = Color.MAGENTA;
                txtColor = Color.BLACK;
                break;
            default:
                bgColor = Color.GRAY;
                txtColor = Color.BLACK;
        }

        // **** Satellitenkreis
        float satsignWidth = paint.measureText("999");
        float xpos = (float)(radius + (radius1 * Math.cos(rad)));
        float ypos = (float)(radius - (radius1 * Math.sin(rad)));
        float size = satsignWidth / 2f;
        if (sd.m_InUse) {
            // Vollkreis bleibt ganz normal
            paint.setColor(bgColor);
            paint.setStyle(Paint.Style.FILL);
            // setColor also sets alpha, so the alpha is applied after it; 225 of 255 keeps used
            // satellites nearly opaque.
            paint.setAlpha(225);
            canvas.drawCircle(xpos, ypos, size, paint);
        } else {
            // Kreis bei nicht-verwendung
            // Satellit wird als durchsichtiger Ring mit Farbstrich dargestellt
            paint.setColor(bgColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(125);
            // Three strokes, each 1 px smaller, thicken the colored ring. The fourth pass fills a
            // translucent white disc of radius size - 3 inside it.
            for (int i = 0; i < 4; i++) {
                if (3 == i) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(125);
                }
                canvas.drawCircle(xpos, ypos, size - i, paint);
            }
            // Nummer in der Systemfarbe auf dem weißen Kreis
            txtColor = bgColor;
        }

        // **** Satellitennummer im Kreis
        paint.setColor(txtColor);
        paint.setTextAlign(Paint.Align.CENTER);
        int alpha = (sd.m_InUse ? 225 : 125);
        paint.setAlpha(alpha);
        // A baseline size / 3 below the center roughly centers the number vertically; the CENTER
        // alignment centers it horizontally.
        canvas.drawText(String.format(Locale.US,"%d", sd.m_SatPRN), xpos, ypos + (size / 3f), paint);
    }


    /**
     * Set neuer Satellitendaten
     * @param gsv GSVString
     * @param gsa GSAString
     * @param inUse short
     */
    public void setData(GSVString gsv, GSAString gsa, short inUse) {
        // Das alte Array löschen indem die Referenz entfernt wird
        if ((gsv == null) && (gsa == null)) {
            // When both arguments are null, everything is cleared, so the plot shows no satellites
            // and no values.
            gsvData = null;
            gsaData = null;
            inUseCount = 0;
        } else {
            // ...oder neue Referenzen speichern
            if (gsv != null)
                gsvData = gsv;
            if (gsa != null)
                gsaData = gsa;

            // A single null argument keeps the previous object of that kind, so GSV and GSA data
            // may arrive in separate calls. An inUse of 0 falls back to the count in the GSV data,
            // when given.
            inUseCount = inUse;
            if ((inUseCount == 0) && (gsv != null))
                inUseCount = (short)gsv.getSatellitesInUse();
        }

        // Ansicht soll neu gezeichnet werden
        invalidate();
    }


    // **** Größe des Bildschrims merken
    public void setDisplaySize(int width, int height) {
        // The values are only stored; they take effect at the next onMeasure.
        displayWidth = width;
        displayHeight = height;
    }


    // **** Bewirkt ein Neuzeichnen bei jedem Plot-Size-Change
    @Override
    protected void onDraw(Canvas canvas) {
        // **** Plot neu zeichnen
        if ((radius > 0) && (getContext() != null)) {
            // drawPlot runs first because it sets plotRadius, which drawSatellite uses.
            drawPlot(canvas);

            // **** Entsprechend der aktuellen GSV-Daten (nur sichtbare Satelliten)
            if (gsvData != null) {
                // **** Satelliten besorgen
                ArrayList<GSVString.SatData> satInfos = gsvData.getSatelliteInfos();

                // Two passes instead of sorting: unused satellites are drawn first, then used
                // ones, so a used dot covers any overlapping unused ring.
                int sats = satInfos.size();
                // **** Erst alle nicht-verwendeten Satelliten
                for(int i = 0; i < sats; i++) {
                    GSVString.SatData sd = satInfos.get(i);
                    if (!sd.m_InUse)
                        drawSatellite(sd, canvas);
                }
                // **** Danach alle verwendeten Satelliten
                for(int i = 0; i < sats; i++) {
                    GSVString.SatData sd = satInfos.get(i);
                    if (sd.m_InUse)
                        drawSatellite(sd, canvas);
                }
            }
        }
    }


    // **** Einmalige Festlegung des Grundradius
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // **** Gerätedaten besorgen
        getLocationOnScreen(location);
        // The measure specs are ignored, as in the compass view. Example: display 1080 x 1920 with
        // the view at y 240 gives height 1860 and radius 540.
        MainLogger.logDebug("display: w=%d|h=%d - position: l=%d|t=%d",
                displayWidth, displayHeight,
                location[0], location[1]);

        // Die ganze Seite verwenden
        width = displayWidth;
        // Höhe abzüglich eines Viertels des oberen Versatzes
        height = displayHeight - (location[1] / 4);

        // **** Radius bestimmen
        radius = (height > width) ?  width / 2 : height / 2;

        // **** Zeichenumgebung bestätigen
        setMeasuredDimension(width, height);
    }
}
