/*
 * Defines an empty class whose main method does nothing.
 */
package edu.ixlaza.pmglab.kgga.command.python;

public class test {
    public static void main(String[] args) {
    }
}
