package edu.ixlaza.pmglab.progressbar.console;

/**
 * Text colours of the console, as ANSI escape codes.
 */
public enum ConsoleTextColor {
    /**
     * Text after this code stays yellow until a reset code is written.
     */
    YELLOW("\033[33m");

    final String code;

    ConsoleTextColor(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
