package edu.ixlaza.pmglab.ccf.viewer;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A table whose cells cannot be edited.
 */
public class ImmutableTable extends JTable {
    private ImmutableTable() {
        // Every cell reports not editable, so editing never starts.
        super(new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    /**
     * @param compatible true for a plain header; false for a header that can label groups of
     *                   columns ({@link GroupableTableHeader})
     */
    public static ImmutableTable of(boolean compatible) {
        ImmutableTable table = new ImmutableTable();

        // false installs the groupable header in place of the default one.
        if (!compatible) {
            table.setTableHeader(new GroupableTableHeader(table.getColumnModel()));
        }

        return table;
    }

    @Override
    public DefaultTableModel getModel() {
        // The cast holds while the constructor's DefaultTableModel is kept. Setting a model of
        // another type makes this throw ClassCastException.
        return (DefaultTableModel) super.getModel();
    }
}
