/*
 * Formats several progress states side by side on one text line, with segments separated by " | "
 * and one shared spinner label at the front. Bars are registered with the add overloads, which
 * append to three parallel lists, so the bar at index i uses names, units and speeds at index i
 * and is paired with states[i]. numOfRenders reports how many bars were added, which callers use
 * to size the state array. finish writes each bar's average speed and ends with the longest
 * elapsed time among them.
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
public class TextProgressRenderers implements ProgressRenderers {
    private static final DecimalFormat rateFormat = new DecimalFormat("#.## %", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat valueFormat = new DecimalFormat("###,###.#", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat timeFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    /**
     * These are parallel lists with one entry per added bar; their sizes stay equal because every
     * add appends to all three.
     */
    final List<String> names = new List<>();
    final List<IUnit> units = new List<>();
    final List<Boolean> speeds = new List<>();
    final Iterator<String> beginLabels = new LoopIterator<>(List.wrap(" \\", " |", " /", " |"));

    final StringBuilder builder = new StringBuilder();

    public TextProgressRenderers() {

    }

    public TextProgressRenderers add(String name) {
        return add(name, "");
    }

    public TextProgressRenderers add(String name, String unit) {
        // A string unit is wrapped in an IUnit lambda that returns it, and speed display is on by
        // default.
        return add(name, unit == null ? () -> "" : () -> unit, true);
    }

    /**
     * A null name or unit is stored as an empty string, so rendering never meets a null. The
     * method returns this so calls can be chained.
     */
    public TextProgressRenderers add(String name, String unit, boolean displaySpeed) {
        if (name == null) {
            names.add("");
        } else {
            names.add(name);
        }
        if (unit == null) {
            units.add(() -> "");
        } else {
            units.add(() -> unit);
        }

        speeds.add(displaySpeed);

        return this;
    }

    /**
     * Same as the string version, but a supplied IUnit is kept as is; a null unit becomes one that
     * returns an empty string.
     */
    public TextProgressRenderers add(String name, IUnit unit, boolean displaySpeed) {
        if (name == null) {
            names.add("");
        } else {
            names.add(name);
        }
        if (unit == null) {
            units.add(() -> "");
        } else {
            units.add(unit);
        }

        speeds.add(displaySpeed);

        return this;
    }

    @Override
    public String render(ProgressState[] states) {
        builder.setLength(0);

        builder.append(beginLabels.next());
        builder.append(" ");

        // The loop runs over the added bars, not over states, so states must hold at least
        // names.size() entries; any extra states are not drawn.
        for (int i = 0; i < names.size(); i++) {
            if (i != 0) {
                builder.append(" | ");
            }
            ProgressState state = states[i];

            double current = state.getCurrentStep();
            double last = state.getLastStep();
            double currentTime = System.currentTimeMillis();
            double lastTime = state.getLastUpdateTime();
            double max = state.getMaxStep();

            double timePassed = currentTime - lastTime;
            if (max == -1) {
                builder.append(names.get(i)).append(": ").append(units.get(i).convert(current, valueFormat));
            } else {
                builder.append(names.get(i)).append(": ").append(units.get(i).convert(current, valueFormat)).append(" / ").append(units.get(i).convert(max, valueFormat)).append(" ");

                if (max > 0) {
                    builder.append("(").append(rateFormat.format(current / max)).append(")");
                } else {
                    builder.append("(100%)");
                }
            }

            // Speed is shown only for bars added with displaySpeed true, and it is counted per
            // second over the interval since that state's last update.
            if (speeds.get(i)) {
                builder.append("; Speed: ");
                if (timePassed == 0) {
                    builder.append("-");
                } else {
                    builder.append(units.get(i).convert((current - last) / timePassed * 1000, valueFormat)).append("/s");
                }
            }
        }

        return builder.toString();
    }

    @Override
    public String finish(ProgressState[] states) {
        builder.setLength(0);

        builder.append(" >");

        // Keeps the largest elapsed time from start among all bars, which becomes the single
        // elapsed time printed; with no bars it stays 0.
        double maxTime = 0;

        for (int i = 0; i < names.size(); i++) {
            if (i != 0) {
                builder.append(" | ");
            } else {
                builder.append(" ");
            }

            ProgressState state = states[i];

            double startTime = state.getStartTime();
            double start = state.getStarStep();
            double current = state.getCurrentStep();
            double last = state.getLastStep();
            double currentTime = System.currentTimeMillis();
            double lastTime = state.getLastUpdateTime();
            double max = state.getMaxStep();

            double timePassed = currentTime - startTime;
            if (timePassed > maxTime) {
                maxTime = timePassed;
            }

            if (max == -1) {
                builder.append(names.get(i)).append(": ").append(units.get(i).convert(current, valueFormat));
            } else {
                builder.append(names.get(i)).append(": ").append(units.get(i).convert(current, valueFormat)).append(" / ").append(units.get(i).convert(max, valueFormat)).append(" ");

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
                builder.append(units.get(i).convert((current - start) / timePassed * 1000, valueFormat)).append("/s");
            }
        }

        // With no bars the line reads " > Elapsed time: ..." with no separator; otherwise the
        // elapsed time follows the last bar after " | ".
        if (names.size() == 0) {
            builder.append(" Elapsed time: ").append(TimeUnit.MILLIS.convert(maxTime, timeFormat));
        }else{
            builder.append(" | Elapsed time: ").append(TimeUnit.MILLIS.convert(maxTime, timeFormat));
        }

        builder.append("\n");

        return builder.toString();
    }

    /**
     * Returns the number of added bars, which sizes the state array of the multi-bar update
     * action.
     */
    @Override
    public int numOfRenders() {
        return names.size();
    }
}
