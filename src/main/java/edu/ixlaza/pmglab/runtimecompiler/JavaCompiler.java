/*
 * Turns a Java expression string into a live Function or BiFunction at run time. The eval methods
 * pass the expression, its named Params and a result type to compile. compile writes a one-method
 * class named ExpressionN in a fixed package and compiles it in memory with the system compiler,
 * keeping class bytes in a map filled by a forwarding file manager. It then defines the class
 * through a fresh class loader and returns a new instance of it. The class path is java.class.path
 * plus the code sources of this class, the result type and every parameter type.
 */
package edu.ixlaza.pmglab.runtimecompiler;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Compiles a Java expression (or a method body with return statements) into a function at run time,
 * with the system Java compiler. The named parameters are the variables of the expression.
 */
public enum JavaCompiler {
    INSTANCE;

    /**
     * Shared across calls and threads, so each compile gets a distinct class name: the first call
     * makes Expression1, the next Expression2.
     */
    private final static AtomicInteger COUNTER = new AtomicInteger();
    private final static String PACKAGE = "edu.ixlaza.pmglab.runtimecompiler.generated";

    /**
     * A variable of the expression (name and type, with the type arguments of a generic type, in
     * fully qualified names), or its result type when it has no name.
     */
    public static class Param<T> {
        final String name;
        final Class<T> type;
        final String generic;

        private Param(String name, Class<T> type) {
            this(name, type, null);
        }

        private Param(String name, Class<T> type, String generic) {
            this.name = name;
            this.type = type;
            this.generic = generic;
        }

        public static <T> Param<T> of(String name, Class<T> type) {
            return new Param<>(name, type);
        }

        public static <T> Param<T> of(String name, Class<T> type, String generic) {
            return new Param<>(name, type, generic);
        }

        /**
         * Writes the type as the compiler needs it, e.g. List with generic "java.lang.String"
         * gives "java.util.List<java.lang.String>".
         */
        String typeName() {
            return generic == null ? type.getCanonicalName() : type.getCanonicalName() + "<" + generic + ">";
        }

        /**
         * A Param without a name, used for the result type; compile reads only its type.
         */
        public static <T> Param<T> of(Class<T> type) {
            return new Param<>(null, type);
        }
    }

    public static <A, R> Function<A, R> eval(String expression, Param<A> a, Class<R> returnType) {
        return eval(expression, a, Param.of(returnType));
    }

    @SuppressWarnings("unchecked")
    public static <A, R> Function<A, R> eval(String expression, Param<A> a, Param<R> returnType) {
        // The cast is unchecked because the generated class implements Function with type
        // arguments that exist only in the generated source.
        return (Function<A, R>) compile(expression, Function.class, returnType.type, a);
    }

    @SuppressWarnings("unchecked")
    public static <A, B, R> BiFunction<A, B, R> eval(String expression, Param<A> a, Param<B> b, Param<R> returnType) {
        return (BiFunction<A, B, R>) compile(expression, BiFunction.class, returnType.type, a, b);
    }

    private static Object compile(String expression, Class<?> functionType, Class<?> returnType, Param<?>... params) {
        javax.tools.JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null on a runtime that lacks the compiler module.
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler is available to evaluate: " + expression + " (run with a JDK)");
        }

        String className = "Expression" + COUNTER.incrementAndGet();
        StringBuilder typeArgs = new StringBuilder();
        StringBuilder args = new StringBuilder();
        // Keeps the Params in order, e.g. x as Double and y as Integer give typeArgs
        // "java.lang.Double, java.lang.Integer" and args "final java.lang.Double x, final
        // java.lang.Integer y".
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                typeArgs.append(", ");
                args.append(", ");
            }
            typeArgs.append(params[i].typeName());
            args.append("final ").append(params[i].typeName()).append(' ').append(params[i].name);
        }
        String returnName = returnType.getCanonicalName();
        // Text that starts with "return " or contains any ';' is used verbatim as the method body,
        // even when the ';' sits inside a string literal. Otherwise "x + 1" with an Integer result
        // becomes "return (java.lang.Integer) (x + 1);".
        String body = expression.trim().startsWith("return ") || expression.contains(";")
                ? expression
                : "return (" + returnName + ") (" + expression + ");";

        String source = "package " + PACKAGE + ";\n" +
                "public final class " + className + " implements " + functionType.getCanonicalName() + "<" + typeArgs + ", " + returnName + "> {\n" +
                "    @Override\n" +
                "    public " + returnName + " apply(" + args + ") {\n" +
                "        " + body + "\n" +
                "    }\n" +
                "}\n";

        // Keyed by the class name the compiler reports; filled during call() and read afterwards
        // by the loader.
        Map<String, ByteArrayOutputStream> classBytes = new HashMap<>();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        // Only output is redirected to memory, so no class file is written to disk; sources and
        // the class path still go through the standard manager.
        JavaFileManager manager = new ForwardingJavaFileManager<>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        // Takes one stream per emitted class, including any nested classes the
                        // expression body declares.
                        return classBytes.computeIfAbsent(name, k -> new ByteArrayOutputStream());
                    }
                };
            }
        };

        // The URI path ends in the class name with ".java", so the compiler accepts the public
        // class declared in this in-memory file.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + PACKAGE.replace('.', '/') + "/" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };

        // the code sources of this class and of the types complete java.class.path, which names only
        // a launcher jar when the program is started by a test runner
        Set<String> classPath = new LinkedHashSet<>(List.of(System.getProperty("java.class.path")));
        for (Class<?> type : List.of(JavaCompiler.class, returnType)) {
            classPath.add(codeSource(type));
        }
        for (Param<?> param : params) {
            classPath.add(codeSource(param.type));
        }
        // codeSource gives null for runtime types such as java.lang.Double; removing it keeps
        // "null" out of the joined path.
        classPath.remove(null);

        // -proc:none turns off annotation processing; a null writer sends extra compiler output to
        // System.err.
        boolean success = compiler.getTask(null, manager, diagnostics,
                List.of("-classpath", String.join(File.pathSeparator, classPath), "-proc:none"), null, List.of(file)).call();
        if (!success) {
            StringBuilder message = new StringBuilder("Cannot compile the expression: " + expression);
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                message.append('\n').append(diagnostic.getMessage(null));
            }
            throw new IllegalArgumentException(message.toString());
        }

        // A new loader for each compile. Its parent, this class's loader, resolves the parameter
        // and result types, and findClass is reached only for names the parent cannot load.
        ClassLoader loader = new ClassLoader(JavaCompiler.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classBytes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] code = bytes.toByteArray();
                return defineClass(name, code, 0, code.length);
            }
        };

        try {
            // The generated class declares no constructor, so the implicit public no-argument one
            // is used.
            return loader.loadClass(PACKAGE + "." + className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the folder or jar the type was loaded from, null for the types of the Java runtime
     */
    private static String codeSource(Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            // toURI turns escapes such as %20 into a real path; a location that is not a file URI
            // throws, and then the type adds nothing to the class path.
            return new File(source.getLocation().toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
