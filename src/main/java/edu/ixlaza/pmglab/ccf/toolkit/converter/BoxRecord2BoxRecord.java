package edu.ixlaza.pmglab.ccf.toolkit.converter;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;

import java.util.function.BiPredicate;

/**
 * Turns a record into a record of other fields. The value setter fills the output record (empty
 * at each call) from the input record and tells whether it is written; by default fields with the
 * same full name are copied.
 */
public class BoxRecord2BoxRecord implements ILiteConverter<BoxRecord, BoxRecord> {
    /**
     * Each thread has one output record, reused across calls. A returned record is overwritten by
     * that thread's next call, so it must be used or copied first.
     */
    final ThreadLocal<BoxRecord> outputs;
    BiPredicate<BoxRecord, BoxRecord> setter = (input, output) -> {
        for (FieldMeta field : output.keys()) {
            int index = input.indexOf(field.fullName());

            // Output fields the input lacks stay empty after clear.
            if (index != -1) {
                output.setFromBox(output.indexOf(field), input.getBox(index));
            }
        }

        return true;
    };

    /**
     * @param fields fields of the output records
     */
    public BoxRecord2BoxRecord(IFieldCollection fields) {
        IFieldCollection keys = fields.asUnmodifiable();
        // The field set is captured once, so every thread's record has the same fields.
        this.outputs = ThreadLocal.withInitial(() -> new BoxRecord(keys));
    }

    /**
     * @param setter fills the output record from the input record; returns false to write nothing
     */
    public BoxRecord2BoxRecord setValue(BiPredicate<BoxRecord, BoxRecord> setter) {
        if (setter != null) {
            this.setter = setter;
        }

        return this;
    }

    @Override
    public BoxRecord converter(BoxRecord input) {
        BoxRecord output = outputs.get();
        output.clear();
        return setter.test(input, output) ? output : null;
    }
}
