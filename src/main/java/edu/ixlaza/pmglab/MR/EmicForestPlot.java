/*
 * Draws a forest plot of per-variant ratio estimates onto a PdfTemplate supplied by the caller. At
 * construction the EmicMR's exposure and outcome effects, their SEs and a correlation matrix
 * become one row per variant holding the ratio betaY/betaX and its 95% bounds. drawForestPlot
 * scales the axis from the largest absolute value in those rows. It then paints, in order, the
 * grey panel with grid, the ID column, the variant and summary intervals, and the X axis with
 * title. Every helper uses the same horizontal mapping with a 50pt inset on each side and the same
 * row height, so grid, labels and points line up.
 */
package edu.ixlaza.pmglab.MR;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfTemplate;

public class EmicForestPlot {
    private final float leftMargin = 50;
    private final float topMargin = 10; // 顶部边距
    private final float bottomMargin = 80; // 底部边距

    /**
     * One row per variant: ratio estimate, lower bound, upper bound.
     */
    private float[][] effectData;
    private String[] ids;
    private EmicMR mr;
    private PdfTemplate  pdfTemplate;
    private BaseFont baseFont = null;
    private final float fontSize = 10;

    /**
     * The font is set on the template here, so the width measurement and labels in the drawing
     * methods use Helvetica Bold at size 10; a font creation failure is only printed.
     */
    EmicForestPlot(EmicMR mr, PdfTemplate pdfTemplate){
        setEmicMR(mr);
        this.pdfTemplate = pdfTemplate;
        try {
            baseFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pdfTemplate.setFontAndSize(baseFont, fontSize);
    }

    private void setEmicMR(EmicMR mr){
        this.mr = mr;
        double[] betaX = mr.getBetaX();
        double[]  betaY = mr.getBetaY();
        double[] betaX_SE = mr.getBetaX_SE();
        double[] betaY_SE = mr.getBetaY_SE();
        mr.getBetaX_P();
        mr.getBetaY_P();
        // Only the diagonal is read; entry i is taken as the correlation between the two effects
        // of variant i.
        double[][] covMatrix = mr.getBetaCorrMatrix().getData();
        String[] ids = mr.getRsids();

        effectData = new float[betaX.length][3];

        double[][] lh = calculateRatioConfidenceIntervals(
                betaX, betaY, betaX_SE, betaY_SE, covMatrix
        );
        // A zero betaX gives an infinite or NaN ratio here and in the interval below.
        for (int i = 0; i < betaX.length; i++) {
            effectData[i][0] = (float)( betaY[i] / betaX[i]);
            effectData[i][1] = (float)lh[i][0];
            effectData[i][2] = (float)lh[i][1];
        }
        this.ids = ids;
    }

    /**
     * Delta-method 95% interval for each ratio y/x: var = (seY²x² + seX²y² − 2·cov·x·y)/x⁴ with
     * cov = r·seX·seY, bounds θ ± 1.96·sqrt(var). Example with r = 0: x 0.5, y 0.25, seX 0.1, seY
     * 0.05 give numerator 0.00125, var 0.02, SE about 0.141, so 0.5 ± 0.277, about [0.223, 0.777].
     * Returns an n×2 array of lower and upper bounds.
     */
    public static double[][] calculateRatioConfidenceIntervals(
            double[] betaX, double[] betaY,
            double[] betaX_SE, double[] betaY_SE,
            double[][] covMatrix) {

        int n = betaX.length;
        double[][] result = new double[n][2];
        double Z_SCORE = 1.96;
        for (int i = 0; i < n; i++) {
            double x = betaX[i];
            double y = betaY[i];
            double seX = betaX_SE[i];
            double seY = betaY_SE[i];

            // A single SE of zero or below aborts the whole computation, not just that row.
            if(seX <= 0 || seY <= 0)
                throw new IllegalArgumentException("seX or seY is negative.");

            double theta = y / x; // 比值
            double varX = seX * seX; // X方差
            double varY = seY * seY; // Y方差
            double rXY = covMatrix[i][i]; // 相关系数
            double covXY = rXY * betaX_SE[i] * betaY_SE[i]; // X-Y协方差

            // 比值方差（使用协方差）
            double numerator = varY * Math.pow(x, 2) +
                    varX * Math.pow(y, 2) -
                    2 * covXY * x * y;
            double denominator = Math.pow(x, 4);
            double varTheta = numerator / denominator ;

            // A large positive covariance can push the numerator below zero; taking the absolute
            // value keeps the square root defined.
            if(varTheta < 0) varTheta = Math.abs(varTheta);
            double seTheta = Math.sqrt(varTheta); // 比值标准误
            double lower = theta - Z_SCORE * seTheta;
            double upper = theta + Z_SCORE * seTheta;

            result[i][0] = lower; // 下限
            result[i][1] = upper; // 上限
        }
        return result;
    }

    /**
     * Synchronized like every helper, so two calls on one instance cannot interleave path and
     * colour commands on the shared template; any failure is rethrown as a RuntimeException.
     */
    public synchronized void drawForestPlot(){
        try{
            PdfTemplate quadTemplate  = pdfTemplate;
            float[] ticks = null;
            // Float.MIN_VALUE is the smallest positive float, so all-zero data still leave a
            // positive scale and no later division by zero. The summary result is not included, so
            // its interval may reach past the axis and be clamped.
            float fMax = Float.MIN_VALUE;
            for (float[] row : effectData) {
                for (float value : row) {
                        float tmp = Math.abs(value);
                        if(tmp > fMax) fMax = tmp;
                }
            }
            // Five symmetric ticks; e.g. fMax 2 gives -2, -1, 0, 1, 2.
            ticks = new float[]{-fMax, -fMax/2, 0, fMax/2, fMax};

            // The ID column is as wide as a sample ID string in the current font plus 10pt.
            float idColumnWidth = quadTemplate.getEffectiveStringWidth("rs116250110", true) + 10; // 按一个典型 rsID 的宽度加内边距
            float plotWidth = quadTemplate.getWidth() - idColumnWidth ;
            // The panel leaves 10pt at the top and 80pt below for tick labels and the title.
            float plotHeight = quadTemplate.getHeight() - topMargin - bottomMargin;

            float plotX = idColumnWidth;
            float plotY = bottomMargin;
            // 绘制背景和网格
            drawBackgroundAndGrid(plotX, plotY, plotWidth, plotHeight, ticks, ids.length);
            // 绘制 ID 列（Y 轴）
            drawYAxis(0, plotY, idColumnWidth, plotHeight, ids);

            // 绘制效应量点和线（数据区域）
            drawEffectPoints(plotX, plotY, plotWidth, plotHeight, effectData, ticks, ids.length);

            // 绘制 X 轴和标签（底部）
            drawXAxis(plotX, plotY, plotWidth, ticks );
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("Failed: " + e.getMessage(), e);
        }
    }

    private synchronized void drawBackgroundAndGrid(float plotX, float plotY, float plotWidth, float plotHeight, float[] gridTicks, int numOfYAxis) {
        // 绘制浅灰色背景（仅数据区域）
        pdfTemplate.saveState();
        pdfTemplate.setColorFill(new BaseColor(240, 240, 240)); // 浅灰色
        pdfTemplate.rectangle(plotX, plotY, plotWidth, plotHeight);
        pdfTemplate.fill();


        // 绘制白色垂直网格线（X 轴刻度）
        pdfTemplate.setColorStroke(BaseColor.WHITE);
        pdfTemplate.setLineWidth(1f);

        // Rows share the panel height less 20pt, leaving 10pt bands at bottom and top; row line i
        // lies at plotY + 10 + i·rowHeight in every helper.
        float rowHeight = (plotHeight - 20) / numOfYAxis; // 每行 ID 的高度
        // 更新 X 轴刻度范围

        float fMax = Float.MIN_VALUE;
        for (float tick : gridTicks) {
            if(Math.abs(tick) > fMax) fMax = Math.abs(tick);
        }
        // Doubling turns the largest tick into the full span from -max to +max.
        fMax *= 2;
        float fLastTick = Float.NaN;

        for (float tick : gridTicks) {
            // Maps -max to plotX + 50 and +max to plotX + plotWidth - 50. Example: plotWidth 400,
            // span 4: tick -2 goes to plotX + 50, 0 to plotX + 200, 2 to plotX + 350.
            float tickX = plotX + (((tick + (fMax/2)) * (plotWidth - 100)) / fMax + 50);
            pdfTemplate.moveTo(tickX, plotY);
            pdfTemplate.lineTo(tickX, plotY + plotHeight);
            // A further line halfway to the previous tick is added, so five ticks give nine
            // vertical lines.
            if(!Float.isNaN(fLastTick)){
                float tickX1 = plotX + ((((tick + fLastTick)/2 + (fMax/2))  * (plotWidth - 100)) / fMax + 50);
                pdfTemplate.moveTo(tickX1, plotY);
                pdfTemplate.lineTo(tickX1, plotY + plotHeight);
            }
            fLastTick = tick;
        }

        // 绘制Y轴网格
        for (int i = 0; i < numOfYAxis + 1; i++) {
            float y = plotY + i * rowHeight + 10;
            pdfTemplate.moveTo(plotX, y);
            pdfTemplate.lineTo(plotX + plotWidth, y);
        }

        // One stroke paints all grid paths built above in white.
        pdfTemplate.stroke();

        // 绘制中心红色虚线（X=0）
        float centerX = plotX + plotWidth / 2;
        pdfTemplate.setColorStroke(BaseColor.RED);
        pdfTemplate.setLineDash(3, 3);
        pdfTemplate.moveTo(centerX, plotY);
        pdfTemplate.lineTo(centerX, plotY + plotHeight);
        pdfTemplate.stroke();
        pdfTemplate.setLineDash(0);
        pdfTemplate.setColorStroke(BaseColor.BLACK);
        // Restoring the saved state resets fill, stroke colour and width for the next helper.
        pdfTemplate.restoreState();
    }


    /**
     * 绘制 ID 列（Y 轴）
     * @param x          Y 轴标签起始 X 坐标
     * @param y          数据区域的起始 Y 坐标
     * @param width      ID 列宽度
     * @param plotHeight 数据区域高度
     */
    private synchronized void drawYAxis(float x, float y, float width, float plotHeight, String[] ids) {
        pdfTemplate.saveState();
        // Same row height as the grid, so ticks and labels sit on the row lines.
        float rowHeight = (plotHeight-20) / ids.length;

        // 计算自适应间隔
        float ascent = baseFont.getAscentPoint("Ag", fontSize);
        float descent = Math.abs(baseFont.getDescentPoint("Ag", fontSize));
        float labelHeight = ascent + descent + 4; // 4pt 上下内边距
        int skipInterval = 1;

        // 仅在空间不足时启用间隔
        if (rowHeight < labelHeight * 2) {
            skipInterval = (int)Math.ceil(labelHeight / rowHeight);
        }

        // 绘制刻度线，有标签的行用黑色，其余用灰色
        for (int i = 1; i < ids.length+1; i++) {
            float lineY = y + i * rowHeight + 10;
            boolean shouldDraw = false;
            if(i > 0 && i <= ids.length) {
                // The first and last rows are always labelled; inner row i is labelled when i - 1
                // is a multiple of the interval and at least one interval from both ends. Example:
                // 10 IDs with interval 3 label rows 1, 4, 7 and 10.
                if(i == 1 || i == ids.length){
                    shouldDraw = true;
                } else if(((i-1) % skipInterval) == 0 && (i-1) >= skipInterval && (ids.length-i) >= skipInterval){
                    shouldDraw=true;
                }
            }

            if (shouldDraw) {
                pdfTemplate.setColorStroke(BaseColor.BLACK);
            } else {
                pdfTemplate.setColorStroke(BaseColor.GRAY);
            }
            pdfTemplate.moveTo(x + width - 5, lineY);
            pdfTemplate.lineTo(x + width, lineY);
            pdfTemplate.stroke();
        }

        // =============== 第二阶段：绘制标签文字 ===============
        pdfTemplate.setColorStroke(BaseColor.BLACK);
        pdfTemplate.setColorFill(BaseColor.BLACK);

        // 绘制ID列表
        for (int i = 1; i < ids.length+1; i++) {
            boolean shouldDraw = false;
            if(i == 1) shouldDraw=true;
            else if(i == ids.length) shouldDraw=true;
            else if(((i-1) % skipInterval) == 0 && (i-1) >= skipInterval && (ids.length-i) >= skipInterval){
                shouldDraw=true;
            }
            if(shouldDraw){
                float lineY = y + i * rowHeight + 10;
                pdfTemplate.beginText();
                // The baseline sits 5pt below the row line so the text roughly centres on it.
                pdfTemplate.setTextMatrix(x + 10, lineY - 5);
                pdfTemplate.showText(ids[i-1]);
                pdfTemplate.endText();
            }
        }
        // The caption's baseline ends at plotY, level with the summary row drawn at plotY + 5.
        y = y + 5;
        // 绘制 "Emic Effect" 标签
        pdfTemplate.beginText();
        pdfTemplate.setTextMatrix(x + 10, y - 5);
        pdfTemplate.showText("Emic Effect");
        pdfTemplate.endText();

        pdfTemplate.restoreState();
    }

    /**
     * 绘制效应量点和置信区间（数据区域）
     * @param plotX      数据区域起始 X 坐标
     * @param plotY      数据区域起始 Y 坐标
     * @param plotWidth  数据区域宽度
     * @param plotHeight 数据区域高度
     */
    private synchronized void drawEffectPoints(float plotX, float plotY, float plotWidth, float plotHeight,
                                               float[][] effectData, float[] gridTicks, int numOfYAxis) {
        // centerX + v·(plotWidth - 100)/span matches the grid mapping; e.g. plotWidth 400, span 4,
        // v = 1 gives centerX + 75 = plotX + 275, where tick 1 lies.
        float centerX = plotX + plotWidth / 2;
        float rowHeight = (plotHeight - 20) / numOfYAxis; // 每行 ID 的高度
        // 更新 X 轴刻度范围

        float fMax = Float.MIN_VALUE;
        for (float tick : gridTicks) {
            if(Math.abs(tick) > fMax) fMax = Math.abs(tick);
        }
        fMax *= 2;

        // 绘制每个 ID 的点和置信区间（黑色实心圆）
        pdfTemplate.setColorStroke(BaseColor.BLACK);
        pdfTemplate.setLineWidth(1f);
        // Variant i - 1 is drawn on row line i, so the lowest line at plotY + 10 carries no
        // variant.
        for (int i = 1; i < numOfYAxis+1; i++) {
            float y = plotY + i * rowHeight + 10;
            float effect = effectData[i-1][0];
            float ciLeft = effectData[i-1][1];
            float ciRight = effectData[i-1][2];

            // 绘制置信区间线
            float lineLeftX = centerX + (ciLeft * (plotWidth - 100) / fMax);
            // Ends and points outside the panel are clamped to its edges rather than dropped.
            lineLeftX = Math.max(plotX, lineLeftX); // 边界限制
            float lineRightX = centerX + (ciRight * (plotWidth - 100) / fMax);
            lineRightX = Math.min(plotX + plotWidth, lineRightX); // 边界限制
            pdfTemplate.moveTo(lineLeftX, y);
            pdfTemplate.lineTo(lineRightX, y);
            pdfTemplate.stroke();

            // 绘制黑点
            float pointX = centerX + (effect * (plotWidth - 100) / fMax);
            pointX = Math.max(plotX, Math.min(plotX + plotWidth, pointX)); //边界限制
            pdfTemplate.setColorFill(BaseColor.BLACK);
            pdfTemplate.circle(pointX, y, 2); // 半径 2
            pdfTemplate.fill();

            pdfTemplate.setColorStroke(BaseColor.BLACK);
        }

        pdfTemplate.setColorFill(BaseColor.BLACK);
        pdfTemplate.fill();
        pdfTemplate.stroke();

        // 绘制 MR 数据（红色置信区间线，蓝色实心圆）
        pdfTemplate.setColorStroke(BaseColor.RED);
        pdfTemplate.setLineWidth(1.5f);
        // The summary row sits 5pt above the panel bottom, below the first variant row.
        float mrY = plotY + 5;

        // The summary estimate and interval come from the EmicMR result rather than effectData.
        float effect = (float) mr.getResult().getEffect();
        float ciLeft = (float) mr.getResult().getCiLow();
        float ciRight = (float) mr.getResult().getCiHigh();

        //绘制线条
        float lineLeftX = centerX + (ciLeft * (plotWidth - 100) / fMax);
        lineLeftX = Math.max(plotX, lineLeftX); // 边界限制
        float lineRightX = centerX + (ciRight * (plotWidth - 100) / fMax);
        lineRightX = Math.min(plotX+plotWidth, lineRightX); // 边界限制
        pdfTemplate.moveTo(lineLeftX, mrY);
        pdfTemplate.lineTo(lineRightX, mrY);
        pdfTemplate.stroke();

        // 绘制蓝点
        float pointX = centerX + (effect * (plotWidth - 100) / fMax);
        pointX = Math.max(plotX, Math.min(plotX + plotWidth, pointX)); // 边界限制
        pdfTemplate.setColorFill(BaseColor.BLUE);
        pdfTemplate.circle(pointX, mrY, 3);
        pdfTemplate.fill();
    }

    /**
     * 绘制 X 轴和标签（底部）
     * @param x         数据区域起始 X 坐标
     * @param y         数据区域起始 Y 坐标
     * @param width     数据区域宽度
     * @param ticks     X 轴刻度值
     */
    private synchronized void drawXAxis(float x, float y, float width, float[] ticks) {
        pdfTemplate.saveState();
        pdfTemplate.setColorStroke(BaseColor.BLACK);
        pdfTemplate.setColorFill(BaseColor.BLACK);
        pdfTemplate.setLineWidth(1f);

        float fMax = Float.MIN_VALUE;
        for (float tick : ticks) {
            if(Math.abs(tick) > fMax) fMax = Math.abs(tick);
        }

        // 绘制 X 轴刻度线
        for (float tick : ticks) {
            // Same mapping written with the half span; fMax is not doubled here, so the
            // denominator doubles it.
            float tickX = x + (((tick + fMax) * (width - 100)) / (fMax * 2) + 50);
            pdfTemplate.moveTo(tickX, y - 5);
            pdfTemplate.lineTo(tickX, y);

            // 绘制刻度标签
            pdfTemplate.beginText();
            // Labels show two decimals, starting 8pt left of the tick and 15pt below the panel.
            pdfTemplate.setTextMatrix(tickX - 8, y - 15);
            pdfTemplate.showText(String.format("%.2f", tick));
            pdfTemplate.endText();
        }
        pdfTemplate.stroke();

        // 绘制 "MR effect size" 标题
        BaseFont baseFont = null;
        try {
            // A fresh font at size 12 serves the title only; restoreState below brings back the
            // size-10 font.
            baseFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed: " + e.getMessage(), e);
        }
        pdfTemplate.setFontAndSize(baseFont, 12);
        pdfTemplate.beginText();
        String title = "MR effect size (" + this.mr.getGeneName() +")";
        // Centring is approximate, assuming about 6pt per character at size 12, so the start moves
        // left by three points per character.
        pdfTemplate.setTextMatrix(x + width/2 - title.length() * 3, y - 35); // 底部偏移
        pdfTemplate.showText(title);
        pdfTemplate.endText();

        pdfTemplate.restoreState();
    }

    public static void main(String args[]){


    }
}
