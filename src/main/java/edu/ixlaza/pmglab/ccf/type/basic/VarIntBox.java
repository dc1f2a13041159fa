/*
 * Base class for the variable-length integer boxes. Its final methods give every subclass a new
 * VarIntEncoder on each getEncoder call and the single shared VarIntDecoder instance.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.ccf.type.decoder.VarIntDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.VarIntEncoder;

/**
 * {@link VarIntBox}
 * 相应元组中的可变长<b style="color:red">VarInt32</b>、<b style="color:red">VarInt64</b>数据类型
 * <p>
 * 采用<b style="color:red">压缩</b>的数据编码方式
 */
public abstract class VarIntBox<K, T extends VarIntBox<K, T>> extends NumberBox<T> {

    @Override
    public final VarIntEncoder<K, T> getEncoder() {
        return new VarIntEncoder<>();
    }

    @Override
    public final VarIntDecoder getDecoder() {
        return VarIntDecoder.INSTANCE;
    }
}
