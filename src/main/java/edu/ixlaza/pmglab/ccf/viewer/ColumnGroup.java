package edu.ixlaza.pmglab.ccf.viewer;

import edu.ixlaza.pmglab.container.list.List;

import javax.swing.table.TableColumn;

/**
 * A labelled group of adjacent table columns, drawn by {@link GroupableTableHeader} above the
 * column headers.
 */
public class ColumnGroup {
    final String name;
    final List<TableColumn> columns = new List<>();

    public ColumnGroup(String name) {
        this.name = name;
    }

    /**
     * Returns this so calls can chain. Columns stay in the order added, and that order does not
     * decide where the label is drawn.
     */
    public ColumnGroup add(TableColumn column) {
        columns.add(column);
        return this;
    }
}
