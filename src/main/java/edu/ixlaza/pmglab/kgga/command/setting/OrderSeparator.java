/*
 * Splits byte lines into fields. It picks the separator from the first line it is given and reuses
 * it for all later lines.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;

import java.util.function.BiConsumer;

public class OrderSeparator implements BiConsumer<Bytes, List<Bytes>> {

    /**
     * -1 marks that no separator has been chosen yet.
     */
    byte separator = -1;

    @Override
    public void accept(Bytes byteCode, List<Bytes> byteCodes) {
        // Tab wins over space, and space over comma, so a first line "a b,c" fixes the separator
        // as space.
        if (separator == -1){
            if (byteCode.indexOf((byte) '\t') != -1)
                separator = '\t';
            else if (byteCode.indexOf((byte) ' ') != -1)
                separator = ' ';
            else if (byteCode.indexOf((byte) ',') != -1)
                separator = ',';
        }
        byteCode.splitTo(separator, byteCodes);
    }
}
