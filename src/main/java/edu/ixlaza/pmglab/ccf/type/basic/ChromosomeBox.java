/*
 * Holds a Chromosome found by name through Chromosome.get, with null as missing. The binary form
 * is just the name, and empty text or empty bytes clear the box.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

/**
 * {@link ChromosomeBox}
 * 相应元组中的 <b style="color:red">CHROMOSOME</b>数据类型
 * <p>
 * Stored by the chromosome name, so a run of records on one chromosome costs one entry.
 */
public class ChromosomeBox extends GenericBox<Chromosome, ChromosomeBox> {
    @Override
    public ChromosomeBox newInstance() {
        return new ChromosomeBox();
    }

    @Override
    public ChromosomeBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        this.value = Chromosome.get(chars);
        return this;
    }

    @Override
    public ChromosomeBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        // Goes through a String, so the value keeps no reference to the given bytes and detach
        // needs no handling.
        return char2Object(chars.toString());
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        // A missing value writes nothing and returns 0, which decode() reads back as missing
        // through its empty-input check.
        return container.putString(this.value.getName(), false);
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        return new Bytes(this.value.getName());
    }

    @Override
    public ChromosomeBox decode(Bytes container) {
        if (container.length() == 0) {
            return init();
        }

        // The bytes become a name that is resolved again, so the decoded value is whatever
        // Chromosome.get returns for that name.
        this.value = Chromosome.get(container.toString());
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        return this.value.toBytes();
    }
}
