/*
 * Formats a single progress state as one text line: a rotating spinner, the name, the current
 * count with its unit, and, when a maximum is known, the total, percentage and a remaining-time
 * estimate. render measures speed over the interval since the state's last update, while finish
 * reports the average speed and elapsed time since the start and ends the line with a newline. One
 * StringBuilder and the spinner iterator are shared by both methods across calls.
 */
package edu.ixlaza.pmglab.progressbar;

import edu.ixlaza.pmglab.container.iterator.LoopIterator;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.progressbar.unit.IUnit;
import edu.ixlaza.pmglab.progressbar.unit.TimeUnit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

/**
 * Print the progress bar to the console, where the progress information is represented by text.
 */
public class TextProgressRenderer implements ProgressRenderer {
    /**
     * The % in the pattern multiplies by 100, so 0.15 prints as "15 %"; Locale.US fixes the
     * separators.
     */
    private static final DecimalFormat rateFormat = new DecimalFormat("#.## %", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat valueFormat = new DecimalFormat("###,###.#", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat timeFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    final String name;
    final IUnit unit;
    /**
     * Cycles through four labels endlessly, so successive renders draw a spinning bar.
     */
    final Iterator<String> beginLabels = new LoopIterator<>(List.wrap(" \\", " |", " /", " |"));
    final StringBuilder builder = new StringBuilder();

    public TextProgressRenderer(String name, IUnit unit) {
        this.name = name == null ? "" : name;
        // A missing unit becomes one that yields an empty string, so the formatting code never has
        // to check for null.
        this.unit = unit == null ? () -> "" : unit;
    }

    @Override
    public String render(ProgressState state) {
        double current = state.getCurrentStep();
        double last = state.getLastStep();
        double currentTime = System.currentTimeMillis();
        double lastTime = state.getLastUpdateTime();
        double max = state.getMaxStep();

        builder.setLength(0);

        double timePassed = currentTime - lastTime;

        builder.append(beginLabels.next());
        builder.append(" ");

        // A max of -1 marks an unbounded count, which is shown without a total, percentage or
        // remaining time.
        if (max == -1) {
            builder.append(this.name).append(": ").append(unit.convert(current, valueFormat)).append("; Speed: ");
            if (timePassed == 0) {
                builder.append("-");
            } else {
                // Steps per millisecond times 1000 gives steps per second: 50 steps over 500 ms
                // yields 100/s.
                builder.append(unit.convert((current - last) / timePassed * 1000, valueFormat)).append("/s");
            }
        } else {
            builder.append(this.name).append(": ").append(unit.convert(current, valueFormat)).append(" / ").append(unit.convert(max, valueFormat)).append(" ");

            if (max > 0) {
                builder.append("(").append(rateFormat.format(current / max)).append("); Speed: ");
            } else {
                builder.append("(100%); Speed: ");
            }
            if (timePassed == 0) {
                builder.append("-");
            } else {
                builder.append(unit.convert((current - last) / timePassed * 1000, valueFormat)).append("/s");
            }

            // This is a linear estimate from the latest interval: with max 1000, current 150, last
            // 100 and 500 ms passed, it gives 850 / 50 * 500 = 8500 ms. If no steps were made, the
            // division yields infinity or NaN, which prints as a dash.
            double remainingTime = (max - current) / (current - last) * timePassed;
            builder.append("; Remaining time: ");
            if (Double.isNaN(remainingTime) || Double.isInfinite(remainingTime)) {
                builder.append("-");
            } else {
                builder.append(TimeUnit.MILLIS.convert(remainingTime, timeFormat));
            }
        }
        return builder.toString();
    }

    @Override
    public String finish(ProgressState state) {
        double startTime = state.getStartTime();
        double start = state.getStarStep();
        double current = state.getCurrentStep();
        double last = state.getLastStep();
        double currentTime = System.currentTimeMillis();
        double lastTime = state.getLastUpdateTime();
        double max = state.getMaxStep();

        builder.setLength(0);

        // Unlike render, timing here is measured from the start time, so the speed shown is an
        // average over the whole run.
        double timePassed = currentTime - startTime;

        builder.append(" > ");
        if (max == -1) {
            builder.append(this.name).append(": ").append(unit.convert(current, valueFormat));
        } else {
            builder.append(this.name).append(": ").append(unit.convert(current, valueFormat)).append(" / ").append(unit.convert(max, valueFormat)).append(" ");

            if (max > 0) {
                builder.append("(").append(rateFormat.format(current / max)).append(")");
            } else {
                builder.append("(100%)");
            }
        }

        builder.append("; Average Speed: ");
        if (timePassed == 0) {
            builder.append("-");
        } else {
            builder.append(unit.convert((current - start) / timePassed * 1000, valueFormat)).append("/s");
        }

        builder.append("; Elapsed time: ").append(TimeUnit.MILLIS.convert(timePassed, timeFormat));
        builder.append("\n");

        return builder.toString();
    }
}
