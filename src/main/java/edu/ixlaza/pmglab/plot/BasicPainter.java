package edu.ixlaza.pmglab.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A canvas with a data plotting area inside its margins, and the axes and titles around it. The
 * left margin holds the y-axis title and tick labels; the bottom one the x-axis tick labels and
 * title.
 */
public class BasicPainter {
    protected int canvasWidth;
    protected int canvasHeight;
    /**
     * Margin widths in pixels around the plotting area. Subclasses reset the left one from the
     * tick label width.
     */
    protected int dataPlottingOffsetLeft = 40;
    protected int dataPlottingOffsetTop = 10;
    protected int dataPlottingOffsetRight = 15;
    protected int dataPlottingOffsetBottom = 40;
    protected Rectangle dataPlottingArea = new Rectangle();
    protected Color backgroundColor = Color.WHITE;
    protected Color axesColor = Color.GRAY;
    protected Font numFont = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    protected Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);

    public BasicPainter(int width, int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    public void paintCanvas(Graphics2D g2d) {
        g2d.setColor(backgroundColor);
        g2d.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    public void setDataPlottingOffsetLeft(int dataPlottingOffsetLeft) {
        this.dataPlottingOffsetLeft = dataPlottingOffsetLeft;
    }

    /**
     * Sets the area inside the margins; a main title takes two title-font lines above it, and
     * rightReserve pixels stay free on its right.
     */
    public void calculateDataPlottingArea(boolean hasTitle, int rightReserve) {
        // A title adds two title-font heights, 2 × 10 = 20 px by default, so top becomes 30 with
        // the default margin.
        int top = dataPlottingOffsetTop + (hasTitle ? 2 * titleFont.getSize() : 0);
        // Four extra pixels separate the y tick labels from the axis. For example, a 400 px canvas
        // with default margins and no reserve gives x = 44 and width 341.
        dataPlottingArea.setBounds(dataPlottingOffsetLeft + 4, top,
                canvasWidth - dataPlottingOffsetLeft - 4 - dataPlottingOffsetRight - rightReserve,
                canvasHeight - top - dataPlottingOffsetBottom);
    }

    /**
     * Draws the left and bottom axes of the plotting area, the main title above it, the x title
     * below the tick labels and the y title, turned upright, left of the tick labels, which are
     * maxYScaleLen characters wide at most.
     */
    public void drawAxes(Graphics2D g2d, String mainTitle, String xTitle, String yTitle, int maxYScaleLen) {
        int left = dataPlottingArea.x;
        int bottom = dataPlottingArea.y + dataPlottingArea.height;
        g2d.setColor(axesColor);
        g2d.draw(new Line2D.Double(left, dataPlottingArea.y, left, bottom));
        g2d.draw(new Line2D.Double(left, bottom, left + dataPlottingArea.width, bottom));

        // The font is restored at the end, but the colour is left black.
        Font oldFont = g2d.getFont();
        g2d.setColor(Color.BLACK);
        g2d.setFont(titleFont);
        FontMetrics metrics = g2d.getFontMetrics();
        int centreX = left + dataPlottingArea.width / 2;
        if (mainTitle != null && !mainTitle.isEmpty()) {
            // The baseline sits one ascent below the top margin, inside the room
            // calculateDataPlottingArea adds for a title.
            g2d.drawString(mainTitle, centreX - metrics.stringWidth(mainTitle) / 2.0f, dataPlottingOffsetTop + metrics.getAscent());
        }
        if (xTitle != null) {
            // One tick-label line below the axis, plus one title ascent and 4 px, so the title
            // clears the x tick labels.
            float y = bottom + g2d.getFontMetrics(numFont).getHeight() + metrics.getAscent() + 4;
            g2d.drawString(xTitle, centreX - metrics.stringWidth(xTitle) / 2.0f, y);
        }
        if (yTitle != null) {
            int labelWidth = g2d.getFontMetrics(numFont).charWidth('0') * maxYScaleLen;
            // Left of the tick labels by their width plus 6 px and a descent, but never nearer the
            // canvas edge than one ascent, so the turned text stays on the canvas.
            float x = Math.max(metrics.getAscent(), left - labelWidth - 6 - metrics.getDescent());
            // After the -90° turn the text runs upward from y, so y is half the text width below
            // the area's centre to centre the title vertically.
            float y = dataPlottingArea.y + dataPlottingArea.height / 2.0f + metrics.stringWidth(yTitle) / 2.0f;
            // The rotation is undone afterwards so later drawing is not turned.
            AffineTransform oldTransform = g2d.getTransform();
            g2d.rotate(-Math.PI / 2, x, y);
            g2d.drawString(yTitle, x, y);
            g2d.setTransform(oldTransform);
        }
        g2d.setFont(oldFont);
    }

    /**
     * Maps data coordinates to the screen: the horizontal data range onto the screen x range, the
     * vertical one onto the screen y range upside down (screen y grows downwards).
     */
    public static class CoordinateTransformer {
        private double screenXMin, screenXMax, screenYMin, screenYMax;
        private double dataHorizontalMin, dataHorizontalMax, dataVerticalMin, dataVerticalMax;

        public CoordinateTransformer() {
        }

        public void setupBasicScope(double screenXMin, double screenXMax, double screenYMin, double screenYMax,
                                    double dataHorizontalMin, double dataHorizontalMax,
                                    double dataVerticalMin, double dataVerticalMax) {
            this.screenXMin = screenXMin;
            this.screenXMax = screenXMax;
            this.screenYMin = screenYMin;
            this.screenYMax = screenYMax;
            this.dataHorizontalMin = dataHorizontalMin;
            this.dataHorizontalMax = dataHorizontalMax;
            this.dataVerticalMin = dataVerticalMin;
            this.dataVerticalMax = dataVerticalMax;
        }

        public Point2D data2ScreenPoint(double horizontal, double vertical) {
            // Linear map: data 0..10 onto screen 50..150 puts 2.5 at 75. The data min and max must
            // differ.
            double x = screenXMin + (horizontal - dataHorizontalMin) / (dataHorizontalMax - dataHorizontalMin) * (screenXMax - screenXMin);
            // The data min maps to screenYMax, the bottom. With screen 20..220 and data 0..1, the
            // value 0.25 lands at 170.
            double y = screenYMax - (vertical - dataVerticalMin) / (dataVerticalMax - dataVerticalMin) * (screenYMax - screenYMin);
            return new Point2D.Double(x, y);
        }

        public double getDataHorizontalMin() {
            return dataHorizontalMin;
        }

        public double getDataHorizontalMax() {
            return dataHorizontalMax;
        }

        public double getDataVerticalMin() {
            return dataVerticalMin;
        }

        public double getDataVerticalMax() {
            return dataVerticalMax;
        }
    }
}
