/*
 * Swing front end that loads an assembly file chosen by the user and drives a Machine through run,
 * step-into and step-over, with each action running on a shared thread pool. The listener
 * installed by setMachineListener adds one log-table row per started instruction, then attaches
 * that command's side effects and a data snapshot when it finishes, colors rows and writes output
 * into the console. Selecting a row renders that row's memory, call stack and stack as HTML in two
 * panes, and numeric links in those panes select other rows. The console passes a typed line to
 * the machine when it waits for input; otherwise it evaluates the line as an addressing expression
 * or a manual command. reset() creates the Machine and its listener, so it must run before any
 * step; the constructor calls it last.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Debugger extends JFrame {

    /**
     * Assigned once in main; the frame is made visible later by the startup task on the pool.
     */
    public static Debugger INSTANCE;

    // ---- Fields ----

    private static final double VERSION = 1.08;
    /**
     * Every button action and every state-rendering job runs on this pool, so a long run never
     * blocks the event thread; idle threads are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The nullObject sentinel means "not loaded"; ensureFile checks it by identity and loads
     * selectedFile on the first run or step after each reset.
     */
    private AssemblyFile file = AssemblyFile.nullObject;
    /**
     * Starts at the working directory, so the first chooser opens there; after that it holds the
     * last chosen file, and later choosers open from it.
     */
    private File selectedFile = new File("./");
    /**
     * Row colors are keyed by row index, so the callback given to the model clears them; when it
     * fires is up to the model.
     */
    private final LogTableModel logTableModel = new LogTableModel(new ActionListener() {

        @Override
        public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
            markedLines.clear();
        }

    });
    private final JTable logTable = new JTable();
    /**
     * Written by markLastInstruction on the machine's worker thread and read by the renderer on
     * the event thread, hence the synchronized wrapper; keys are log-table row indexes.
     */
    private Map<Integer, Color> markedLines = Collections.synchronizedMap(new HashMap<>());
    /**
     * Replaced on every reset(), which also attaches a fresh listener to the new instance.
     */
    private Machine machine;
    private final JEditorPane stateEditorPane = new JEditorPane("text/html", null);
    private final JEditorPane stackEditorPane = new JEditorPane("text/html", null);
    /**
     * The console text always ends with "\n> " when idle; the key listener finds the editable line
     * by searching for the last occurrence of it.
     */
    private final JTextArea console = new JTextArea("Interactive Console:\n> ");
    private final JButton runButton = new JButton("Run");
    private TableUpdater logTableUpdater;
    final TableColumnAdjuster adjuster = new TableColumnAdjuster(logTable);

    /**
     * wasLastAdditionOutCommand lets consecutive out-command outputs continue on one line; gui is
     * false only during "Run Without GUI", when the machine listener records no rows.
     */
    private boolean wasLastAdditionOutCommand = false, gui = true;

    // ---- Constructor ----

    public Debugger() {
        // Config frame:
        setTitle("Dana ASM debugger v" + VERSION + ", by Alex Example");
        setLayout(new BorderLayout());

        final JPanel fileInfoPanel = new JPanel(new FlowLayout());
        final JButton chooseButton = new JButton("Choose file");
        final JLabel fileLabel = new JLabel("File: not selected");

        fileInfoPanel.add(chooseButton);
        fileInfoPanel.add(fileLabel);
        add(fileInfoPanel, BorderLayout.NORTH);

        final JPanel actionPanel = new JPanel();
        final JButton runNoGUIButton = new JButton("Run Without GUI");
        final JButton stepIntoButton = new JButton("Step Into");
        final JButton stepOverButton = new JButton("Step Over");
        final JButton resetButton = new JButton("Reset");
        final JButton addressToInstructionButton = new JButton("Address Details");

        // Run, step and address buttons stay disabled until a file is chosen; Reset is usable from
        // the start.
        runButton.setEnabled(false);
        runNoGUIButton.setEnabled(false);
        stepIntoButton.setEnabled(false);
        stepOverButton.setEnabled(false);
        addressToInstructionButton.setEnabled(false);

        actionPanel.add(runButton);
        actionPanel.add(runNoGUIButton);
        actionPanel.add(new JLabel("    "));
        actionPanel.add(stepIntoButton);
        actionPanel.add(stepOverButton);
        actionPanel.add(resetButton);
        actionPanel.add(new JLabel("    "));
        actionPanel.add(addressToInstructionButton);

        add(actionPanel, BorderLayout.SOUTH);

        // The first column is fixed at 190 pixels, the second ranges from 250 to 300, and the
        // third is at least 300 and can grow. With AUTO_RESIZE_OFF set below, the table scrolls
        // horizontally instead of squeezing the columns to the viewport.
        final TableColumnModel logColumnModel = new DefaultTableColumnModel();
        TableColumn col1 = new TableColumn(0);
        col1.setMinWidth(190);
        col1.setPreferredWidth(190);
        col1.setMaxWidth(190);
        col1.setHeaderValue(logTableModel.getColumnName(0));

        TableColumn col2 = new TableColumn(1);
        col2.setMinWidth(250);
        col2.setPreferredWidth(250);
        col2.setMaxWidth(300);
        col2.setHeaderValue(logTableModel.getColumnName(1));

        TableColumn col3 = new TableColumn(2);
        col3.setMinWidth(300);
        col3.setHeaderValue(logTableModel.getColumnName(2));

        logColumnModel.addColumn(col1);
        logColumnModel.addColumn(col2);
        logColumnModel.addColumn(col3);

        logTable.setModel(logTableModel);
        logTable.setColumnModel(logColumnModel);
        logTable.setEnabled(true);
        logTable.setRowHeight(23);
        logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Built only after the model and column model are in place, since it receives the fully
        // configured table.
        logTableUpdater = new TableUpdater(logTable);

        // logTable settings
        adjuster.setOnlyAdjustLarger(true);
        // The adjuster only widens columns, never narrows them, and keeps doing so as new rows
        // arrive.
        adjuster.setDynamicAdjustment(true);

        // ---- stateEditorPane and stackEditorPane ----
        stateEditorPane.setEditable(false);
        stackEditorPane.setEditable(false);
        final JSplitPane logAndStackPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(logTable), new JScrollPane(stackEditorPane));
        // A proportional divider location depends on the current size, so it is re-applied on
        // every resize to keep the log table at 90% of the width.
        logAndStackPanel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(@SuppressWarnings("unused") ComponentEvent e) {
                logAndStackPanel.setDividerLocation(0.9);
            }

        });

        console.setFont(new Font("monospaced", Font.PLAIN, 12));
        final JScrollPane consolePanel = new JScrollPane(console);
        final JSplitPane centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                logAndStackPanel, consolePanel);
        // Re-applied on each resize so the log-and-stack area keeps 80% of the width and the
        // console the rest.
        centerSplitPane.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(@SuppressWarnings("unused") ComponentEvent e) {
                centerSplitPane.setDividerLocation(0.8);
            }

        });

        final JSplitPane centerAndStatePanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                centerSplitPane, new JScrollPane(stateEditorPane));
        // Re-applied on each resize so the upper area keeps 65% of the height and the state pane
        // the rest.
        centerAndStatePanel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(@SuppressWarnings("unused") ComponentEvent e) {
                centerAndStatePanel.setDividerLocation(0.65);
            }

        });
        add(centerAndStatePanel, BorderLayout.CENTER);

        // --- Coloring and styling the log table cells ---
        logTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            // A one-pixel black top line that separates runs of rows from different source files.
            private Border sepBorder = new MatteBorder(1, 0, 0, 0, Color.BLACK);
            private Font plainFont = new Font("monospaced", Font.PLAIN, 12);
            private Font boldFont = new Font("monospaced", Font.BOLD, 12);

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                JComponent component = (JComponent) super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column);

                String fullFileName = logTableModel.getFullFileName(row);
                // Row 0 never gets the separator. Any other row gets it when the name for the row
                // above is not the same String instance. The else branch is needed because the
                // renderer component is reused across cells.
                if (row > 0 && fullFileName != logTableModel.getFullFileName(row - 1)) {
                    component.setBorder(sepBorder);
                }
                else {
                    component.setBorder(null);
                }

                // A row without a mark gets null here; marks come from markLastInstruction.
                Color color = markedLines.get(row);
                // A mark counts as bright only when all three channels exceed 200. For example,
                // (210, 230, 240) is bright, while (250, 250, 150) is not, because its blue
                // channel is 150.
                boolean isBrightColor = (color != null && color.getRed() > 200
                        && color.getBlue() > 200 && color.getGreen() > 200);
                if (color != null) {
                    // A marked row stays in its mark color when selected. Only a bright mark, with
                    // every channel above 200, is lightened by 20 per channel so the selection
                    // still shows. Each channel stops at 255, so (210, 230, 240) becomes
                    // (230, 250, 255).
                    if (isSelected && isBrightColor) {
                        component.setBackground(new Color(Math.min(color.getRed() + 20, 255),
                                Math.min(color.getGreen() + 20, 255),
                                Math.min(color.getBlue() + 20, 255)));
                    }
                    else {
                        component.setBackground(color);
                    }
                }
                else if (!isSelected) {
                    component.setBackground(null);
                }

                // Selected rows keep the superclass's selection foreground unless their mark is
                // bright, in which case they get the normal dark text drawn on the lightened mark.
                final boolean useSelectedForeground = isSelected && !isBrightColor;

                // Rows whose path has an arch directory, with either slash style, are drawn plain
                // and dark gray; all other rows are bold and black. For example, "lib/arch/x.asm"
                // is plain and "src/main.asm" is bold.
                if (fullFileName.contains("\\arch\\") || fullFileName.contains("/arch/")) {
                    if (!useSelectedForeground) {
                        component.setForeground(Color.DARK_GRAY);
                    }
                    component.setFont(plainFont);
                }
                else {
                    if (!useSelectedForeground) {
                        component.setForeground(Color.BLACK);
                    }
                    component.setFont(boldFont);
                }

                return component;
            }

        });

        // Installs the prompt-guarding and Enter handling for the console.
        addConsoleListener();

        // ---- Listeners ----

        // Address to instruction button Listener
        addressToInstructionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {

                // The dialog returns null on Cancel. Non-numeric input is dropped silently by the
                // empty catch, so nothing is shown.
                final String address = JOptionPane.showInputDialog(Debugger.this, "Enter address");
                if (address != null) {
                    try {
                        final int intAddress = Integer.parseInt(address);
                        final Instruction instruction = file.getInstruction(intAddress);

                        String details = instruction.getFormattedFileName() + ":"
                                + instruction.getLineNumbers() + "\n";
                        // A label line is added only when the address has one.
                        final String label = file.getLabel(intAddress);
                        if (label != null) {
                            details += "Label: " + label + "\n";
                        }
                        details += instruction.toString();

                        JOptionPane.showMessageDialog(Debugger.this, details, "Result",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (NumberFormatException e1) {
                    }
                }

            }
        });

        // Reset button listener
        resetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {

                reset();
            }
        });

        // Choose file button listener
        chooseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent event) {
                final JFileChooser chooser = new JFileChooser(selectedFile);
                if (chooser.showOpenDialog(Debugger.this) == JFileChooser.APPROVE_OPTION) {
                    selectedFile = chooser.getSelectedFile();
                    fileLabel.setText(selectedFile.getPath());
                    runButton.setEnabled(true);
                    runNoGUIButton.setEnabled(true);
                    stepIntoButton.setEnabled(true);
                    stepOverButton.setEnabled(true);
                    addressToInstructionButton.setEnabled(true);
                    // Choosing a file resets the machine and log, so the new file is loaded on the
                    // next run or step.
                    reset();
                }
            }
        });

        // Run button listener.
        runButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                // The whole run happens on a pool thread. Any error, including a failed file load,
                // goes to handleException instead of ending the thread silently.
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ensureFile();
                            // The RUN state is set before execute, and the last row is selected
                            // once the run returns.
                            machine.setState(Machine.State.RUN);
                            machine.execute(file);
                            logTableUpdater.selectLastRowAfterUpdates();
                        }
                        catch (Throwable t) {
                            handleException(t);
                        }

                    }
                });
            }
        });

        // Run No GUI button listener.
        runNoGUIButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // gui is cleared before execution so the listener records no rows or
                            // dumps. The finally block restores it even when loading or execution
                            // throws.
                            gui = false;
                            ensureFile();
                            machine.setState(Machine.State.RUN);
                            machine.execute(file);
                            gui = true;
                        }
                        catch (Throwable t) {
                            handleException(t);
                        }
                        finally {
                            gui = true;
                        }

                    }
                });
            }
        });

        // Step in button listener.
        stepIntoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Unlike Run, the state is set before ensureFile, so it changes even if
                        // loading the file then fails.
                        machine.setState(Machine.State.STEP_INTO);
                        try {
                            ensureFile();
                            machine.executeNext(file, false);
                            logTableUpdater.selectLastRowAfterUpdates();
                        }
                        catch (Throwable t) {
                            handleException(t);
                        }

                    }
                });
            }
        });

        // Step over button listener.
        stepOverButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Same flow as Step Into; only the STEP_OVER state differs, and Machine
                        // decides what that changes.
                        machine.setState(Machine.State.STEP_OVER);
                        try {
                            ensureFile();
                            machine.executeNext(file, false);
                            logTableUpdater.selectLastRowAfterUpdates();
                        }
                        catch (Throwable t) {
                            handleException(t);
                        }
                    }
                });
            }
        });

        // Log table row selection listener, loads corresponding state.
        logTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are ignored, so only the final selection
                // triggers a render.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // When the model returns no dump for the selected row, both panes are emptied and
                // scrolled to the top.
                final DataState state = logTableModel.getDumps(logTable.getSelectedRow());
                if (state == null) {
                    stateEditorPane.setText("");
                    stateEditorPane.setCaretPosition(0);
                    stackEditorPane.setText("");
                    stackEditorPane.setCaretPosition(0);
                }
                else {
                    // The placeholder appears only when getMem(0) exceeds 100; otherwise the
                    // previous text stays until the new text arrives.
                    if (state.getMem(0) > 100) { // Prevent 'Loading' text too
                        // often.
                        stateEditorPane.setText("Loading ...");
                        stackEditorPane.setText("Loading ...");
                    }
                    // Building the HTML strings happens on the pool. The finished text is applied
                    // through invokeLater because Swing components may be changed only on the
                    // event thread.
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            final String memoryAndCallStack = state
                                    .buildMemoryAndCallStackString();
                            final String stack = state.buildStackString();

                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    stateEditorPane.setText(memoryAndCallStack);
                                    // Resetting the caret scrolls each pane back to the top of the
                                    // new content.
                                    stateEditorPane.setCaretPosition(0);
                                    stackEditorPane.setText(stack);
                                    stackEditorPane.setCaretPosition(0);
                                }
                            });
                        }
                    });

                }
            }
        });

        // stateEditorPane and stackEditorPane hyperlink listener
        final HyperlinkListener followHyperlink = new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only activated links are followed. A link's description is taken as a row index:
                // "42" selects row 42 and scrolls it into view, which in turn fires the selection
                // listener that renders that row. Descriptions that are not numbers are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final String description = e.getDescription();
                    if (description != null) {
                        try {
                            final int index = Integer.parseInt(description);
                            logTable.getSelectionModel().setSelectionInterval(index, index);
                            logTable.scrollRectToVisible(logTable.getCellRect(index, 0, true));
                        }
                        catch (NumberFormatException e1) {
                        }
                    }
                }
            }
        };
        stateEditorPane.addHyperlinkListener(followHyperlink);
        stackEditorPane.addHyperlinkListener(followHyperlink);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 1000);

        reset();
    }

    // ---- Methods ----

    private void addConsoleListener() {
        console.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Any Ctrl combination passes through untouched, so shortcuts such as copy work
                // anywhere in the console.
                if (e.getKeyCode() == KeyEvent.VK_CONTROL
                        || (e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
                    return;
                }
                // Keep the caret after the last prompt.
                final String str = console.getText();
                // index + 3 is the first position after the last prompt. For example, in "abc\n> "
                // the index is 3 and input starts at 6. If the caret is at or before that point,
                // it is moved there. Backspace is swallowed there so it can't erase the prompt's
                // space, and Delete is swallowed before that point.
                final int index = str.lastIndexOf("\n> ");
                final int caretPosition = console.getCaretPosition();
                if (caretPosition <= index + 3) {
                    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE
                            || (e.getKeyCode() == KeyEvent.VK_DELETE && (caretPosition <= index + 2))) {
                        e.consume();
                    }
                    console.setCaretPosition(index + 3);
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // The code treats the last newline as the end of the entered line. The loop walks
                // back to the newline before it, and i + 3 skips that newline and "> ". For
                // example, "...\n> add 1\n" yields "add 1". On the very first line, i reaches -1,
                // so the substring starts at 2.
                if (e.getKeyChar() == '\n') {
                    try {
                        final String text = console.getText();
                        final int lastNewLine = text.lastIndexOf('\n');
                        int i = lastNewLine - 1;
                        while (i >= 0 && text.charAt(i) != '\n') {
                            --i;
                        }
                        final String finalText = text.substring(i + 3, lastNewLine);
                        // Deferred with invokeLater, so the line is handled on the event thread
                        // after the current key event completes.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                // A pending input request takes priority: the line becomes machine
                                // input and is not parsed. An empty line otherwise does nothing
                                // here, and the finally block still restores the prompt.
                                if (machine.isWaitingForInput()) {
                                    machine.setInput(finalText);
                                    return;
                                }
                                else if (finalText.isEmpty()) {
                                    return;
                                }
                                else {
                                    try {
                                        // A placeholder Instruction labelled "Manual" carries the
                                        // typed tokens into the machine.
                                        Instruction ins = new Instruction(0, "Manual", "Manual");
                                        final Parser parser = new Parser();
                                        List<TokenInstance> tokens = parser.parse(new StringReader(
                                                finalText));

                                        Addressing addressing = null;
                                        try {
                                            // The line is first tried as an addressing expression.
                                            // Any throwable leaves addressing null, and the line
                                            // is then run as a command. addTokens receives the
                                            // full token list, not the iterator consumed by this
                                            // attempt.
                                            addressing = machine.parseAddressing(
                                                    tokens.iterator(), ins, file);
                                        }
                                        catch (Throwable e1) {

                                        }

                                        if (addressing == null) {
                                            ins.addTokens(tokens);
                                            Machine.InstructionResult result = machine
                                                    .manualExecuteCommand(file, ins);
                                            // A command's result is echoed only when its
                                            // lastChange is non-empty.
                                            if (!result.lastChange.isEmpty()) {
                                                console.append(" => " + result.lastChange + "\n");
                                            }
                                        }
                                        else {
                                            console.append(" => " + addressing.get() + "\n");
                                        }
                                        console.setCaretPosition(console.getText().length());
                                    }
                                    catch (Throwable t) {
                                        // Errors are printed to standard error and into the
                                        // console, so a bad line never escapes the key handler.
                                        t.printStackTrace();
                                        console.append("Error: " + t.toString() + "\n");
                                    }
                                }
                                // Clearing the flag makes the next out-command output start its
                                // own " => " line instead of joining earlier output.
                                wasLastAdditionOutCommand = false;
                            }
                        });
                    }
                    finally {
                        // Queued right after the command runnable, so it runs after it. It appends
                        // "> " only when the console doesn't already end with a prompt, for
                        // instance one added by consoleOutput.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                if (!console.getText().endsWith("\n> ")) {
                                    console.append("> ");
                                }
                                wasLastAdditionOutCommand = false;
                            }
                        });
                    }
                }
            }
        });
    }

    private void setMachineListener() {
        // The listener is created once per Machine, by reset(). It keeps lastRowCount across
        // callbacks so that doneCommand's data reaches the row added by the matching
        // startingCommand; the value is -1 until the first row exists.
        machine.addListener(new MachineStateListener() {

            int lastRowCount = -1;

            @Override
            public void startingCommand(int index) {
                // Nothing is logged while gui is false. If adding the row fails, the machine is
                // switched to STEP_INTO and the error is shown.
                if (gui) {
                    try {
                        final Instruction instruction = file.getInstruction(index);
                        logTableModel.addInstruction(instruction, machine);
                        lastRowCount = logTableModel.getRowCount();
                    }
                    catch (Throwable t) {
                        machine.setState(Machine.State.STEP_INTO);
                        handleException(t);
                    }
                }
            }

            @Override
            public void doneCommand(@SuppressWarnings("unused") int index,
                    @SuppressWarnings("hiding") String sideEffects) {
                if (gui) {
                    final Data data = machine.getData();
                    // The same lastRowCount is passed to all three calls. The state stored is
                    // whatever cloneState returns at this moment, and the selection listener later
                    // renders it for the row.
                    logTableModel.addSideEffects(lastRowCount, sideEffects);
                    logTableModel.addDumps(lastRowCount, data.cloneState());
                    logTableUpdater.ensureNotTooFarGUIUpdate(lastRowCount);
                }
            }

            @Override
            public void consoleOutput(final String outputParam, final boolean isOutCommand) {
                // Console edits happen on the event thread, because this callback can arrive from
                // a pool thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        String text = console.getText();
                        int length = text.length();
                        boolean shouldAppendArrow = true;
                        String outputText = outputParam;
                        // If the console ends in a prompt, two cases follow. For a second out
                        // command in a row, the whole "\n> " is removed and no arrow is added, so
                        // the output continues on the same line; in this case "<SPACE>" becomes a
                        // space and a literal backslash-n becomes a newline. In every other case
                        // only "> " is removed and " => " starts a new output line. For example,
                        // outputs "5" then "x", both out commands, give " => 5x\n> ".
                        if (text.endsWith("\n> ")) {
                            if (isOutCommand && wasLastAdditionOutCommand) {
                                // If last addition was also out command then
                                // replace the
                                // arrow.
                                console.replaceRange("", length - 3, length);
                                shouldAppendArrow = false;
                                outputText = outputText.replace("<SPACE>", " ").replace("\\n", "\n");
                            }
                            else {
                                // Remove only the prompt arrow, keeping the
                                // line break.
                                console.replaceRange("", length - 2, length);
                            }
                        }
                        if (shouldAppendArrow) {
                            console.append(" => ");
                        }
                        console.append(outputText + "\n> ");
                        console.setCaretPosition(console.getText().length());
                        // Remembered so the next out-command output knows whether it can join this
                        // one.
                        wasLastAdditionOutCommand = isOutCommand;
                    }
                });
            }

            @Override
            public void markLastInstruction(Color color) {
                // The mark goes on the last row, which is the one the latest startingCommand
                // added; the renderer reads it from markedLines.
                markedLines.put(logTableModel.getRowCount() - 1, color);
            }

        });
    }

    /**
     * Called from pool threads as well as listener callbacks. The stack trace goes to standard
     * error, and the message is shown in a modal dialog.
     */
    private void handleException(Throwable t) {
        t.printStackTrace();
        JOptionPane.showMessageDialog(this, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Loads the file at most once per reset. An IOException propagates to the action's catch,
     * which shows it through handleException.
     */
    private void ensureFile() throws IOException {
        if (file == AssemblyFile.nullObject) {
            file = new AssemblyFile(selectedFile.getAbsolutePath());
        }
    }

    /**
     * An existing machine is switched to STEP_INTO and a reset marker is written to the console
     * before it is discarded. On the constructor's first call machine is null, so nothing is
     * printed. Setting file back to the sentinel makes the next action reload the file from disk.
     */
    private void reset() {
        if (machine != null) {
            console.append("\n--- RESET ---\n> ");
            machine.setState(Machine.State.STEP_INTO);
        }
        logTable.clearSelection();
        machine = new Machine();
        setMachineListener();
        file = AssemblyFile.nullObject;
        logTableModel.clear();
        wasLastAdditionOutCommand = false;
        markedLines.clear();
    }

    // ---- Getters And Setters ----

    public int getCurrentlyExecutingCommandRow() {
        // The newest log row is the command currently executing; an empty log yields -1.
        return logTableModel.getRowCount() - 1;
    }

    // ---- Debugger ----

    public static void main(String[] args) {
        try {
            // The system look and feel is applied before any component exists; if it fails, the
            // default one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e1) {
        }

        INSTANCE = new Debugger();

        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The startup job looks for a fixed file under the user's home directory. If the
                // file exists, its first line is parsed as a number, and a dialog reports it when
                // it is greater than VERSION. A missing line or a non-numeric value is ignored.
                final File autovercheck = new File(System.getProperty("user.home")
                        + "\\Dropbox\\מדעי המחשב והנדסת תוכנה 2012\\סמסטר ה\\קורסי חובה\\"
                        + "קומפיליציה\\דיבאגר לשפה של Dana\\autovercheck");
                BufferedReader reader = null;
                try {
                    if (autovercheck.exists()) {
                        reader = new BufferedReader(new FileReader(autovercheck));
                        final String curVer = reader.readLine();
                        final double curVerDouble = Double.parseDouble(curVer);
                        if (VERSION < curVerDouble) {
                            JOptionPane.showMessageDialog(null, "New version is available: "
                                    + curVer, "Version Update", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
                catch (Exception e) {
                    // No version

                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException e) {
                        }
                    }
                    // Placed in finally so the frame appears whether the check succeeds or fails.
                    // Because the message dialog is modal, the frame shows only after that dialog
                    // is closed.
                    INSTANCE.setVisible(true);
                }
            }
        });

    }
}
