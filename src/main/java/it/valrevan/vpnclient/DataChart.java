/*
 * Custom view that draws a scrolling traffic chart covering the last pointCount + 1 seconds, with
 * a filled data line, a dashed maximum line and text labels. onDraw runs updateScales first, which
 * picks units and the y-axis top from the latest sample and the maximum, and can shrink the text.
 * Then it draws the grid, the clipped data area and the labels. All positions go through mapPoint,
 * which turns chart coordinates (seconds along x, scaled units up y) into pixels using xScale and
 * yScale. setData recomputes the maximum and asks for a redraw, and scrollOffset moves the
 * vertical grid with wall-clock seconds.
 */
package it.valrevan.vpnclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Locale;

public class DataChart extends View {
    public enum DataUnit {
        BytesSec, BitsSec, Bytes
    }

    private enum ScaleStep {
        None, Kilo, Mega, Giga
    }

    /**
     * Decimal multipliers indexed by ScaleStep ordinal, so None, Kilo, Mega and Giga map to 1,
     * 1000, 10^6 and 10^9.
     */
    private static final int unitFactors[] = new int[] { 1, 1000, 1000000, 1000000000 };
    private static final String byteUnits[] = new String[] { "bytes", "kB", "MB", "GB" };
    private static final String bitUnits[] = new String[] { "bits", "kb", "Mb", "Gb" };

    private Paint borderPaint;
    private Paint gridPaint;
    private Paint dataPaint;
    private Paint fillPaint;
    private Paint textPaint;
    private Paint valuePaint;
    private Paint dashPaint;
    private Paint measurePaint;
    private String measureText;
    private Rect bounds;
    private Path path;
    private PointF point;
    /**
     * Pixel height of the plot area, set in onSizeChanged without the padding and two text lines.
     */
    private int plotHeight;
    /**
     * Pixels per x point; yScale is pixels per y unit and is recomputed whenever yMax changes.
     */
    private float xScale;
    private float yScale;
    private String dataUnitLabel;
    private String maxUnitLabel;
    /**
     * maxScale sets the unit of the y axis and the maximum line; dataScale sets the unit of the
     * value labels.
     */
    private ScaleStep maxScale;
    private ScaleStep dataScale;

    private List<TrafficMonitor.TrafficSample> data;
    /**
     * Largest sample value in the current data, 0 when the data is null or empty.
     */
    private long maxValue;
    /**
     * Index of the rightmost x position; data points are drawn at 0..pointCount, so 59 gives 60
     * positions.
     */
    private int pointCount;
    /**
     * Top of the y axis in maxScale units; updateScales keeps it at least 1.
     */
    private int yMax;
    private float yStep;
    private float textSize;
    private DataUnit dataUnit;
    private boolean animate;
    private String xText;
    private String yText;
    /**
     * Spacing of the vertical grid lines in points; scrollOffset stays in 0..scrollPeriod-1 and
     * shifts them left.
     */
    private int scrollPeriod;
    private int scrollOffset;

    public DataChart(Context context) {
        super(context);
        init();
    }

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        data = null;
        maxValue = 0;
        pointCount = 59;
        yMax = 1;
        dataUnit = DataUnit.BytesSec;
        animate = true;
        xText = "";
        yText = "";
        scrollPeriod = 10;
        yStep = 10.0f;
        scrollOffset = 0;
        // Starting text size; updateScales may lower it when labels would not fit.
        textSize = getResources().getDimension(R.dimen.text_size_small);
        dataScale = ScaleStep.Kilo;
        maxScale = ScaleStep.Kilo;
        dataUnitLabel = byteUnits[dataScale.ordinal()] + "/s";
        maxUnitLabel = byteUnits[maxScale.ordinal()] + "/s";

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(2f);
        borderPaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.LTGRAY);

        dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dataPaint.setColor(Color.rgb(0, 150, 0));
        dataPaint.setStrokeWidth(1.5F);
        dataPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.argb(64, 0, 150, 0));
        fillPaint.setStyle(Paint.Style.FILL);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setColor(Color.rgb(0, 150, 0));
        dashPaint.setStrokeWidth(1F);
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
        dashPaint.setStyle(Paint.Style.STROKE);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTypeface(Typeface.MONOSPACE);
        valuePaint.setTextSize(textSize);
        valuePaint.setColor(Color.GRAY);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        path = new Path();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);

        point = new PointF();

        measurePaint = new Paint();
        bounds = new Rect();
        // Widest expected top label, measured in updateScales to decide whether the text must
        // shrink.
        measureText = String.format(Locale.getDefault(), "%s %,6.2f %s - %s %s",
                getContext().getString(R.string.download),
                1E06F, dataUnitLabel, "999", maxUnitLabel);
    }

    private void drawGrid(Canvas canvas) {
        float borderLeft, borderBottom, x, y;
        point.x = pointCount;
        point.y = yMax;
        mapPoint(point);
        borderLeft = point.x;
        borderBottom = point.y;

        // draw vertical grid
        if(scrollPeriod != 0) {
            // Lines sit every scrollPeriod points, shifted left by scrollOffset; with period 10
            // and offset 3 they fall at 7, 17, 27, 37, 47 and 57.
            for(x = scrollPeriod; x < pointCount + scrollOffset; x += scrollPeriod) {
                point.x = x - scrollOffset;
                point.y = 0;
                mapPoint(point);
                canvas.drawLine(point.x, borderBottom, point.x, point.y, gridPaint);

            }
        }

        // draw horizontal grid
        if(yStep != 0) {
            // The loop stops below yMax so no grid line is drawn over the top border.
            for(y = yStep; y < yMax; y += yStep) {
                point.x = 0;
                point.y = y;
                mapPoint(point);
                canvas.drawLine(point.x, point.y, borderLeft, point.y, gridPaint);
            }
        }
    }

    /**
     * Converts in place; y is flipped so 0 lies at the plot bottom, and one text line of space is
     * left above the plot.
     */
    private void mapPoint(PointF point) {
        final float x, y;
        x = getPaddingLeft() + point.x*xScale;
        y = getPaddingTop() + + textSize + plotHeight - point.y*yScale;
        point.x = x;
        point.y = y;
    }

    /**
     * Picks units and the y range from the current data. The unit for labels comes from the last
     * sample, while the axis unit comes from maxValue.
     */
    private void updateScales() {
        long maxDataPoint = 0;
        long val;
        float fval;
        // Take the value of the last data point
        if (data != null && !data.isEmpty()) {
            maxDataPoint = data.get(data.size() - 1).value;
        }

        if(dataUnit == DataUnit.BitsSec)
            maxDataPoint *= 8;

        // Set data scale
        if(maxDataPoint > unitFactors[ScaleStep.Giga.ordinal()]) {
            dataScale = ScaleStep.Giga;
        } else if(maxDataPoint > unitFactors[ScaleStep.Mega.ordinal()]) {
            dataScale = ScaleStep.Mega;
        } else {
            dataScale = ScaleStep.Kilo;
        }

        // Set maximum scale
        val = maxValue;
        if(dataUnit == DataUnit.BitsSec)
            val *= 8;
        // The axis switches unit above half a unit, e.g. a maximum of 600000 bytes/s gives Mega
        // with yMax 1.
        if(val > unitFactors[ScaleStep.Giga.ordinal()]/2) {
            maxScale = ScaleStep.Giga;
        } else if(val > unitFactors[ScaleStep.Mega.ordinal()]/2) {
            maxScale = ScaleStep.Mega;
        } else {
            maxScale = ScaleStep.Kilo;
        }

        if(dataUnit == DataUnit.BytesSec) {
            dataUnitLabel = byteUnits[dataScale.ordinal()] + "/s";
            maxUnitLabel = byteUnits[maxScale.ordinal()] + "/s";
        }
        else if(dataUnit == DataUnit.BitsSec) {
            dataUnitLabel = bitUnits[dataScale.ordinal()] + "/s";
            maxUnitLabel = bitUnits[maxScale.ordinal()] + "/s";
        }
        else {
            dataUnitLabel = byteUnits[dataScale.ordinal()];
            maxUnitLabel = byteUnits[maxScale.ordinal()];
        }

        // Compute y max point
        fval = val/(float) unitFactors[maxScale.ordinal()];
        // Values below one axis unit still get yMax 1, which keeps yScale finite.
        if(fval < 1) {
            yMax = 1;
        } else {
            int k = (int)(fval/5);
            // Rounds up to a multiple of five, e.g. 7.3 gives k = 1 and yMax 10, so yStep becomes
            // 1.
            yMax = fval % 5 > 0 ? 5*(k + 1) : 5*k;
        }

        yStep = yMax/10.0f;

        yScale = plotHeight/(float)yMax;

        // Resize text to fit width
        point.x = pointCount;
        mapPoint(point);

        measurePaint.setTextSize(textSize);
        measurePaint.getTextBounds(measureText, 0, measureText.length(), bounds);
        if(bounds.width() > point.x) {
            // Shrinks in proportion and never grows, e.g. text 500 px wide with a 400 px edge
            // turns size 30 into 24.
            textSize = (textSize*point.x)/bounds.width();
            textPaint.setTextSize(textSize);
            valuePaint.setTextSize(textSize);
        }
    }

    private void drawData(Canvas canvas) {
        if(data != null && !data.isEmpty()) {
            // save and set clip to chart area
            canvas.save();
            point.x = 0;
            point.y = 0;
            mapPoint(point);
            float borderLeft = point.x;
            float borderBottom = point.y;

            point.x = pointCount;
            point.y = yMax;
            mapPoint(point);
            // Clipping keeps the clamped line, fill and maximum label inside the plot rectangle.
            canvas.clipRect(borderLeft, point.y, point.x, borderBottom);

            int step = unitFactors[maxScale.ordinal()];

            // draw data values
            path.reset();
            // The path starts just below the baseline so the closed fill shape covers the area
            // down to the axis.
            point.x = 0;
            point.y = -1;
            mapPoint(point);
            path.moveTo(point.x, point.y);

            long curTime = System.currentTimeMillis();
            int dataIdx = 0;
            // Walks every x position, using at most one sample per position in list order. A
            // sample of age d seconds is due at pointCount - d, and positions with no due sample
            // get 0.
            for(int i = 0; i <= this.pointCount; i++) {
                point.x = i;
                point.y = 0;
                if(dataIdx < data.size()) {
                    TrafficMonitor.TrafficSample s = data.get(dataIdx);
                    // Age truncated to whole seconds; e.g. a 5 s old sample with pointCount 59
                    // lands at position 54 or the first later free one.
                    long diff = Math.round((curTime - s.timestamp)/1000);

                    int this_index = this.pointCount - (int)diff;
                    if(this_index <= i) {
                        point.y = s.value/(float) step;
                        if(dataUnit == DataUnit.BitsSec)
                            point.y *= 8;
                        dataIdx++;
                    }
                }

                // Values above the axis top are flattened at yMax.
                point.y = Math.min(yMax, point.y);
                mapPoint(point);
                path.lineTo(point.x, point.y);
            }

            // Closes at the right edge below the baseline to finish the fill shape.
            point.x = this.pointCount;
            point.y = -1;
            mapPoint(point);
            path.lineTo(point.x, point.y);
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, dataPaint);

            // Dashed line marking maxValue, drawn across the full width.
            if(maxValue > 0) {
                long val = maxValue;
                if(dataUnit == DataUnit.BitsSec)
                    val *= 8.0f;

                point.x = 0;
                point.y = yMax;
                mapPoint(point);
                float position = point.y;

                path.reset();
                point.x = 0;
                point.y = val/(float) step;
                mapPoint(point);
                path.moveTo(point.x, point.y);
                point.x = this.pointCount;
                point.y = val/(float) step;
                mapPoint(point);
                path.lineTo(point.x, point.y);
                canvas.drawPath(path, dashPaint);

                point.x = 0;
                point.y = val/(float) step;
                mapPoint(point);

                // draw max value
                if(point.y - textSize < position) {
                    point.y += textSize;
                }
                else {
                    point.y -= 5;
                }

                // The label uses dataScale, matching dataUnitLabel, even though the line is placed
                // in maxScale units.
                float value = val / (float) unitFactors[dataScale.ordinal()];
                canvas.drawText(String.format(Locale.getDefault(),
                        "%,6.2f %s", value, dataUnitLabel),
                        point.x + 10, point.y, valuePaint);
            }

            // Removes the clip set at the start of this method.
            canvas.restore();
        }
    }

    private void drawLabels(Canvas canvas) {
        float borderLeft, borderBottom, borderTop, borderRight;
        point.x = 0;
        point.y = 0;
        mapPoint(point);
        borderLeft = point.x;
        borderBottom = point.y;

        point.x = pointCount;
        point.y = yMax;
        mapPoint(point);
        borderRight = point.x;
        borderTop = point.y;

        // border
        canvas.drawRect(borderLeft, borderTop, borderRight, borderBottom, borderPaint);

        // x label
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Left edge is the oldest position, labelled pointCount + 1 (60 by default); the right
        // edge is labelled 0.
        canvas.drawText(Integer.toString(this.pointCount + 1) + " " + xText, 
            borderLeft, borderBottom + textSize, textPaint);

        // xmax label 0
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("0", borderRight, borderBottom + textSize, textPaint);

        // draw y last data value
        textPaint.setTextAlign(Paint.Align.LEFT);
        float lastValue = 0;
        if(data != null && !data.isEmpty()) {
            // The top-left label shows the latest sample, converted to the label unit.
            lastValue = data.get(data.size() - 1).value/ (float) unitFactors[dataScale.ordinal()];
        }

        if(dataUnit == DataUnit.BitsSec)
            lastValue *= 8;
        canvas.drawText(String.format(Locale.getDefault(), "%s %,6.2f %s",
                yText, lastValue, dataUnitLabel),
                borderLeft, borderTop-5,textPaint);

        // draw ymax data value
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(Integer.toString(yMax) + " " + maxUnitLabel,
                borderRight, borderTop-5,textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales must be updated first because every drawing step uses yMax, yScale and textSize.
        updateScales();
        drawGrid(canvas);
        drawData(canvas);
        drawLabels(canvas);
        if(animate && data != null) {
            // Computed after drawing, so it takes effect on the next frame; the view does not
            // redraw itself, so the grid only moves when something invalidates it.
            scrollOffset = (int)((System.currentTimeMillis()/1000)%scrollPeriod);
        }
        else {
            scrollOffset = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int plotWidth = w - (getPaddingLeft() + getPaddingRight());
        // Leaves room for two text lines: the value labels above the plot and the axis labels
        // below it.
        plotHeight = Math.round(h - (getPaddingTop() + getPaddingBottom() + textSize*2));

        // pointCount intervals span the plot width, so position pointCount lands on the right
        // edge.
        xScale = (float)plotWidth/(float)pointCount;
        yScale = (float)plotHeight/(float)yMax;
    }

    /**
     * Keeps the list reference and recomputes the maximum over all its samples; a null list also
     * stops the grid offset.
     */
    public void setData(List<TrafficMonitor.TrafficSample> data) {
        this.data = data;
        this.maxValue = 0;
        if(this.data == null) {
            this.scrollOffset = 0;
            invalidate();
        }
        else {
            for(TrafficMonitor.TrafficSample s : this.data) {
                this.maxValue = Math.max(this.maxValue, s.value);
            }
            invalidate();
        }

    }

    /**
     * Only rate units animate the grid; a Bytes chart keeps offset 0. No redraw is requested here.
     */
    public void setDataUnit(DataUnit dataUnit) {
        this.dataUnit = dataUnit;

        this.animate =
                (this.dataUnit == DataUnit.BitsSec || this.dataUnit == DataUnit.BytesSec);
    }

    /**
     * A null argument keeps the previous text.
     */
    public void setXText(String xText) {
        if(xText != null)
            this.xText = xText;
    }

    public void setYText(String yText) {
        if(yText != null)
            this.yText = yText;
    }
}
