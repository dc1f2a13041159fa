/*
 * Checks that Processor joins two CCF inputs, 0 to 499 and 500 to 899, into one output through a
 * converter while using four threads. The converter maps each record's x to y = 10 * x and keeps
 * only even x. The output is read back to check both the record count and that the records keep
 * input order across files and threads.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.converter.BoxRecord2BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProcessorTest {
    @TempDir
    File dir;

    /**
     * Writes one varInt32 field x holding from through to - 1, so the two inputs together hold 0
     * to 899 in order.
     */
    File write(String name, int from, int to) throws IOException {
        File file = new File(dir, name);
        CCFWriter writer = CCFWriter.setOutput(file).addField("x", FieldType.varInt32).instance();
        BoxRecord record = writer.getRecord();

        for (int i = from; i < to; i++) {
            writer.write(record.set("x", i));
        }

        writer.close();
        return file;
    }

    @Test
    void convertsInputsInOrderWithSeveralThreads() throws IOException {
        File output = new File(dir, "out.ccf");
        // The output has one field, y, of type varInt64, which fits the long that the converter
        // writes.
        IFieldCollection fields = new FieldGroupMetas().addField("y", FieldType.varInt64).asUnmodifiable();

        // odd values are dropped by the converter; the rest are copied as 10 * x
        Processor.setInputs(List.wrap(new CCFInputOption[]{new CCFInputOption(write("a.ccf", 0, 500)), new CCFInputOption(write("b.ccf", 500, 900))}))
                .setOutput(new CCFOutputOption(output).addFields(fields))
                .bridge(new BoxRecord2BoxRecord(fields).setValue((input, record) -> {
                    int x = input.get("x");
                    record.set("y", 10L * x);
                    // The return value decides whether the record is written; the count of 450
                    // below relies on false dropping the odd values.
                    return x % 2 == 0;
                }))
                .submit(4);

        try (CCFReader reader = new CCFReader(output)) {
            // 500 + 400 = 900 inputs, of which 450 are even.
            assertEquals(450, reader.numOfRecords());
            BoxRecord record = reader.getRecord();
            // Expected y values are 0, 20, 40, ..., up to 8980 (10 × 898), in input order: a
            // record from b.ccf or from another thread must not come early.
            long expected = 0;

            while (reader.read(record)) {
                assertEquals(expected, (long) record.get("y"));
                expected += 20;
            }
        }
    }
}
