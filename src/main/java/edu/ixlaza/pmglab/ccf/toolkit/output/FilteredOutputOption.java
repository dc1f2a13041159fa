package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;

/**
 * The filters of an output: a record is written only when it is not null and every filter, in the
 * order added, accepts it.
 *
 * @param <S> the output's own type, returned by the filter setters
 */
abstract class FilteredOutputOption<O, F, S extends FilteredOutputOption<O, F, S>> implements OutputOption<O, F> {
    /**
     * The list used by both the filter setters and accepts.
     */
    final List<IFilter<O>> filters = new List<>();

    /**
     * The cast holds only when a subclass passes itself as S, as in class X extends
     * FilteredOutputOption<O, F, X>.
     */
    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    @Override
    public S addFilter(IFilter<O> filter) {
        if (filter != null) {
            filters.add(filter);
        }

        return self();
    }

    @Override
    public S addFilters(Iterable<IFilter<O>> filters) {
        // Each element goes through addFilter, so null elements are skipped just as single nulls
        // are.
        if (filters != null) {
            for (IFilter<O> filter : filters) {
                addFilter(filter);
            }
        }

        return self();
    }

    @Override
    public S clearFilters() {
        filters.clear();
        return self();
    }

    /**
     * @return true if the record is not null and every filter accepts it
     */
    boolean accepts(O input) {
        if (input == null) {
            return false;
        }

        // With no filters, every non-null record is accepted.
        for (IFilter<O> filter : filters) {
            if (!filter.filter(input)) {
                return false;
            }
        }

        return true;
    }
}
