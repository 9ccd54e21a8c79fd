import java.awt.Color;

/** interface used to listen for Machine events */
public interface MachineStateListener {

	/**
	 * Callbacks from Machine as each command starts and finishes, and for console output.
	 */
	public void startingCommand(int address);
	
	public void doneCommand(int guiIndex, String sideEffects);
	
	public void consoleOutput(String value, boolean newLine);
	
	public void markLastInstruction(Color color);
}
