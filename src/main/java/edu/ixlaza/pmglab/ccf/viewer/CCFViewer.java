package edu.ixlaza.pmglab.ccf.viewer;

import com.formdev.flatlaf.FlatLightLaf;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CCFViewer extends JFrame {

    static {
        try {
            UIManager.setLookAndFeel(new FlatLightLaf());
        } catch (Exception ignored) {

        }
    }

    private final int eachPageSize;
    private final ReaderAdaptor reader;
    private final LongInterval pageRange;
    private JPanel panel;
    private ImmutableTable dataTable;
    private DefaultTableModel dataTableModel;
    private JButton nextPageButton;
    private JButton previousPageButton;
    private JButton seekButton;
    private JTabbedPane tabbedPanel;
    private long pageIndex = -1;

    public CCFViewer(ReaderAdaptor reader) throws IOException {
        this(reader, 100, false);
    }

    public CCFViewer(ReaderAdaptor reader, int pagesize, boolean compatible) throws IOException {
        this.$$$setupUI$$$();

        if (reader == null) {
            throw new IOException("Failed to open CCFViewer: invalid file path");
        }

        this.reader = reader;
        this.initComponents(reader, compatible);

        this.eachPageSize = ValueUtils.valueOf(pagesize, 10, 1000000);
        long nums = this.reader.available().end() - this.reader.available().start();

        this.pageRange = new LongInterval(0, Math.max(1, nums / this.eachPageSize + ((nums % this.eachPageSize == 0) ? 0 : 1)));

        this.nextPageButton.addActionListener(e -> this.loadPage(this.pageIndex + 1));
        this.previousPageButton.addActionListener(e -> this.loadPage(this.pageIndex - 1));

        this.seekButton.addActionListener(e -> {
            String inputValue = JOptionPane.showInputDialog("Go to the specified line (" + reader.available().start() + " ~ " + reader.available().end() + "):", "0");
            if(inputValue == null) {
                return;
            }

            try {
                this.seek(Long.parseLong(inputValue.trim()));
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(CCFViewer.this, "Please enter an integer value",
                        "Unknown format", JOptionPane.ERROR_MESSAGE);
            }
        });

        this.seek(reader.tell());

        this.setTitle("CCFViewer: " + this.reader.getTable().getFile().getPath());
        this.pack();
        this.setContentPane(this.panel);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.initialCapacity(1050, 550);
        this.setResizable(true);
        this.setVisible(true);
    }

    public void initComponents(ReaderAdaptor reader, boolean compatible) {
        Map<String, IndexableSet<String>> headers = reader.getHeader();
        compatible = compatible || headers.size() <= 1;

        if(reader.getTable().numOfFields() > 0 || reader.getTable().numOfRecords() > 0) {
            this.dataTable = ImmutableTable.of(compatible);
            this.dataTableModel = this.dataTable.getModel();
            TableColumnModel columnModel = this.dataTable.getColumnModel();

            if(compatible) {
                for(String groupName : headers.keySet()) {
                    if(groupName == null) {
                        for (String fieldName : headers.get(null)) {
                            this.dataTableModel.addColumn(fieldName);
                        }
                    } else {
                        for (String fieldName : headers.get(groupName)) {
                            this.dataTableModel.addColumn(groupName + "@" + fieldName);
                        }
                    }
                }
            } else {
                GroupableTableHeader header = (GroupableTableHeader) this.dataTable.getTableHeader();

                for (String groupName : headers.keySet()) {
                    for (String fieldName : headers.get(groupName)) {
                        this.dataTableModel.addColumn(fieldName);
                    }
                }

                int index = 0;
                for (String groupName : headers.keySet()) {
                    ColumnGroup fieldGroup = new ColumnGroup(groupName);

                    for (String fieldName : headers.get(groupName)) {
                        fieldGroup.add(columnModel.getColumn(index));
                        index++;
                    }
                    header.addColumnGroup(fieldGroup);
                }
            }
            this.dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            this.dataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            for (int columnIndex = 0; columnIndex < columnModel.getColumnCount(); columnIndex++) {
                TableColumn column = columnModel.getColumn(columnIndex);
                Component comp = this.dataTable.getTableHeader().getDefaultRenderer()
                        .getTableCellRendererComponent(this.dataTable, column.getHeaderValue(), false, false, -1, columnIndex);
                int width = comp.getPreferredSize().width + 20;

                if(columnIndex > 0) {
                    width += 50;
                }

                column.setPreferredWidth(width);
            }
            this.tabbedPanel.add("Records", new JPanel().add(new JScrollPane(this.dataTable)));
        }

        if(reader.getTable().getMeta().size() > 0) {
            ImmutableTable dataTable = ImmutableTable.of(true);

            dataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            DefaultTableModel dataModel = dataTable.getModel();

            dataModel.addColumn("Key");
            dataModel.addColumn("Type");
            dataModel.addColumn("Value");
            dataTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            dataTable.getColumnModel().getColumn(1).setPreferredWidth(150);
            dataTable.getColumnModel().getColumn(2).setPreferredWidth(750);

            for (CCFMetaItem metaItem : reader.getTable().getMeta()) {
                dataModel.addRow(new Object[]{metaItem.getKey(), metaItem.getType(), metaItem.getValue()});
            }

            this.tabbedPanel.add("Metadata", new JScrollPane(dataTable));
        }

        if(reader.getTable().getOptions().size() > 0) {
            ImmutableTable dataTable = ImmutableTable.of(true);

            dataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            DefaultTableModel dataModel = dataTable.getModel();

            dataModel.addColumn("Key");
            dataModel.addColumn("Type");
            dataModel.addColumn("Value");
            dataTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            dataTable.getColumnModel().getColumn(1).setPreferredWidth(150);
            dataTable.getColumnModel().getColumn(2).setPreferredWidth(750);

            for (CCFMetaItem metaItem : reader.getTable().getOptions()) {
                dataModel.addRow(new Object[]{metaItem.getKey(), metaItem.getType(), metaItem.getValue()});
            }

            this.tabbedPanel.add("Options", new JScrollPane(dataTable));
        }

        JTextPane textPanel = new JTextPane();
        textPanel.setText(this.reader.toString());
        textPanel.setCaretPosition(0);
        textPanel.setEditable(false);
        this.tabbedPanel.add("Summary Information", new JScrollPane(textPanel));
    }

    void seek(long pointer) {
        if(this.reader.available().start() == this.reader.available().end()) {
            return;
        }

        pointer = ValueUtils.valueOf(pointer, this.reader.available().start(), this.reader.available().end() - 1);

        long pageIndex = (pointer - this.reader.available().start()) / this.eachPageSize;
        int num = this.loadPage(pageIndex);
        int offset = (int) ((pointer - this.reader.available().start()) % this.eachPageSize);

        // the target page may already be shown, in which case loadPage loads nothing
        if (num > 0 || (this.pageIndex == pageIndex && offset < this.dataTableModel.getRowCount())) {
            this.dataTable.setRowSelectionInterval(offset, offset);
            Rectangle cellRect = this.dataTable.getCellRect(offset, 0, true);
            this.dataTable.scrollRectToVisible(cellRect);
        }
    }

    synchronized int loadPage(long pageIndex) {
        try {
            pageIndex = ValueUtils.valueOf(pageIndex, 0, this.pageRange.end() - 1);

            if (this.reader == null || this.pageIndex == pageIndex || pageIndex < 0 || pageIndex >= this.pageRange.end()) {
                return 0;
            }

            this.clearAllRow();
            this.reader.seek(this.reader.available().start() + pageIndex * this.eachPageSize);
            Object[] row;

            int count = 0;
            for (int i = 0; i < this.eachPageSize; i++) {
                if ((row = this.reader.read()) != null) {
                    count++;
                    this.dataTableModel.addRow(row);
                } else {
                    break;
                }
            }

            this.pageIndex = pageIndex;

            return count;
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    }

    void clearAllRow() {
        if (this.dataTable != null) {
            this.dataTable.clearSelection();
            while (this.dataTableModel.getRowCount() != 0) {
                this.dataTableModel.removeRow(0);
            }
        }
    }

    void initialCapacity(int width, int height) {
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

        this.setBounds((dimension.width - width) >> 1, (dimension.height - height) >> 1, width, height);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        panel = new JPanel();
        panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPanel = new JTabbedPane();
        panel.add(tabbedPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout(0, 0));
        panel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, BorderLayout.WEST);
        previousPageButton = new JButton();
        previousPageButton.setText("←");
        panel2.add(previousPageButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(40, -1), new Dimension(40, -1), new Dimension(40, -1), 0, false));
        nextPageButton = new JButton();
        nextPageButton.setText("→");
        panel2.add(nextPageButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(40, -1), new Dimension(40, -1), new Dimension(40, -1), 0, false));
        seekButton = new JButton();
        seekButton.setText("Skip To");
        panel2.add(seekButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panel;
    }
}
