package edu.ixlaza.pmglab.ccf.toolkit.converter;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.text.TextRecord;

import java.util.function.BiPredicate;

/**
 * Turns a variant into a text line of the given fields. The value setter fills the line (empty at
 * each call) from the variant and tells whether it is written; by default each field takes the
 * variant's property of that name.
 */
public class Variant2TextRecord implements ILiteConverter<Variant, TextRecord> {
    /**
     * Each thread has one line, reused across calls. A returned line is overwritten by that
     * thread's next call.
     */
    final ThreadLocal<TextRecord> outputs;
    BiPredicate<Variant, TextRecord> setter = (input, output) -> {
        for (String field : output.keys()) {
            output.set(field, input.getPropertyAsString(field));
        }

        return true;
    };

    /**
     * @param fields fields of the text lines, in order
     */
    public Variant2TextRecord(Iterable<String> fields) {
        // The set is linked, so columns keep the given order and a repeated name yields a single
        // column.
        IndexableSet<String> keys = new LinkedSet<>();
        for (String field : fields) {
            keys.add(field);
        }

        IndexableSet<String> header = keys.asUnmodifiable();
        this.outputs = ThreadLocal.withInitial(() -> new TextRecord(header));
    }

    /**
     * @param setter fills the text line from the variant; returns false to write nothing
     */
    public Variant2TextRecord setValue(BiPredicate<Variant, TextRecord> setter) {
        if (setter != null) {
            this.setter = setter;
        }

        return this;
    }

    @Override
    public TextRecord converter(Variant input) {
        TextRecord output = outputs.get();
        output.clear();
        return setter.test(input, output) ? output : null;
    }
}
