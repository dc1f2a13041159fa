/*
 * Writes variable-length values into the shared cache, run-length compressing repeats. Each encode
 * goes through the state machine. It writes a non-null value as a varint byte length followed by
 * its encoded bytes, writes a null as -1, and absorbs a value equal to the previous one by only
 * counting it. When a run ends, or on flush, a run longer than one is closed by writing its
 * negated count. The encoder's flush then appends the base trailer, so the machine is flushed
 * first.
 */
package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;

public class DynamicLengthEncoder<T extends Box<?, T>> extends Encoder<T> {
    /**
     * Field initializers run after the superclass constructor, so cache already exists and the
     * machine writes straight into it.
     */
    final StateMachine<T> machine = new StateMachine<>(cache);

    public DynamicLengthEncoder() {
        super(0);
    }

    @Override
    public int encode(T value) {
        // Returns the bytes written by this call; a repeat returns 0 yet still counts as an
        // element.
        int length = machine.update(value);
        this.elementNum++;

        return length;
    }

    @Override
    public Bytes flush() {
        this.machine.flush();
        return super.flush();
    }

    @Override
    public void close() {
        super.close();

        this.machine.close();
    }


    enum TYPE {
        INIT,
        NULL,
        DATA
    }

    /**
     * The current run: its kind, how many values it holds, and a view of its value's bytes as
     * already written to output.
     */
    static class Frame {
        final Bytes data = new Bytes();
        TYPE type = TYPE.INIT;
        int count = 0;

        public void clear() {
            this.count = 0;
            this.type = TYPE.INIT;
            this.data.reset();
        }
    }

    private static class StateMachine<T extends Box<?, T>> {
        final ByteStream output;
        final Frame frame = new Frame();
        /**
         * Scratch stream each non-null value is encoded into before it is compared or copied to
         * output.
         */
        final ByteStream codec = new ByteStream();

        public StateMachine(ByteStream output) {
            this.output = output;
        }

        /**
         * Example: A, A, A, null, B writes len(A) A, then -3 when the null ends the run, then -1,
         * then len(B) B; B's run of one adds nothing on flush.
         */
        public int update(T value) {
            if (this.frame.type == TYPE.INIT) {
                if (value == null || value.isNull()) {
                    this.frame.type = TYPE.NULL;
                    this.frame.count = 1;
                    return this.output.putVarInt32(-1);
                } else {
                    // 编码数据
                    int length = 0;
                    this.codec.clear();
                    value.encodeTo(this.codec);

                    // 写入长度与数据
                    length += this.output.putVarInt32(this.codec.length());
                    length += this.output.write(this.codec.bytes(), this.codec.offset(), this.codec.length());

                    // 记录当前帧
                    this.frame.type = TYPE.DATA;
                    this.frame.count = 1;
                    // Points data at the copy just written at the end of output, so later values
                    // are compared against the written bytes while codec is reused.
                    this.frame.data.reset(this.output.bytes(), this.output.end() - this.codec.length(), this.codec.length());

                    // 返回写入的字节数
                    return length;
                }
            } else if (this.frame.type == TYPE.NULL) {
                if (value == null || value.isNull()) {
                    this.frame.count++;
                    return 0;
                } else {
                    // Closes the null run before a data run starts.
                    int length = flush();

                    // 编码数据
                    this.codec.clear();
                    value.encodeTo(this.codec);

                    // 写入长度与数据
                    length += this.output.putVarInt32(this.codec.length());
                    length += this.output.write(this.codec.bytes(), this.codec.offset(), this.codec.length());

                    // 记录当前帧
                    this.frame.type = TYPE.DATA;
                    this.frame.count = 1;
                    this.frame.data.reset(this.output.bytes(), this.output.end() - this.codec.length(), this.codec.length());

                    // 返回
                    return length;
                }
            } else {
                if (value == null || value.isNull()) {
                    int length = flush();

                    this.frame.type = TYPE.NULL;
                    this.frame.count = 1;
                    return length + this.output.putVarInt32(-1);
                } else {
                    this.codec.clear();
                    value.encodeTo(this.codec);

                    // Equal encoded bytes extend the run without writing anything.
                    if (this.frame.data.valueEquals(this.codec)) {
                        this.frame.count++;
                        return 0;
                    } else {
                        int length = flush();  // 先写出上一帧的重复次数
                        // 写入长度与数据
                        length += this.output.putVarInt32(this.codec.length());
                        length += this.output.write(this.codec.bytes(), this.codec.offset(), this.codec.length());

                        // 记录当前帧
                        this.frame.type = TYPE.DATA;
                        this.frame.count = 1;
                        this.frame.data.reset(this.output.bytes(), this.output.end() - this.codec.length(), this.codec.length());

                        // 返回
                        return length;
                    }
                }
            }
        }

        public int flush() {
            int length = 0;
            // A run of one needs no count. A written count is always -2 or lower, so it cannot be
            // confused with -1 for a single null.
            if (this.frame.type != TYPE.INIT && this.frame.count > 1) {
                length += this.output.putVarInt32(-this.frame.count);
            }

            // Back to INIT, so the next value starts a fresh run and is written in full.
            this.frame.clear();

            return length;
        }

        public void close() {
            this.frame.clear();
            this.codec.close();
        }
    }
}
