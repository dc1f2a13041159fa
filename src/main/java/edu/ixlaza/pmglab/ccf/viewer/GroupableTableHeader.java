/*
 * A Swing table header that paints two rows: a group label above, spanning the summed widths of a
 * group's columns, and each column's name below. A column with no group has its name drawn across
 * both rows. The header keeps the ColumnGroup list, and its UI delegate walks the column model
 * left to right, asking groupOf for each column. Column dragging is turned off.
 */
package edu.ixlaza.pmglab.ccf.viewer;

import edu.ixlaza.pmglab.container.list.List;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header with a second row above the column names that labels groups of columns.
 */
public class GroupableTableHeader extends JTableHeader {
    final List<ColumnGroup> groups = new List<>();

    public GroupableTableHeader(TableColumnModel model) {
        super(model);
        setUI(new GroupableTableHeaderUI());
        setReorderingAllowed(false);
    }

    public void addColumnGroup(ColumnGroup group) {
        groups.add(group);
    }

    /**
     * A linear search in the order the groups were added, so a column placed in several groups
     * gets the first one; an ungrouped column gets null.
     */
    ColumnGroup groupOf(TableColumn column) {
        for (ColumnGroup group : groups) {
            if (group.columns.contains(column)) {
                return group;
            }
        }

        return null;
    }

    /**
     * Paints the group labels in the upper half and the column names in the lower half.
     */
    static class GroupableTableHeaderUI extends BasicTableHeaderUI {
        @Override
        public Dimension getPreferredSize(JComponent c) {
            // Twice the plain header height, so each half holds one row.
            Dimension size = super.getPreferredSize(c);
            return new Dimension(size.width, size.height * 2);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            GroupableTableHeader header = (GroupableTableHeader) c;
            TableColumnModel model = header.getColumnModel();
            int half = header.getHeight() / 2;
            TableCellRenderer renderer = header.getDefaultRenderer();
            Rectangle clip = g.getClipBounds();

            int x = 0;
            // Holds the group labelled last, so consecutive members of one group share a single
            // label drawn from the first member's x.
            ColumnGroup painted = null;
            for (int i = 0; i < model.getColumnCount(); i++) {
                TableColumn column = model.getColumn(i);
                int width = column.getWidth();
                ColumnGroup group = header.groupOf(column);

                if (group != null && group != painted) {
                    // The label spans every member's width; e.g. two columns of 80 and 120 pixels
                    // give a 200-pixel label starting at the first one's x.
                    int groupWidth = 0;
                    for (TableColumn member : group.columns) {
                        groupWidth += member.getWidth();
                    }

                    paintCell(g, header, renderer, group.name == null ? "" : group.name, new Rectangle(x, 0, groupWidth, half), clip);
                    painted = group;
                }

                // Grouped columns take the lower half, and ungrouped ones take 2*half, which is
                // one pixel short of an odd header height.
                paintCell(g, header, renderer, column.getHeaderValue(), new Rectangle(x, group == null ? 0 : half, width, group == null ? 2 * half : half), clip);
                x += width;
            }
        }

        private void paintCell(Graphics g, JTableHeader header, TableCellRenderer renderer, Object value, Rectangle cell, Rectangle clip) {
            // Cells outside the repaint clip are skipped; a null clip paints everything.
            if (clip != null && !clip.intersects(cell)) {
                return;
            }

            java.awt.Component component = renderer.getTableCellRendererComponent(header.getTable(), value, false, false, -1, -1);
            // The same renderer component serves group labels and column names, so the header
            // background is set again for each cell.
            component.setBackground(UIManager.getColor("TableHeader.background"));
            rendererPane.paintComponent(g, component, header, cell.x, cell.y, cell.width, cell.height, true);
        }
    }
}
