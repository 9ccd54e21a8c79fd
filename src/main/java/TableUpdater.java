import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class TableUpdater implements Runnable {

	private final JTable table;
	private volatile int lastRow = 0;
	private volatile boolean dirty = false;
	private final AbstractTableModel model;
	private final Runnable selectLastRow = new Runnable() {
		@Override
		public void run() {
			int index = model.getRowCount() - 1;
			table.setRowSelectionInterval(index, index);
			table.requestFocus();
		}
	};
	private Runnable update = new Runnable() {
		public void run() {
			int index = model.getRowCount() - 1;
			// a cleared log is shown empty
			if (index == -1)
				model.fireTableDataChanged();
			// nothing to do if no rows were added; lastRow is the first row not yet announced
			if (lastRow > index)
				return;

			// fire and table update so that the changes are visible
			model.fireTableRowsInserted(lastRow, index);
			table.scrollRectToVisible(table.getCellRect(index, 0, true));
			lastRow = index + 1;
		}
	};

	public TableUpdater(JTable table) {
		this.table = table;
		this.model = (AbstractTableModel) table.getModel();
		((LogTableModel) table.getModel()).setUpdater(this);

		ScheduledExecutorService guiRefresher = Executors.newScheduledThreadPool(1);
		// Updates are batched: tableChanged only sets a flag, and this timer pushes at most one
		// GUI update every 200 ms.
		guiRefresher.scheduleAtFixedRate(this, 0, 200, TimeUnit.MILLISECONDS);
	}

	public void run() {
		if (dirty) {
			dirty = false;
			SwingUtilities.invokeLater(update);
		}
	}

	public void tableChanged() {
		dirty = true;
	}

	public void clear() {
		// After a clear the next update announces rows from zero.
		lastRow = 0;
		dirty = true;
	}

	public void selectLastRowAfterUpdates() {
		try {
			// Waits until the timer has sent the pending update so the last row already exists
			// when selected.
			while (dirty)
				Thread.sleep(20);
		} catch (InterruptedException e) {}
		SwingUtilities.invokeLater(selectLastRow);
	}
	
	public void ensureNotTooFarGUIUpdate(int currentIndex) {
		/* we don't want the table model to
		 * load to many rows in between GUI updates,
		 * since it takes so long to update the last row */
		try {
			// Blocks the caller while it is more than 1000 rows ahead of what the table has shown;
			// it polls every 10 ms.
			while (currentIndex - lastRow > 1000)
				Thread.sleep(10);
		} catch (InterruptedException e) {}
	}
}
