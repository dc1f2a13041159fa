/*
 * Draws scatter plots with horizontal and vertical error bars into PDF pages, using iText's
 * PdfGraphics2D over the canvas, layout and axis helpers of BasicPainter. The Begin/draw/End
 * methods drive a document this object owns, and each draw call adds one page;
 * drawEmicScatterPlotPdf instead paints an EmicMR result into a template the caller supplies. Both
 * compute padded, rounded axis ranges from each point plus and minus its SE, fix the plotting
 * area, build a CoordinateTransformer, then draw ticks, an optional r² colour bar, the points and
 * a line through the origin with slope equal to the estimate. Transformer, tick counts, plotting
 * area and colours live in fields shared between calls, so the drawing methods are synchronized on
 * the instance. A static main writes a separate demo PDF of three line charts drawn directly on a
 * PdfContentByte.
 */
package edu.ixlaza.pmglab.plot;

import cern.colt.matrix.DoubleMatrix2D;

import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import edu.ixlaza.pmglab.MR.EmicMR;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * canvasWidth, canvasHeight, dataPlottingArea, dataPlottingOffsetTop, axesColor and numFont are
 * not declared here and come from BasicPainter; setters return this so settings can be chained
 * before drawing.
 */
public class ScatterPlotter extends BasicPainter {
    /**
     * Set by drawEffectScatterPlotPdfBegin and reset to null by drawEffectScatterPlotPdfEnd;
     * drawEmicScatterPlotPdf does not use it.
     */
    private Document document = null;

    public Document getDocument() {
        return this.document;
    }

    /**
     * Opened on the same output stream as document; drawEffectScatterPlotPdf and createTemplate
     * read its direct content, so Begin must run first or they fail on a null writer.
     */
    private PdfWriter writer = null;
    PdfPTable layoutTable; // 布局表格

    public PdfWriter getWriter() {
        return this.writer;
    }

    public boolean isDrawGradient() {
        return drawGradient;
    }

    public ScatterPlotter setDrawGradient(boolean drawGradient) {
        this.drawGradient = drawGradient;
        return this;
    }

    /**
     * When true, a vertical colour bar with an r² scale from 1 at the top to 0 at the bottom is
     * drawn to the right of the plotting area.
     */
    private boolean drawGradient = true;

    public double getRectangleSize() {
        return rectangleSize;
    }

    public ScatterPlotter setRectangleSize(double rectangleSize) {
        this.rectangleSize = rectangleSize;
        return this;
    }

    /**
     * Side length, in page units, of the filled square drawn centred on each point.
     */
    private double rectangleSize = 10;

    public Color[] getRectangleColor() {
        return rectangleColor;
    }

    public ScatterPlotter setRectangleColor(Color[] rectangleColor) {
        this.rectangleColor = rectangleColor;
        return this;
    }

    /**
     * Optional per-point colours indexed like x, so it needs at least x.length entries; when set
     * it overrides the red/correlation/black scheme. drawEmicScatterPlotPdf clears it after every
     * chart.
     */
    private Color[] rectangleColor = null;

    public boolean isShowEstimate() {
        return showEstimate;
    }

    public ScatterPlotter setShowEstimate(boolean showEstimate) {
        this.showEstimate = showEstimate;
        return this;
    }

    /**
     * Controls the red line y = estimate * x drawn across the whole horizontal data range.
     */
    boolean showEstimate = true;
    /**
     * Target tick counts. drawEffectScatterPlotPdf overwrites these fields with the recomputed
     * counts, so a later call starts from that value rather than 10; drawAxesUnfixedScale always
     * reads the fields.
     */
    private int verticalScale = 10;
    private int horizontalScale = 10;

    /**
     * Mapping for the most recent chart; it is assigned before plotOther runs, so a callback can
     * map data coordinates through getTransformer().
     */
    private BasicPainter.CoordinateTransformer transformer;

    public BasicPainter.CoordinateTransformer getTransformer() {
        return transformer;
    }

    /**
     * Needs an open writer; the template has the full canvas size, matching what the drawing
     * methods create.
     */
    private PdfTemplate createTemplate() {
        PdfContentByte canvas = writer.getDirectContent();
        return canvas.createTemplate(canvasWidth, canvasHeight);
    }

    /**
     * The callback receives the chart's Graphics2D after all built-in drawing and before disposal;
     * its return value is ignored.
     */
    public ScatterPlotter setPlotOther(Function<Graphics2D, Graphics2D> plotOther) {
        this.plotOther = plotOther;
        return this;
    }

    private Function<Graphics2D, Graphics2D> plotOther = null;

    public ScatterPlotter(int width, int height) {
        super(width, height);
    }

    /**
     * Page size equals the canvas size, so each template added at (0,0) fills exactly one page; an
     * existing file at outputPath is overwritten by Files.newOutputStream.
     */
    public void drawEffectScatterPlotPdfBegin(String outputPath) throws Exception {
        document = new Document(new Rectangle(canvasWidth, canvasHeight));

        // 初始化PDF writer
        this.writer = PdfWriter.getInstance(document, Files.newOutputStream(Paths.get(outputPath)));

        // 打开文档
        document.open();
    }

    /**
     * Requires drawEffectScatterPlotPdfBegin first; x, y, xse and yse must share the same
     * non-empty length, and corrMatrix, when not null, must be at least n by n.
     */
    public synchronized void drawEffectScatterPlotPdf(String mainTitle,
                                                      double[] x, double[] y,
                                                      double[] xse, double[] yse,
                                                      DoubleMatrix2D corrMatrix, double estimate,
                                                      String xtitle, String ytitle) throws Exception {
        // 获取直接内容层
        PdfContentByte canvas = writer.getDirectContent();

        // 创建模板以进行绘制
        PdfTemplate template = canvas.createTemplate(canvasWidth, canvasHeight);
        Graphics2D g2d = new PdfGraphics2D(template, canvasWidth, canvasHeight);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        // 初始化画布, 绘制背景
        paintCanvas(g2d);
        g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // The extreme ends of every error bar, not the points themselves, set the axis limits, so
        // no bar is cut off.
        int pointSize = x.length;
        double[] x1 = new double[x.length];
        double[] x2 = new double[x.length];
        double[] y1 = new double[y.length];
        double[] y2 = new double[y.length];
        for (int s = 0; s < x.length; s++) {
            x1[s] = x[s] + xse[s];
            x2[s] = x[s] - xse[s];
            y1[s] = y[s] + yse[s];
            y2[s] = y[s] - yse[s];
        }
        // getAsDouble throws NoSuchElementException when the arrays are empty.
        double vMax = Math.max(Arrays.stream(y1).max().getAsDouble(), Arrays.stream(y2).max().getAsDouble());
        double vMin = Math.min(Arrays.stream(y1).min().getAsDouble(), Arrays.stream(y2).min().getAsDouble());
        double hMin = Math.min(Arrays.stream(x1).min().getAsDouble(), Arrays.stream(x2).min().getAsDouble());
        double hMax = Math.max(Arrays.stream(x1).max().getAsDouble(), Arrays.stream(x2).max().getAsDouble());

        // Margin of range divided by the point count on each side; for example a range of 2 over 4
        // points adds 0.5 at both ends, while a single point gets its full range added twice.
        double p1 = (vMax - vMin) / pointSize;
        vMax += p1;
        vMin -= p1;
        double p2 = (hMax - hMin) / pointSize;
        hMax += p2;
        hMin -= p2;
        // 纵轴最大、最小值
        double vGridLen = (vMax - vMin) / verticalScale;// 纵轴坐标点间差值
        // MathContext(1) keeps one significant digit, rounding HALF_UP, so a step of 0.48 becomes
        // 0.5 and 0.27 becomes 0.3.
        vGridLen = new BigDecimal(vGridLen).divide(BigDecimal.ONE, new MathContext(1)).doubleValue();//保留1位有效数字
        // Snaps the limits to whole steps with at least one extra step; with step 0.5, vMax 3.6
        // gives (7+1)*0.5 = 4.0 and vMin -1.2 gives (-2-1)*0.5 = -1.5, since the int cast
        // truncates toward zero.
        vMax = (((int) (vMax / vGridLen)) + 1) * vGridLen;
        vMin = (((int) (vMin / vGridLen)) - 1) * vGridLen;
        // Continuing the example, (4.0 + 1.5) / 0.5 gives 11 ticks instead of the requested 10.
        verticalScale = (int) ((vMax - vMin) / vGridLen);//可能会有些微的变化
        // 横轴最大、最小值
        double hGridLen = (hMax - hMin) / horizontalScale;// 横轴坐标点间差值
        hGridLen = new BigDecimal(hGridLen).divide(BigDecimal.ONE, new MathContext(1)).doubleValue();//保留1位有效数字
        hMax = (((int) (hMax / hGridLen)) + 1) * hGridLen;
        hMin = (((int) (hMin / hGridLen)) - 1) * hGridLen;
        horizontalScale = (int) ((hMax - hMin) / hGridLen);

        // A zero span would make the transformer divide by zero, so a flat axis is given a width
        // of one data unit below the maximum.
        if (vMin - vMax == 0) {
            vMin = vMax - 1;
        }
        if (hMin - hMax == 0) {
            hMin = hMax - 1;
        }
        int yScaleLabelMaxLen = 0;
        double gridLen = (vMax - vMin) / verticalScale;
        DecimalFormat decimalFormat = getDecimalFormat(gridLen);
        for (int i = 1; i <= verticalScale; i++) {
            String str = decimalFormat.format(vMin + i * gridLen);
            if (yScaleLabelMaxLen < str.length()) {
                yScaleLabelMaxLen = str.length();
            }
        }
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < yScaleLabelMaxLen; i++) {
            tmp.append("0");
        }
        // Approximates the widest y label by the pixel width of a row of '0' as long as the
        // longest formatted label, plus the font ascent; a longest label "-1.5" reserves the width
        // of "0000".
        setDataPlottingOffsetLeft(g2d.getFontMetrics().getAscent() + g2d.getFontMetrics().stringWidth(tmp.toString()));


        // The left offset is fixed before this call, and dataPlottingArea is read straight after
        // it to build the transformer.
        calculateDataPlottingArea(mainTitle != null && !mainTitle.isEmpty(), 0);

        // 建立坐标转换函数
        transformer = new CoordinateTransformer();
        // Maps hMin..hMax onto the area's width and vMin..vMax onto its height, so the padded,
        // snapped limits become the plot's edges.
        transformer.setupBasicScope(
                dataPlottingArea.x, dataPlottingArea.x + dataPlottingArea.width,
                dataPlottingArea.y, dataPlottingArea.y + dataPlottingArea.height,
                hMin, hMax,
                vMin, vMax);

        // 绘制坐标轴，标出刻度线及其数值
        int maxYScalLen = drawAxesUnfixedScale(g2d, transformer);
        // 绘制坐标轴及标题
        drawAxes(g2d, mainTitle, xtitle, ytitle, maxYScalLen);

        // The colour scale runs from dark clBegin at r² = 1 to light clEnd at r² = 0, the same
        // order as the colour bar from top to bottom.
        Color clBegin = new Color(0, 10, 30);
        Color clEnd = new Color(100, 200, 255);
        if (drawGradient) {
            // 绘制渐变相关性呈现
            int legdentLen = 10;
            // The bar starts just right of the plotting area; the fourth argument is the bar width
            // and the sixth is passed as the end row of the gradient.
            drawGradientColor(g2d, dataPlottingArea.x + dataPlottingArea.width,
                    dataPlottingArea.y + dataPlottingOffsetTop, legdentLen,
                    dataPlottingArea.height, clBegin, clEnd);
            drawGradientScale(g2d, dataPlottingArea.x + dataPlottingArea.width + legdentLen,
                    dataPlottingArea.y + dataPlottingOffsetTop,
                    dataPlottingArea.x + dataPlottingArea.width + 50,
                    dataPlottingArea.y + dataPlottingArea.height - dataPlottingOffsetTop,
                    1, 0, 5);
        }

        // Picks the point with the largest (x/xse)², keeping the first on ties; for x = 0.2, xse =
        // 0.05 the value is 16, which beats x = -0.3, xse = 0.1 at 9.
        int nBestEstimateIdx = 0;
        double fMax = x[0] / xse[0] * (x[0] / xse[0]);

        for (int i = 1; i < x.length; i++) {
            double f = x[i] / xse[i] * (x[i] / xse[i]);
            if (fMax < f) {
                fMax = f;
                nBestEstimateIdx = i;
            }
        }
        // 绘制矩形
        for (int i = 0; i < pointSize; i++) {
            // Priority is rectangleColor, then red for the chosen point, then a colour from its
            // squared correlation with that point, then black when no matrix is given.
            if (rectangleColor == null) {
                if (i == nBestEstimateIdx) {
                    g2d.setColor(Color.RED);
                } else {
                    if (corrMatrix != null) {
                        double rMax = 1;
                        double rMin = 0.0;
                        // Squaring makes the sign of the correlation irrelevant, keeping the value
                        // in 0..1 for a proper correlation matrix.
                        double r2 = corrMatrix.getQuick(i, nBestEstimateIdx);
                        r2 = r2 * r2;
                        // Linear blend from clEnd toward clBegin; r = 0.5 gives r² = 0.25 and
                        // colour (75, 152, 198) after the int casts.
                        double r = clEnd.getRed() + (clBegin.getRed() - clEnd.getRed()) * (r2 - rMin) / (rMax - rMin);
                        double g = clEnd.getGreen() + (clBegin.getGreen() - clEnd.getGreen()) * (r2 - rMin) / (rMax - rMin);
                        double b = clEnd.getBlue() + (clBegin.getBlue() - clEnd.getBlue()) * (r2 - rMin) / (rMax - rMin);
                        g2d.setColor(new Color((int) r, (int) g, (int) b));
                    } else {
                        g2d.setColor(Color.BLACK);
                    }
                }
            } else {
                g2d.setColor(rectangleColor[i]);
            }

            Point2D ptc = transformer.data2ScreenPoint(x[i], y[i]);

            // The square is centred on the mapped point, half its size each way.
            Rectangle2D.Double f = new Rectangle2D.Double(ptc.getX() - rectangleSize / 2.0,
                    ptc.getY() - rectangleSize / 2.0, rectangleSize, rectangleSize);
            g2d.draw(f);
            g2d.fill(f);

            // Each bar spans the point plus and minus its SE in data units, so its screen length
            // scales with the axis.
            Point2D pt1 = transformer.data2ScreenPoint(x[i] - xse[i], y[i]);
            Point2D pt2 = transformer.data2ScreenPoint(x[i] + xse[i], y[i]);
            Line2D.Double f1 = new Line2D.Double(pt1, pt2);
            g2d.draw(f1);
            g2d.fill(f1);

            Point2D pt3 = transformer.data2ScreenPoint(x[i], y[i] - yse[i]);
            Point2D pt4 = transformer.data2ScreenPoint(x[i], y[i] + yse[i]);
            Line2D.Double f2 = new Line2D.Double(pt3, pt4);
            g2d.draw(f2);
            g2d.fill(f2);

        }

        // 绘制估计值直线
        if (showEstimate) {
            // Zero intercept: the line passes through the origin with slope estimate and is
            // evaluated at both horizontal limits, so it spans the full width.
            double b = 0;
            double h1 = hMax;
            double v1 = b + estimate * h1;

            double h2 = hMin;
            double v2 = b + estimate * h2;

            Point2D point1 = transformer.data2ScreenPoint(h1, v1);
            Point2D point2 = transformer.data2ScreenPoint(h2, v2);
            Line2D.Double line = new Line2D.Double(point1, point2);
            g2d.setColor(Color.RED);
            g2d.draw(line);
            g2d.fill(line);
        }

        // 自定义的额外绘制
        if (plotOther != null) {
            // Runs last, so anything drawn by the callback lies on top of the chart.
            plotOther.apply(g2d);
        }

        // 将模板插入PDF
        g2d.dispose();
        // The template is placed at the page origin and newPage starts a fresh page for the next
        // chart.
        canvas.addTemplate(template, 0, 0);
        document.newPage();
    }


    /**
     * Closing the document finishes the PDF; nulling both fields makes a repeated call do nothing.
     */
    public void drawEffectScatterPlotPdfEnd() {
        // 关闭文档
        if (document != null) {
            document.close();
            document = null;
        }

        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    private int chartNumber = 0;
    private String outputDir;

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Paints onto pdfTemplate only; placing the template on a page and opening or closing any
     * document are left to the caller. The template should be at least canvasWidth by
     * canvasHeight.
     */
    public synchronized void drawEmicScatterPlotPdf(EmicMR mr, String xtitle, String ytitle, PdfTemplate pdfTemplate) throws Exception {
        String mainTitle = mr.getGeneName();
        double[] x = mr.getBetaX();
        double[] y = mr.getBetaY();
        double[] xse = mr.getBetaX_SE();
        double[] yse = mr.getBetaY_SE();
        RealMatrix corrMatrix = mr.getBetaCorrMatrix();
        EmicMR.Result result = mr.getResult();
        double estimate = result.getEffect();
        double se = result.getStdError();
        double p = result.getPValue();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(3);
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setGroupingUsed(false);
        NumberFormat sciFormat = new DecimalFormat("0.###E0");
        // Appends effect, SE and P with exactly three decimals in the default locale, without
        // grouping; a P below 0.001 uses the pattern 0.###E0, so 0.000123 prints as 1.23E-4.
        mainTitle += "(ES=" + numberFormat.format(estimate) + ", SE=" + numberFormat.format(se) + ", P=" + (p < 0.001 ? sciFormat.format(p) : numberFormat.format(p)) + ")";

        // These locals shape the axis limits below, while drawAxesUnfixedScale takes its tick
        // counts from the fields of the same name.
        int verticalScale = 10;
        int horizontalScale = 10;

        PdfTemplate template = pdfTemplate;

        // The finally block disposes this graphics and clears rectangleColor even when drawing
        // throws.
        Graphics2D g2d = new PdfGraphics2D(template, canvasWidth, canvasHeight);
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // 初始化画布, 绘制背景
            paintCanvas(g2d);
            g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            int pointSize = x.length;

            double[] x1 = new double[x.length];
            double[] x2 = new double[x.length];
            double[] y1 = new double[y.length];
            double[] y2 = new double[y.length];
            for (int s = 0; s < x.length; s++) {
                x1[s] = x[s] + xse[s];
                x2[s] = x[s] - xse[s];
                y1[s] = y[s] + yse[s];
                y2[s] = y[s] - yse[s];
            }
            double vMax = Math.max(Arrays.stream(y1).max().getAsDouble(), Arrays.stream(y2).max().getAsDouble());
            double vMin = Math.min(Arrays.stream(y1).min().getAsDouble(), Arrays.stream(y2).min().getAsDouble());
            double hMin = Math.min(Arrays.stream(x1).min().getAsDouble(), Arrays.stream(x2).min().getAsDouble());
            double hMax = Math.max(Arrays.stream(x1).max().getAsDouble(), Arrays.stream(x2).max().getAsDouble());

            //横纵轴两端留白
            double p1 = (vMax - vMin) / pointSize;
            vMax += p1;
            vMin -= p1;
            double p2 = (hMax - hMin) / pointSize;
            hMax += p2;
            hMin -= p2;
            // 纵轴最大、最小值
            double vGridLen = (vMax - vMin) / verticalScale;// 纵轴坐标点间差值
            // Same one-significant-digit step and whole-step snapping as in
            // drawEffectScatterPlotPdf.
            vGridLen = new BigDecimal(vGridLen).divide(BigDecimal.ONE, new MathContext(1)).doubleValue();//保留1位有效数字
            vMax = (((int) (vMax / vGridLen)) + 1) * vGridLen;
            vMin = (((int) (vMin / vGridLen)) - 1) * vGridLen;
            verticalScale = (int) ((vMax - vMin) / vGridLen);//可能会有些微的变化
            // 横轴最大、最小值
            double hGridLen = (hMax - hMin) / horizontalScale;// 横轴坐标点间差值
            hGridLen = new BigDecimal(hGridLen).divide(BigDecimal.ONE, new MathContext(1)).doubleValue();//保留1位有效数字
            hMax = (((int) (hMax / hGridLen)) + 1) * hGridLen;
            hMin = (((int) (hMin / hGridLen)) - 1) * hGridLen;
            horizontalScale = (int) ((hMax - hMin) / hGridLen);

            // Unlike the other method, a collapsed or inverted range is widened by 0.1 on both
            // sides rather than by one unit below.
            if (vMin >= vMax) { // 确保最小值小于最大值
                double range = 0.1;
                vMin = vMax - range;
                vMax += range;
            }
            if (hMin >= hMax) { // 确保最小值小于最大值
                double range = 0.1;
                hMin = hMax - range;
                hMax += range;
            }

            // 计算Y轴标签最大宽度(像素)
            int yScaleLabelMaxLen = 0;
            double gridLen = (vMax - vMin) / verticalScale;
            DecimalFormat decimalFormat = getDecimalFormat(gridLen);
            for (int i = 1; i <= verticalScale; i++) {
                String str = decimalFormat.format(vMin + i * gridLen);
                // Measures each label's real pixel width instead of counting characters, then adds
                // 5 pixels of spacing.
                int labelWidth = g2d.getFontMetrics().stringWidth(str);
                if (labelWidth > yScaleLabelMaxLen) {
                    yScaleLabelMaxLen = labelWidth;
                }
            }
            // 设置左侧偏移量 = 基线到顶部距离 + 最大标签宽度 + 额外间距
            setDataPlottingOffsetLeft(g2d.getFontMetrics().getAscent() + yScaleLabelMaxLen + 5);

            calculateDataPlottingArea(mainTitle != null && !mainTitle.isEmpty(), 0);

            Color clBegin = new Color(0, 10, 30);
            Color clEnd = new Color(100, 200, 255);

            if (drawGradient) {
                // 绘制渐变相关性呈现
                int legdentLen = 10;
                int rightReserve = 30; // 右侧保留空间
                // Shrinks the plotting area by 30 before the transformer is built, so points and
                // the estimate line stay clear of the colour bar and its labels.
                dataPlottingArea.width -= rightReserve;
                drawGradientColor(g2d, dataPlottingArea.x + dataPlottingArea.width,
                        dataPlottingArea.y + dataPlottingOffsetTop,
                        legdentLen,
                        dataPlottingArea.height, clBegin, clEnd);
                drawGradientScale(g2d, dataPlottingArea.x + dataPlottingArea.width + legdentLen,
                        dataPlottingArea.y + dataPlottingOffsetTop,
                        dataPlottingArea.x + dataPlottingArea.width + 50,
                        dataPlottingArea.y + dataPlottingArea.height - dataPlottingOffsetTop,
                        1, 0, 5);
            }

            // 建立坐标转换函数
            transformer = new BasicPainter.CoordinateTransformer();
            // Built after the width reduction, so data coordinates map into the narrowed area.
            transformer.setupBasicScope(
                    dataPlottingArea.x, dataPlottingArea.x + dataPlottingArea.width,
                    dataPlottingArea.y, dataPlottingArea.y + dataPlottingArea.height,
                    hMin, hMax,
                    vMin, vMax);

            // Uses the field tick counts and its own 10-place BigDecimal step, so tick positions
            // can differ from the locals computed above.
            int maxYScalLen = drawAxesUnfixedScale(g2d, transformer);
            // 绘制坐标轴
            drawAxes(g2d, mainTitle, xtitle, ytitle, maxYScalLen);

            // Same choice of reference point as in drawEffectScatterPlotPdf, the largest (x/xse)².
            int nBestEstimateIdx = 0;
            double fMax = x[0] / xse[0] * (x[0] / xse[0]);

            for (int i = 1; i < x.length; i++) {
                double f = x[i] / xse[i] * (x[i] / xse[i]);
                if (fMax < f) {
                    fMax = f;
                    nBestEstimateIdx = i;
                }
            }
            // 绘制矩形
            for (int i = 0; i < pointSize; i++) {
                if (rectangleColor == null) {
                    if (i == nBestEstimateIdx) {
                        g2d.setColor(Color.RED);
                    } else {
                        if (corrMatrix != null) {
                            double rMax = 1;
                            double rMin = 0.0;
                            // RealMatrix is read by getEntry; the other method uses a
                            // DoubleMatrix2D with getQuick.
                            double r2 = corrMatrix.getEntry(i, nBestEstimateIdx);
                            r2 = r2 * r2;
                            double r = clEnd.getRed() + (clBegin.getRed() - clEnd.getRed()) * (r2 - rMin) / (rMax - rMin);
                            double g = clEnd.getGreen() + (clBegin.getGreen() - clEnd.getGreen()) * (r2 - rMin) / (rMax - rMin);
                            double b = clEnd.getBlue() + (clBegin.getBlue() - clEnd.getBlue()) * (r2 - rMin) / (rMax - rMin);
                            g2d.setColor(new Color((int) r, (int) g, (int) b));
                        } else {
                            g2d.setColor(Color.BLACK);
                        }
                    }
                } else {
                    // rectangleColor is cleared in the finally block, so a palette set through
                    // setRectangleColor applies to one chart only.
                    g2d.setColor(rectangleColor[i]);
                }

                Point2D ptc = transformer.data2ScreenPoint(x[i], y[i]);

                Rectangle2D.Double f = new Rectangle2D.Double(ptc.getX() - rectangleSize / 2.0,
                        ptc.getY() - rectangleSize / 2.0, rectangleSize, rectangleSize);
                g2d.draw(f);
                g2d.fill(f);

                Point2D pt1 = transformer.data2ScreenPoint(x[i] - xse[i], y[i]);
                Point2D pt2 = transformer.data2ScreenPoint(x[i] + xse[i], y[i]);
                Line2D.Double f1 = new Line2D.Double(pt1, pt2);
                g2d.draw(f1);
                g2d.fill(f1);

                Point2D pt3 = transformer.data2ScreenPoint(x[i], y[i] - yse[i]);
                Point2D pt4 = transformer.data2ScreenPoint(x[i], y[i] + yse[i]);
                Line2D.Double f2 = new Line2D.Double(pt3, pt4);
                g2d.draw(f2);
                g2d.fill(f2);

            }

            // 绘制估计值直线
            if (showEstimate) {
                // The line runs from hMax to hMin through the origin with slope estimate.
                double b = 0;
                double h1 = hMax;
                double v1 = b + estimate * h1;

                double h2 = hMin;
                double v2 = b + estimate * h2;

                Point2D point1 = transformer.data2ScreenPoint(h1, v1);
                Point2D point2 = transformer.data2ScreenPoint(h2, v2);
                Line2D.Double line = new Line2D.Double(point1, point2);
                g2d.setColor(Color.RED);
                g2d.draw(line);
                g2d.fill(line);
            }

            // 自定义的额外绘制
            if (plotOther != null) {
                // The callback runs inside the try, so a failure in it still leads to disposal and
                // the colour reset.
                plotOther.apply(g2d);
            }
        } finally {
            if (g2d != null) {
                g2d.dispose();
            }
            // Resetting here keeps one chart's palette from being applied to the next, which may
            // have a different number of points.
            this.rectangleColor = null;
        }
    }

    /**
     * Chooses label formatting from the step between ticks.
     */
    private DecimalFormat getDecimalFormat(double gridLen) {
        DecimalFormat decimalFormat = new DecimalFormat();
        // Steps of 1000 or more, or below 0.001, switch to scientific notation with one or two
        // mantissa decimals.
        if (gridLen >= 1000 || gridLen < 0.001) {
            decimalFormat.applyPattern("0.0#E0");
        } else {
            decimalFormat.setMaximumIntegerDigits(4);
            // The minimum fraction digits come from the fractional part of the step: 0.5 gives
            // |floor(log10 0.5)| = 1, 0.05 gives 2, 2.5 gives 1 and a whole step gives 0; the
            // default DecimalFormat still caps fraction digits at three.
            if (gridLen % 1.0 == 0) decimalFormat.setMinimumFractionDigits(0);
            else decimalFormat.setMinimumFractionDigits((int) Math.abs(Math.floor(Math.log10(gridLen % 1))));
        }
        return decimalFormat;
    }

    // 按当前坐标范围与刻度数绘制坐标轴刻度，返回Y轴刻度标签的最大字符数
    protected int drawAxesUnfixedScale(Graphics2D g2, CoordinateTransformer transformer) {
        g2.setColor(this.axesColor.darker());
        // 参数配置
        int scaleLen = 3; // 刻度线长度

        // Limits come from the transformer, so ticks match whatever range the caller set up.
        double vMin = transformer.getDataVerticalMin();
        double vMax = transformer.getDataVerticalMax();
        double hMin = transformer.getDataHorizontalMin();
        double hMax = transformer.getDataHorizontalMax();

        // 绘制纵轴刻度
        // 刻度间距 = 数据范围 / 刻度数
        double gridLen = (new BigDecimal(vMax).subtract(new BigDecimal(vMin))).divide(new BigDecimal(verticalScale),  10, RoundingMode.HALF_UP).doubleValue();
        // 刻度字体和刻度间隔
        Font oldFront = g2.getFont();
        // The font is saved before switching to numFont and restored at the end, so the caller's
        // font is unchanged afterwards.
        g2.setFont(this.numFont);

        Point2D point1;
        Point2D point2;
        Line2D.Double zz;
        int maxYScaleLen = 0;
        int str_hei = g2.getFontMetrics().getAscent();
        DecimalFormat df = getDecimalFormat(gridLen);

        // Ticks start at i = 1, so no tick or label sits at vMin itself; each tick is a short stub
        // 3 units right of the vertical axis.
        for (int i = 1; i <= verticalScale; i++) {
            point1 = transformer.data2ScreenPoint(hMin, vMin + i * gridLen);
            point2 = new Point2D.Double(point1.getX() + scaleLen, point1.getY());
            zz = new Line2D.Double(point1, point2);
            g2.draw(zz);
        }

        // Labels are drawn in a second pass over the same positions.
        for (int i = 1; i <= verticalScale; i++) {
            point1 = transformer.data2ScreenPoint(hMin, vMin + i * gridLen);
            String str;
            // An exact zero prints "0" so the origin is not shown as a value like "0.0".
            if (vMin + i * gridLen == 0) {
                str = "0";
            } else {
                str = df.format(vMin + i * gridLen);
            }
            if (maxYScaleLen < str.length()) {
                maxYScaleLen = str.length();
            }
            int str_len = g2.getFontMetrics().stringWidth(str);
            // Right-aligned 2 units left of the axis and shifted down by half the ascent to sit
            // level with the tick.
            g2.drawString(str, (float) point1.getX() - str_len - 2, (float) (point1.getY() + str_hei / 2.0));
        }

        // 绘制横轴刻度
        gridLen = (new BigDecimal(hMax).subtract(new BigDecimal(hMin))).divide(new BigDecimal(horizontalScale),  10, RoundingMode.HALF_UP).doubleValue();
        // The horizontal step is recomputed from the horizontal range and field tick count, and
        // its format is chosen again for this axis.
        df = getDecimalFormat(gridLen);

        // Horizontal ticks also start at i = 1 and rise 3 units from the bottom axis.
        for (int i = 1; i <= horizontalScale; i++) {
            point1 = transformer.data2ScreenPoint(hMin + i * gridLen, vMin);
            point2 = new Point2D.Double(point1.getX(), point1.getY() - scaleLen);
            zz = new Line2D.Double(point1, point2);
            g2.draw(zz);
        }

        for (int i = 1; i <= horizontalScale; i++) {
            point1 = transformer.data2ScreenPoint(hMin + i * gridLen, vMin);
            String str;
            if (hMin + i * gridLen == 0) {
                str = "0";
            } else {
                str = df.format(hMin + i * gridLen);
            }
            int str_len = g2.getFontMetrics().stringWidth(str);
            // Centred under the tick and lowered by one ascent so the text sits below the axis.
            g2.drawString(str, (float) point1.getX() - str_len / 2.0f, (float) (point1.getY() + str_hei));
        }

        // The returned count is characters of the longest y label, which the caller passes to
        // drawAxes.
        g2.setFont(oldFront);
        return maxYScaleLen;
    }

    /**
     * 绘制色条刻度
     *
     * @param g2d
     * @param x0   刻度线起点x坐标
     * @param y0   刻度起点y坐标
     * @param x1   未使用
     * @param y1   刻度终点y坐标
     * @param fMax 参考值最大值
     * @param fMin 参考值最小值
     * @param n    参考值个数
     */
    void drawGradientScale(Graphics2D g2d, int x0, int y0, int x1, int y1, double fMax, double fMin, int n) {
        g2d.setColor(Color.BLACK);
        // n marks from fMax down to fMin; with the call arguments 1, 0, 5 the labels are 1.00,
        // 0.75, 0.50, 0.25 and 0.00, spaced (y1 - y0)/4 apart.
        double perValue = (fMax - fMin) / (n - 1);
        double perHeight = (double) (y1 - y0) / (n - 1);

        for (int i = 0; i < n; i++) {
            double fVal = fMax - i * perValue;  // 当前值

            // 绘制参考线
            int x = x0;
            int y = y0 + (int) (i * perHeight);
            g2d.drawLine(x, y, x + 5, y);

            // 绘制参考值
            g2d.drawString(String.format("%.2f", fVal), x + 7, y + 5);
        }

        // 绘制文字
        double scale = -0.3;
        // Moves left by 10 * perValue, truncated; with perValue 0.25 that is 2.5, so x0 400
        // becomes 397.
        x0 = (int) (x0 - 10 * perValue);
        g2d.drawString("r", x0, y0 + (int) (scale * perHeight / 2 + 5));
        // Drawn 5 units right and 5 units higher than the "r", so the pair reads as r squared
        // above the scale.
        g2d.drawString("2", x0 + 5, y0 + (int) (scale * perHeight / 2));
    }

    /**
     * 渐变色条(RGB渐变，间隔2像素)
     *
     * @param g2d
     * @param x0  起点x坐标
     * @param y0  起点y坐标
     * @param x1  色条宽度
     * @param y1  终点y坐标
     * @param cl1 起点颜色
     * @param cl2 终点颜色
     */
    void drawGradientColor(Graphics2D g2d, int x0, int y0, int x1, int y1, Color cl1, Color cl2) {
        // Fills bands 2 units tall, so the last band may extend up to one unit past y1.
        int n = 2; // 渐变间隔
        float r1 = cl1.getRed();
        float g1 = cl1.getGreen();
        float b1 = cl1.getBlue();
        float r2 = cl2.getRed();
        float g2 = cl2.getGreen();
        float b2 = cl2.getBlue();

        // Nothing is drawn when y1 is not greater than y0.
        for (int i = y0; i < y1; i += n) {
            // Linear blend by band position: cl1 at y0 moving toward cl2 as i approaches y1.
            float r3 = r1 + (r2 - r1) * (i - y0) / (y1 - y0);
            float g3 = g1 + (g2 - g1) * (i - y0) / (y1 - y0);
            float b3 = b1 + (b2 - b1) * (i - y0) / (y1 - y0);

            Color cl3 = new Color((int) r3, (int) g3, (int) b3);
            g2d.setColor(cl3);
            g2d.fillRect(x0, i, x1, n);
        }
    }

    /**
     * Standalone demo of drawLineChart on an A4 page with 50-unit margins; it does not use the
     * scatter methods or any instance state.
     */
    public static void main(String[] args) {
        // 创建PDF文档
        Document document = new Document(PageSize.A4, 50, 50, 50, 50);

        try {
            // 初始化PDF写入器
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream("multiple_line_charts.pdf"));
            // The document must be open before its writer's direct content is drawn on.
            document.open();

            // 获取PDF内容字节对象，用于绘制
            PdfContentByte canvas = writer.getDirectContent();

            // 绘制第一张折线图（上方图表）
            List<double[]> data1 = new ArrayList<>();
            data1.add(new double[]{1, 20});
            data1.add(new double[]{2, 35});
            data1.add(new double[]{3, 30});
            data1.add(new double[]{4, 45});
            data1.add(new double[]{5, 50});

            // 第一张图表：左下角(50,600)，宽500，高到750
            drawLineChart(canvas, 50, 600, 550, 750, data1, BaseColor.BLUE, "2023年销售额趋势");

            // 绘制第二张折线图（中间图表）
            List<double[]> data2 = new ArrayList<>();
            data2.add(new double[]{1, 15});
            data2.add(new double[]{2, 25});
            data2.add(new double[]{3, 20});
            data2.add(new double[]{4, 30});
            data2.add(new double[]{5, 35});

            // 第二张图表：左下角(50,350)，宽500，高到500
            drawLineChart(canvas, 50, 350, 550, 500, data2, BaseColor.RED, "2024年销售额趋势");

            // 绘制第三张折线图（下方图表）
            List<double[]> data3 = new ArrayList<>();
            data3.add(new double[]{1, 25});
            data3.add(new double[]{2, 40});
            data3.add(new double[]{3, 35});
            data3.add(new double[]{4, 50});
            data3.add(new double[]{5, 55});

            // 第三张图表：左下角(50,100)，宽500，高到250
            drawLineChart(canvas, 50, 100, 550, 250, data3, BaseColor.GREEN, "2025年销售额预测");

            // 关闭文档
            document.close();
            System.out.println("PDF生成成功：multiple_line_charts.pdf");

        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制折线图
     * 坐标系说明：(x1,y1)是图表区域的左下角，(x2,y2)是图表区域的右上角
     *
     * @param canvas 绘图用的PdfContentByte对象
     * @param x1     图表区域左下角X坐标
     * @param y1     图表区域左下角Y坐标
     * @param x2     图表区域右上角X坐标
     * @param y2     图表区域右上角Y坐标
     * @param data   折线图数据，格式为List<double[]>，每个double[]存储一个点的坐标[x,y]
     * @param color  折线图的颜色
     * @param title  折线图标题
     */
    private static void drawLineChart(PdfContentByte canvas, float x1, float y1, float x2, float y2,
                                      List<double[]> data, BaseColor color, String title) {
        // 保存当前图形状态，避免绘图操作影响其他区域
        canvas.saveState();

        // 1. 绘制图表区域背景和边框
        canvas.setColorFill(BaseColor.WHITE);
        // PDF coordinates grow upward from the bottom-left, so (x1, y1) is the lower-left corner;
        // fillStroke also outlines the box in the current stroke colour.
        canvas.rectangle(x1, y1, x2 - x1, y2 - y1);
        canvas.fillStroke();

        // 2. 绘制坐标轴（x轴水平线，y轴垂直线）
        canvas.setColorStroke(BaseColor.BLACK);
        canvas.setLineWidth(1);
        // X轴（底部水平线）
        canvas.moveTo(x1, y1);
        canvas.lineTo(x2, y1);
        // Y轴（左侧垂直线）
        canvas.moveTo(x1, y1);
        canvas.lineTo(x1, y2);
        canvas.stroke();

        // 3. 如果数据为空或不足，直接返回
        if (data == null || data.size() < 2) {
            // The frame and axes are already drawn, so an empty or single-point series still
            // leaves an empty chart; state is restored before returning.
            canvas.restoreState();
            return;
        }

        // 4. 绘制折线
        canvas.setColorStroke(color);
        canvas.setLineWidth(2);

        // 计算数据范围用于缩放
        double minX = data.get(0)[0], maxX = data.get(0)[0];
        // The first point seeds the bounds, so negative values are handled without sentinel
        // constants.
        double minY = data.get(0)[1], maxY = data.get(0)[1];

        for (double[] point : data) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }

        // 给X、Y轴范围添加一些边距
        double xRange = maxX - minX;
        // A 10% margin on each side keeps markers off the frame; for data1, y 20..50 becomes
        // 17..53 and x 1..5 becomes 0.6..5.4.
        double yRange = maxY - minY;
        minX -= xRange * 0.1;
        maxX += xRange * 0.1;
        minY -= yRange * 0.1;
        maxY += yRange * 0.1;

        // 绘制第一个点
        double[] firstPoint = data.get(0);
        // Linear scaling into the box; for data1, point (1,20) lands at 50 + 0.4*500/4.8 ≈ 91.67
        // and 600 + 3*150/36 = 612.5.
        float startX = (float) (x1 + (firstPoint[0] - minX) * (x2 - x1) / (maxX - minX));
        float startY = (float) (y1 + (firstPoint[1] - minY) * (y2 - y1) / (maxY - minY));
        canvas.moveTo(startX, startY);

        // 绘制后续点
        for (int i = 1; i < data.size(); i++) {
            double[] point = data.get(i);
            float x = (float) (x1 + (point[0] - minX) * (x2 - x1) / (maxX - minX));
            float y = (float) (y1 + (point[1] - minY) * (y2 - y1) / (maxY - minY));
            canvas.lineTo(x, y);
        }
        canvas.stroke();

        // 绘制数据点标记（圆形）
        canvas.setColorFill(color);
        for (double[] point : data) {
            float x = (float) (x1 + (point[0] - minX) * (x2 - x1) / (maxX - minX));
            float y = (float) (y1 + (point[1] - minY) * (y2 - y1) / (maxY - minY));
            // 绘制半径为3的圆形作为数据点标记
            canvas.circle(x, y, 3);
            canvas.fill();
        }

        // 5. 添加图表标题
        com.itextpdf.text.Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12, BaseColor.BLACK);
        // The title is centred over the chart, 15 units above its top edge.
        ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER,
                new Paragraph(title, titleFont),
                (x1 + x2) / 2, y2 + 15, 0);

        // 恢复之前保存的状态
        canvas.restoreState();
    }
}
