/*
 * Parses command-line coordinate expressions into a map from chromosome to closed position
 * intervals, where a null list means the whole chromosome. It also turns such a map into one
 * interval tree per chromosome for lookups. Expressions are read in order and merged per
 * chromosome, and the map keeps chromosomes in the order first seen.
 */
package edu.ixlaza.pmglab.gtb.command;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts coordinate expressions to the selected positions of each chromosome: '&lt;chr&gt;' selects
 * the whole chromosome (a null list), '&lt;chr&gt;:&lt;pos&gt;,&lt;pos&gt;,...' single positions and
 * '&lt;chr&gt;:&lt;start&gt;-&lt;end&gt;,...' closed ranges (a missing start or end leaves that side open).
 */
public enum GenomicCoordinatesSelectionConverter implements IConverter<Map<Chromosome, List<IntInterval>>> {
    /**
     * The single stateless instance of the converter.
     */
    INSTANCE;

    /**
     * @return an interval tree per chromosome (null for a whole chromosome), or null when nothing
     * is selected
     */
    public static Map<Chromosome, IntIntervalTree<Void>> toIntervalTree(Map<Chromosome, List<IntInterval>> coordinates) {
        // A null map means no selection was given and passes through as null.
        if (coordinates == null) {
            return null;
        }

        Map<Chromosome, IntIntervalTree<Void>> trees = new LinkedHashMap<>();
        for (Map.Entry<Chromosome, List<IntInterval>> entry : coordinates.entrySet()) {
            // A whole chromosome keeps a null tree, so callers must check for null before querying
            // it.
            if (entry.getValue() == null) {
                trees.put(entry.getKey(), null);
            } else {
                IntIntervalTree.Builder<Void> builder = new IntIntervalTree.Builder<>();
                for (IntInterval interval : entry.getValue()) {
                    // The intervals carry no payload; overlapping intervals are all added as
                    // given.
                    builder.add(interval, null);
                }
                trees.put(entry.getKey(), builder.build());
            }
        }

        return trees;
    }

    @Override
    public Map<Chromosome, List<IntInterval>> convert(String name, String... params) {
        // A LinkedHashMap keeps chromosomes in the order their first expression appeared.
        Map<Chromosome, List<IntInterval>> coordinates = new LinkedHashMap<>();
        for (String param : params) {
            try {
                int colon = param.indexOf(':');
                // Without a colon the whole expression is the chromosome name, such as 'chr1'.
                // With one, the text before the first colon is the name.
                Chromosome chromosome = Chromosome.get(colon == -1 ? param : param.substring(0, colon));
                // An expression whose name resolves to UNKNOWN (empty or '.') is rejected.
                if (chromosome == Chromosome.UNKNOWN) {
                    throw new ParameterException(IConverter.getErrorString(name, param, "a coordinate expression with a chromosome"));
                }

                if (colon == -1) {
                    // A whole-chromosome selection replaces any intervals collected earlier for
                    // that chromosome, so later range expressions cannot narrow it.
                    coordinates.put(chromosome, null);
                    continue;
                }

                List<IntInterval> intervals = new List<>();
                // Each comma-separated item is either one position or a range: '1:100,200-300'
                // gives [100,100] and [200,300].
                for (String item : param.substring(colon + 1).split(",")) {
                    item = item.trim();
                    int dash = item.indexOf('-');
                    if (dash == -1) {
                        int position = Integer.parseInt(item);
                        intervals.add(new IntInterval(position, position));
                    } else {
                        String start = item.substring(0, dash).trim();
                        String end = item.substring(dash + 1).trim();
                        // An empty side opens the range: '-500' gives [0,500] and '1000-' gives
                        // [1000, Integer.MAX_VALUE].
                        intervals.add(new IntInterval(start.length() == 0 ? 0 : Integer.parseInt(start), end.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(end)));
                    }
                }

                // a whole chromosome selected by another expression stays whole
                if (!coordinates.containsKey(chromosome)) {
                    coordinates.put(chromosome, intervals);
                } else if (coordinates.get(chromosome) != null) {
                    for (IntInterval interval : intervals) {
                        coordinates.get(chromosome).add(interval);
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric position ends up here. This catch comes before the
                // IllegalArgumentException one because NumberFormatException extends it, so bad
                // numbers get the format message.
                throw new ParameterException(IConverter.getErrorString(name, param, "'<chr>', '<chr>:<pos>,<pos>,...' or '<chr>:<start>-<end>,<start>-<end>,...'"));
            } catch (IllegalArgumentException e) {
                // Any other IllegalArgumentException while building intervals is reported with the
                // start <= end requirement.
                throw new ParameterException(IConverter.getErrorString(name, param, "ranges with start <= end"));
            }
        }

        // Empty when no parameters are given.
        return coordinates;
    }
}
