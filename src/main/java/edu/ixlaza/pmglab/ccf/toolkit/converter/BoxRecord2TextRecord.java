package edu.ixlaza.pmglab.ccf.toolkit.converter;

import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.ccf.toolkit.output.TextOutputOption;
import edu.ixlaza.pmglab.io.text.TextRecord;

/**
 * Turns a record into a text line of the fields of the text output: each field takes the text of
 * the record's field of that name, and is empty when the record has no such field or no value.
 */
public class BoxRecord2TextRecord implements IConverter<BoxRecord, Object, TextRecord, TextOutputOption> {
    /**
     * Each thread's record is built on its first call from that call's output option. Later calls
     * on the thread keep those fields even if another output option is passed.
     */
    final ThreadLocal<TextRecord> outputs = new ThreadLocal<>();

    @Override
    public Iterable<TextRecord> converter(BoxRecord input, Object inputOption, long pointer, TextOutputOption outputOption) {
        TextRecord output = outputs.get();

        if (output == null) {
            IndexableSet<String> keys = new LinkedSet<>();
            for (String field : outputOption.getAllFields()) {
                keys.add(field);
            }

            output = new TextRecord(keys.asUnmodifiable());
            outputs.set(output);
        }

        output.clear();
        for (String field : output.keys()) {
            int index = input.indexOf(field);

            if (index != -1) {
                Box<?, ?> box = input.getBox(index);
                // A box holding null is written as a null field, the same as a missing field.
                output.set(field, box.isNull() ? null : box.toBytes());
            }
        }

        // The singleton wraps this thread's reused record, which the next call overwrites.
        return List.singleton(output);
    }
}
