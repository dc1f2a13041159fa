package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.ccf.type.array.Float16ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Float32ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Float64ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Float8ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Int16ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Int32ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Int64ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.Int8ArrayBox;
import edu.ixlaza.pmglab.ccf.type.array.StringArrayBox;
import edu.ixlaza.pmglab.ccf.type.basic.BooleanBox;
import edu.ixlaza.pmglab.ccf.type.basic.BytecodeBox;
import edu.ixlaza.pmglab.ccf.type.basic.ChromosomeBox;
import edu.ixlaza.pmglab.ccf.type.basic.Float16Box;
import edu.ixlaza.pmglab.ccf.type.basic.Float32Box;
import edu.ixlaza.pmglab.ccf.type.basic.Float64Box;
import edu.ixlaza.pmglab.ccf.type.basic.Float8Box;
import edu.ixlaza.pmglab.ccf.type.basic.Int16Box;
import edu.ixlaza.pmglab.ccf.type.basic.Int32Box;
import edu.ixlaza.pmglab.ccf.type.basic.Int8Box;
import edu.ixlaza.pmglab.ccf.type.basic.LiteTableBox;
import edu.ixlaza.pmglab.ccf.type.basic.NullBox;
import edu.ixlaza.pmglab.ccf.type.basic.StringBox;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt32Box;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt64Box;
import edu.ixlaza.pmglab.ccf.type.interval.DoubleIntervalBox;
import edu.ixlaza.pmglab.ccf.type.interval.FloatIntervalBox;
import edu.ixlaza.pmglab.ccf.type.interval.IntIntervalBox;
import edu.ixlaza.pmglab.ccf.type.interval.LongIntervalBox;
import edu.ixlaza.pmglab.ccf.type.list.Float16ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Float32ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Float64ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Float8ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Int16ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Int32ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Int64ListBox;
import edu.ixlaza.pmglab.ccf.type.list.Int8ListBox;
import edu.ixlaza.pmglab.ccf.type.list.ListBox;
import edu.ixlaza.pmglab.ccf.type.list.StringListBox;
import edu.ixlaza.pmglab.ccf.type.list.VarInt32RangeListBox;
import edu.ixlaza.pmglab.ccf.type.list.VarInt64RangeListBox;
import edu.ixlaza.pmglab.ccf.type.map.IntMapBox;
import edu.ixlaza.pmglab.ccf.type.map.LongMapBox;
import edu.ixlaza.pmglab.ccf.type.map.MapBox;
import edu.ixlaza.pmglab.ccf.type.set.IndexableSetBox;
import edu.ixlaza.pmglab.ccf.type.set.Int16SetBox;
import edu.ixlaza.pmglab.ccf.type.set.Int32SetBox;
import edu.ixlaza.pmglab.ccf.type.set.Int64SetBox;
import edu.ixlaza.pmglab.ccf.type.set.Int8SetBox;
import edu.ixlaza.pmglab.ccf.type.set.SetBox;
import edu.ixlaza.pmglab.ccf.type.stringbased.ClassBox;
import edu.ixlaza.pmglab.ccf.type.stringbased.FileBox;
import edu.ixlaza.pmglab.ccf.type.stringbased.IPSocketBox;
import edu.ixlaza.pmglab.ccf.type.stringbased.LiveFileBox;

import java.util.function.Supplier;

/**
 * The built-in field types. The constant name is the type name stored in CCF files, so constants
 * may be added but never renamed. As the type of a command-line option, {@link #NULL} marks a flag
 * without a value, and every other type parses the option's text with its box.
 */
public enum FieldType implements IFieldType {
    /**
     * No value: stores nothing but the number of records; a flag on the command line.
     */
    NULL(NullBox::new),
    bool(BooleanBox::new),

    /**
     * There is no fixed-width int64 scalar here. varInt64 is the only 64-bit integer scalar type.
     */
    int8(Int8Box::new),
    int16(Int16Box::new),
    int32(Int32Box::new),
    varInt32(VarInt32Box::new),
    varInt64(VarInt64Box::new),

    float8(Float8Box::new),
    float16(Float16Box::new),
    float32(Float32Box::new),
    float64(Float64Box::new),

    string(StringBox::new),
    bytecode(BytecodeBox::new),
    chromosome(ChromosomeBox::new),
    litetable(LiteTableBox::new),

    int8Array(Int8ArrayBox::new),
    int16Array(Int16ArrayBox::new),
    int32Array(Int32ArrayBox::new),
    int64Array(Int64ArrayBox::new),
    float8Array(Float8ArrayBox::new),
    float16Array(Float16ArrayBox::new),
    float32Array(Float32ArrayBox::new),
    float64Array(Float64ArrayBox::new),
    stringArray(StringArrayBox::new),

    int8List(Int8ListBox::new),
    int16List(Int16ListBox::new),
    int32List(Int32ListBox::new),
    int64List(Int64ListBox::new),
    float8List(Float8ListBox::new),
    float16List(Float16ListBox::new),
    float32List(Float32ListBox::new),
    float64List(Float64ListBox::new),
    stringList(StringListBox::new),
    /**
     * A lambda rather than a constructor reference, so each newBox call wraps its own fresh
     * element box instead of sharing one mutable BytecodeBox.
     */
    bytecodeList(() -> new ListBox<>(new BytecodeBox())),
    /**
     * Integers and ranges, as text "0~17,20".
     */
    varInt32RangeList(VarInt32RangeListBox::new),
    /**
     * Same text form as varInt32RangeList, with 64-bit bounds.
     */
    varInt64RangeList(VarInt64RangeListBox::new),

    int8Set(Int8SetBox::new),
    int16Set(Int16SetBox::new),
    int32Set(Int32SetBox::new),
    int64Set(Int64SetBox::new),
    /**
     * The set and indexable set hold their own StringBox element, created per call as in
     * bytecodeList.
     */
    stringSet(() -> new SetBox<>(new StringBox())),
    stringIndexableSet(() -> new IndexableSetBox<>(new StringBox())),

    int32Map(IntMapBox::new),
    int64Map(LongMapBox::new),
    /**
     * Keys are boxed as strings and values as bytecode. Both boxes are created anew for each map
     * box.
     */
    stringBytecodeMap(() -> new MapBox<>(new StringBox(), new BytecodeBox())),

    /**
     * Closed range, as text "a~b"; "a~" and "~b" leave one end open.
     */
    intInterval(IntIntervalBox::new),
    /**
     * Same "a~b" text form as intInterval, with the wider numeric type.
     */
    longInterval(LongIntervalBox::new),
    floatInterval(FloatIntervalBox::new),
    doubleInterval(DoubleIntervalBox::new),

    /**
     * A local path, as {@link java.io.File}.
     */
    file(FileBox::new),
    /**
     * A local or remote file, as {@link edu.ixlaza.pmglab.io.file.LiveFile}.
     */
    livefile(LiveFileBox::new),
    /**
     * A socket address, as text "host:port", ":port" or "port".
     */
    ipsocket(IPSocketBox::new),
    /**
     * A class, by its fully qualified name.
     */
    clazz(ClassBox::new);

    /**
     * Called once for every newBox, so no two callers get the same mutable box.
     */
    private final Supplier<Box<?, ?>> boxes;

    FieldType(Supplier<Box<?, ?>> boxes) {
        this.boxes = boxes;
    }

    @Override
    public String getName() {
        // The constant name is what gets written to files. Renaming a constant makes existing
        // files name a type that no longer exists.
        return name();
    }

    @Override
    public Box<?, ?> newBox() {
        // Always a fresh box, which the caller owns and may mutate or keep.
        return this.boxes.get();
    }

    /**
     * Parses the text form of a value of this type, e.g. {@code intInterval.char2Object("1~5")}.
     */
    @SuppressWarnings("unchecked")
    public <T> T char2Object(String chars) {
        // Builds a throwaway box for each call. The unchecked cast means a wrong T fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) newBox().char2Object(chars).get();
    }
}
