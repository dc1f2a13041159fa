/*
 * Declares private fields for a tabbed pane, a panel and three buttons; no shown code reads or
 * sets them.
 */
package edu.ixlaza.pmglab.kgga.gui;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class Windows {
    private JTabbedPane tabbedPane1;
    private JPanel panel1;
    private JButton button1;
    private JButton button2;
    private JButton button3;
}
