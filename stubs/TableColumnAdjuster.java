// Stand-in for the public Swing utility TableColumnAdjuster, which no package registry serves.
// It widens each column of a table to fit its header and its widest cell, measured with the
// table's own renderers, and with dynamic adjustment does so again for the rows that change.
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableColumnAdjuster implements TableModelListener {

    private final JTable table;
    private boolean onlyAdjustLarger = false;

    public TableColumnAdjuster(JTable table) {
        this.table = table;
    }

    /** When set, a column is never made narrower than it is. */
    public void setOnlyAdjustLarger(boolean onlyAdjustLarger) {
        this.onlyAdjustLarger = onlyAdjustLarger;
    }

    /** When set, listens to the model in place now, and adjusts the columns to the rows it has. */
    public void setDynamicAdjustment(boolean dynamicAdjustment) {
        // False does nothing in this stub and each true adds another listener, unlike the public
        // class, which removes its listener on false and adds it only once.
        if (dynamicAdjustment) {
            table.getModel().addTableModelListener(this);
            adjustColumns(0, table.getRowCount() - 1);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int first = Math.max(e.getFirstRow(), 0);
        int last = Math.min(e.getLastRow(), table.getRowCount() - 1);
        adjustColumns(first, last);
    }

    /** Fits every column to its header and the cells of rows first to last. */
    private void adjustColumns(int first, int last) {
        if (!onlyAdjustLarger) {
            // A narrower fit needs every row, not only the changed ones.
            first = 0;
            last = table.getRowCount() - 1;
        }
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            int width = headerWidth(column, col);
            for (int row = first; row <= last; row++) {
                TableCellRenderer renderer = table.getCellRenderer(row, col);
                width = Math.max(width, table.prepareRenderer(renderer, row, col).getPreferredSize().width
                        + table.getIntercellSpacing().width);
            }
            width = Math.max(column.getMinWidth(), Math.min(column.getMaxWidth(), width));
            if (width > column.getPreferredWidth() || (!onlyAdjustLarger && width != column.getPreferredWidth())) {
                column.setPreferredWidth(width);
            }
        }
    }

    private int headerWidth(TableColumn column, int col) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        return renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col)
                .getPreferredSize().width;
    }
}
