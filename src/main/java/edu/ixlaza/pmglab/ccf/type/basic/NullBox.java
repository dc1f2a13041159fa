/*
 * A box for the NULL type that never holds a value. Every setter, text parser and decoder ignores
 * its input and returns init(), and both byte forms are the shared empty Bytes. The encoder is
 * made fresh on each call, while the decoder is one shared instance.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.decoder.NullDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.NullEncoder;

/**
 * {@link NullBox}
 * 相应元组中的 <b style="color:red">NULL</b>数据类型: holds no value, and a column stores only the
 * number of records.
 */
public class NullBox extends GenericBox<Object, NullBox> {
    @Override
    public NullBox newInstance() {
        return new NullBox();
    }

    /**
     * The value is dropped whatever it is, null included.
     */
    @Override
    public NullBox set(Object value) {
        return init();
    }

    @Override
    public NullBox setValueFrom(Box<?, ?> otherBox) {
        return init();
    }

    @Override
    public NullBox char2Object(String chars) {
        return init();
    }

    @Override
    public NullBox char2Object(Bytes chars, boolean detach) {
        return init();
    }

    @Override
    public Bytes encode() {
        // Encoding writes nothing, so decoding any container gives back the same empty box.
        return Bytes.EMPTY;
    }

    @Override
    public NullBox decode(Bytes container) {
        return init();
    }

    @Override
    public Bytes toBytes() {
        return Bytes.EMPTY;
    }

    @Override
    public Encoder<NullBox> getEncoder() {
        return new NullEncoder<>();
    }

    @Override
    public NullDecoder getDecoder() {
        return NullDecoder.INSTANCE;
    }
}
