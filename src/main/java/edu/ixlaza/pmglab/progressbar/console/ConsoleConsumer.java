/*
 * Shows progress text on a single console line. Each accept sends a carriage return, the color
 * code, the text and a reset sequence, while clear overwrites the line with clearUp, which is a
 * carriage return followed by spaces.
 */
package edu.ixlaza.pmglab.progressbar.console;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.progressbar.ProgressConsumer;

import java.io.PrintStream;

/**
 * Only available for the console standard output.
 */
public class ConsoleConsumer implements ProgressConsumer {
    private static final PrintStream out = System.out;
    final ByteStream clearUp = new ByteStream();
    final ConsoleTextColor color;

    public ConsoleConsumer() {
        this(null);
    }
    public ConsoleConsumer(ConsoleTextColor color) {
        clearUp.write(13);
        for (int i = 0; i < 80; i++) {
            clearUp.write(32);
        }
        this.color = color == null ? ConsoleTextColor.YELLOW : color;
    }

    @Override
    public synchronized void accept(String str) {
        out.write(13);
        out.print(color.getCode());
        out.print(str);

        // clear up
        int offset = str.length() - clearUp.length();
        // clearUp grows once text comes within five characters of its length. For example, with 78
        // characters against a length of 81, the offset is -3, so 12 spaces are added and the
        // length becomes 93.
        if (offset > -5) {
            for (int i = 0; i < offset + 15; i++) {
                clearUp.write(32);
            }
        }

        out.print("\033[0m");
    }

    @Override
    public synchronized void clear() {
        out.write(clearUp.bytes(), 0, clearUp.length());
    }

    @Override
    public synchronized void close() {
        out.flush();
    }
}
