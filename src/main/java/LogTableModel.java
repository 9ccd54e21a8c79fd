/*
 * Backs the three-column log table with parallel synchronized lists indexed by row: instructions
 * for the location and command columns, side-effect text for the state column, and data dumps
 * fetched by row. Each addition calls tableChanged on the TableUpdater, so setUpdater must run
 * before any row is added, and the updater batches the actual refresh. Once 8000 rows are held,
 * the log is cleared before the next instruction goes in.
 */
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** contains the data for the table of commands that are displayed */
public class LogTableModel extends AbstractTableModel {

	private static final int MAX_ROWS = 8000;
	private final List<String> sideEffects = Collections.synchronizedList(new ArrayList<String>(MAX_ROWS));
	private final List<Instruction> instructions = Collections.synchronizedList(new ArrayList<Instruction>(MAX_ROWS));
	private final List<DataState> dumps = Collections.synchronizedList(new ArrayList<DataState>(MAX_ROWS));
	private final ActionListener clearListener;
	private boolean checkedMax = false;
	private TableUpdater updater;
	
	public LogTableModel(ActionListener clearListener) {
		this.clearListener = clearListener;
	}
	
	public void setUpdater(TableUpdater updater) {
		this.updater = updater;
	}
	
	@Override
	public int getRowCount() {
		return instructions.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public String getColumnName(int column) {
		switch(column) {
		case 0:
			return "Location";
		case 1:
			return "Command";
		case 2:
			return "Machine State Changes";
		}
		return null;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		if (instructions.size() <= rowIndex)
			return "";
		
		switch (columnIndex) {
		case 0: {
			Instruction ins = instructions.get(rowIndex);
			return ins.getFormattedFileName() + ":" + ins.getLineNumbers();
		} case 1: {
			Instruction ins = instructions.get(rowIndex);
			// The first token decides the command text, so every instruction needs at least one
			// token; a leading comment token shows just "Comment".
			if (ins.getTokens().get(0).getTokenType() == TokenType.COMMENT)
				return "Comment";
			return ins.toString();
		} case 2:
			if (sideEffects.size() > rowIndex)
				return sideEffects.get(rowIndex);
			return "";
		}
		return null;
	}
	
	public void addInstruction(Instruction ins, Machine machine) {
		if (instructions.size() >= MAX_ROWS) {
			// The dialog shows only until one overflow has been cleared; answering no throws an
			// Error to the caller, and any other answer clears and continues.
			if (!checkedMax) {
				int res = JOptionPane.showConfirmDialog(null,
						"Maximum of " + MAX_ROWS + " rows reached, clear and continue ?",
						"Maximum rows reached", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				
				if (res == JOptionPane.NO_OPTION)
					throw new Error("Maximum rows reached");
			}
			
			try {
				// The clear runs on the Swing event thread while this thread waits, so the new
				// instruction lands in the emptied list.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						machine.getData().clearGUIRows();
						clear();
					}
				});
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
			checkedMax = true;
		}
		instructions.add(ins);
		updater.tableChanged();
	}
	
	public void addSideEffects(int guiIndex, String sideEffects) {
		int sideEffectsSize = this.sideEffects.size();
		// An entry is appended only when guiIndex is at most size plus one; with 3 entries,
		// guiIndex 4 is accepted and 5 dropped. The text always goes at the end.
		if (guiIndex > sideEffectsSize + 1)
			return;
		this.sideEffects.add(sideEffects == null ? "" : sideEffects);
		updater.tableChanged();
	}
	
	public String getFullFileName(int rowIndex) {
		if (instructions.size() <= rowIndex)
			return "";
		return instructions.get(rowIndex).getFullFileName();
	}
	
	public void clear() {
		checkedMax = false;
		updater.clear();
		instructions.clear();
		sideEffects.clear();
		dumps.clear();
		clearListener.actionPerformed(null);
		updater.tableChanged();
		System.gc();
	}
	
	public void addDumps(int guiIndex, DataState dump) {
		if (guiIndex > this.dumps.size() + 1)
			return;
		this.dumps.add(dump);
	}
	
	public DataState getDumps(int index) {
		if (index >= 0 && index < dumps.size())
			return dumps.get(index);
		return null;
	}
}
