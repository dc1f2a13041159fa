package jep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for jep's shared interpreter (jep's native library cannot be had here). It runs the code
 * in one python3 child process (the system property {@code jep.python}, by default Debian's
 * /usr/bin/python3 where it exists, else the python3 on the PATH) through the bridge
 * {@code jep_bridge.py}, which ships in the jar beside the pgenlib and pygam stand-ins {@code pgenlib.py}
 * and {@code pygam.py}; all are on the child's module path. Values cross as tagged big-endian frames: from Java, null, Boolean,
 * Integer/Short/Byte, Long, Float/Double, String/Character, primitive arrays and DirectNDArray (numpy
 * arrays), Object[] and collections (lists); from Python, None, bool, int (Long), float (Double), str,
 * 1-D numeric numpy arrays, dicts, and anything else as a list (after tolist() where it has one), which
 * getValue converts to the class asked for. A Python error becomes a JepException.
 */
public class SharedInterpreter implements Interpreter {
    private static File bridge;
    private final Process process;
    private final DataOutputStream out;
    private final DataInputStream in;

    /**
     * Any thread may use an instance, with its calls serialized by synchronized; jep throws when
     * an interpreter is used from a thread other than the one that created it.
     */
    public SharedInterpreter() {
        String python = System.getProperty("jep.python", new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3");
        try {
            ProcessBuilder builder = new ProcessBuilder(python, bridge().getPath());
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            // Each instance starts its own child process, so imported modules are not shared
            // between instances as they are among jep's SharedInterpreters.
            process = builder.start();
        } catch (IOException e) {
            throw new JepException("Unable to start " + python + " (system property jep.python)", e);
        }
        out = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
        in = new DataInputStream(new BufferedInputStream(process.getInputStream()));
    }

    /**
     * The bridge and the pgenlib and pygam stand-ins, copied once from the jar into a temporary folder.
     */
    private static synchronized File bridge() throws IOException {
        if (bridge == null) {
            File folder = Files.createTempDirectory("jep").toFile();
            folder.deleteOnExit();
            for (String name : new String[]{"jep_bridge.py", "pgenlib.py", "pygam.py"}) {
                File file = new File(folder, name);
                file.deleteOnExit();
                try (InputStream resource = SharedInterpreter.class.getResourceAsStream(name)) {
                    Files.copy(resource, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            bridge = new File(folder, "jep_bridge.py");
        }
        return bridge;
    }

    @Override
    public synchronized void exec(String code) {
        call('x', code, null);
    }

    @Override
    public synchronized boolean eval(String code) {
        // Always true in this stub; jep's eval can return false when the statement is incomplete
        // and waits for more input.
        call('x', code, null);
        return true;
    }

    @Override
    public synchronized void set(String name, Object value) {
        call('s', name, value);
    }

    @Override
    public synchronized <T> T getValue(String expression, Class<T> type) {
        return type.cast(convert(call('g', expression, null), type));
    }

    @Override
    public synchronized void close() {
        try {
            out.write('q');
            out.flush();
            process.waitFor();
        } catch (IOException e) {
            // the child has already ended
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            process.destroy();
        }
    }

    /**
     * Sends one request (operation, text, and for 's' a value) and returns the value of the answer.
     */
    private Object call(char operation, String text, Object value) {
        try {
            out.write(operation);
            writeString(text);
            if (operation == 's') {
                write(value);
            }
            out.flush();
            int answer = in.read();
            if (answer == 'E') {
                throw new JepException(readString());
            }
            if (answer == -1) {
                throw new JepException("The Python process has ended");
            }
            return answer == 'V' ? read() : null;
        } catch (IOException e) {
            throw new JepException("The Python process has ended", e);
        }
    }

    private void writeString(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private String readString() throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the header of a numeric array ('A', numpy type code, length) and returns a buffer for its
     * big-endian elements.
     */
    private ByteBuffer array(char code, int length, int size) throws IOException {
        out.write('A');
        out.write(code);
        out.writeInt(length);
        return ByteBuffer.allocate(length * size);
    }

    private void write(Object value) throws IOException {
        ByteBuffer data = null;
        if (value == null) {
            out.write('N');
        } else if (value instanceof Boolean b) {
            out.write('Z');
            out.write(b ? 1 : 0);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write('J');
            out.writeLong(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            out.write('D');
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String || value instanceof Character) {
            out.write('T');
            writeString(value.toString());
        } else if (value instanceof DirectNDArray<?> array && array.data instanceof ByteBuffer buffer) {
            (data = array('b', buffer.capacity(), 1)).put(buffer.duplicate().clear());
        } else if (value instanceof DirectNDArray<?> array && array.data instanceof LongBuffer buffer) {
            (data = array('q', buffer.capacity(), 8)).asLongBuffer().put(buffer.duplicate().clear());
        } else if (value instanceof byte[] a) {
            (data = array('b', a.length, 1)).put(a);
        } else if (value instanceof int[] a) {
            (data = array('i', a.length, 4)).asIntBuffer().put(a);
        } else if (value instanceof long[] a) {
            (data = array('q', a.length, 8)).asLongBuffer().put(a);
        } else if (value instanceof float[] a) {
            (data = array('f', a.length, 4)).asFloatBuffer().put(a);
        } else if (value instanceof double[] a) {
            (data = array('d', a.length, 8)).asDoubleBuffer().put(a);
        } else if (value instanceof boolean[] a) {
            data = array('?', a.length, 1);
            for (boolean element : a) {
                data.put((byte) (element ? 1 : 0));
            }
        } else if (value instanceof Object[] || value instanceof Collection) {
            Object[] elements = value instanceof Object[] a ? a : ((Collection<?>) value).toArray();
            out.write('L');
            out.writeInt(elements.length);
            for (Object element : elements) {
                write(element);
            }
        } else {
            throw new JepException("Cannot pass a " + value.getClass().getName() + " to Python");
        }
        if (data != null) {
            out.write(data.array());
        }
    }

    private Object read() throws IOException {
        int tag = in.read();
        switch (tag) {
            case 'N':
                return null;
            case 'Z':
                return in.read() != 0;
            case 'J':
                return in.readLong();
            case 'D':
                return in.readDouble();
            case 'T':
                return readString();
            case 'A': {
                int code = in.read();
                int length = in.readInt();
                switch (code) {
                    case 'b':
                        return in.readNBytes(length);
                    case 'q': {
                        long[] array = new long[length];
                        ByteBuffer.wrap(in.readNBytes(length * 8)).asLongBuffer().get(array);
                        return array;
                    }
                    case 'd': {
                        double[] array = new double[length];
                        ByteBuffer.wrap(in.readNBytes(length * 8)).asDoubleBuffer().get(array);
                        return array;
                    }
                    default: {
                        boolean[] array = new boolean[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = in.read() != 0;
                        }
                        return array;
                    }
                }
            }
            case 'L': {
                int length = in.readInt();
                List<Object> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    list.add(read());
                }
                return list;
            }
            case 'M': {
                int length = in.readInt();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < length; i++) {
                    map.put(read(), read());
                }
                return map;
            }
            default:
                throw new IOException("Unexpected answer from Python: " + tag);
        }
    }

    /**
     * A value read from Python as the class the caller asks for: numbers, booleans and strings as
     * their boxes (or primitives for array elements), lists and numpy arrays as arrays of the component
     * class, dicts as maps; Object, List and Map take the value as read.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type.isArray()) {
            Class<?> component = type.getComponentType();
            int length = value instanceof List<?> list ? list.size() : Array.getLength(value);
            Object array = Array.newInstance(component, length);
            for (int i = 0; i < length; i++) {
                Object element = convert(value instanceof List<?> list ? list.get(i) : Array.get(value, i), component);
                if (element != null) {
                    Array.set(array, i, element);
                }
            }
            return array;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (value instanceof Boolean b) {
            value = b ? 1L : 0L;
        }
        if (value instanceof Number number) {
            if (type == Boolean.class || type == boolean.class) {
                return number.doubleValue() != 0;
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            } else if (type == Short.class || type == short.class) {
                return number.shortValue();
            } else if (type == Byte.class || type == byte.class) {
                return number.byteValue();
            }
        }
        throw new JepException("Cannot convert a " + value.getClass().getSimpleName() + " from Python to " + type.getSimpleName());
    }
}
