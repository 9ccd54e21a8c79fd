/*
 * Checks each user-facing action of the debugger through Gui, against one shared window that start
 * opens once. Most tests load or run a small program, then read the log table, the console or the
 * HTML panes. The tests share the window and overwrite the same prog.c in Gui.dir. Log rows count
 * from 0, and the row comments in CALLS give the order in which commands execute, which the step,
 * state and link tests rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** One short test for each job the debugger offers, through the window as a user works it. */
public class JobsTest {

    /**
     * main pushes 8 and calls SQUARE, which squares its argument into R0, giving 64. Execution
     * order therefore puts SQUARE's three commands at rows 6 to 8, between the CALL at row 5 and
     * the DROP at row 9.
     */
    static final String CALLS = "int main()\n{\n"
            + "  START_MACHINE;\n"            // row 0, line 3
            + "  MOV(R0, IMM(6));\n"          // row 1
            + "  ADD(IND(0), IMM(1));\n"      // row 2
            + "  MOV(IND(1), IMM(33));\n"     // row 3
            + "  PUSH(IMM(8));\n"             // row 4
            + "  CALL(SQUARE);\n"             // row 5, line 8
            + "  DROP(IMM(1));\n"             // row 9
            + "  MOV(R0, IMM(99));\n"         // row 10
            + "  STOP_MACHINE;\n"             // row 11
            + "}\n"
            + "SQUARE:\n"
            + "  MOV(R0, STARG(0));\n"        // row 6
            + "  MUL(R0, R0);\n"              // row 7
            + "  RETURN;\n";                  // row 8

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void startShowsTheWindow() {
        assertTrue(Gui.frame.getTitle().contains("v1.08"));
        // Gui.button throws when a text is missing, so this loop checks that all seven buttons
        // exist.
        for (String b : new String[] { "Choose file", "Run", "Run Without GUI", "Step Into", "Step Over", "Reset",
                "Address Details" }) {
            Gui.button(Gui.frame, b);
        }
        JTable table = Gui.table();
        assertEquals("Machine State Changes", table.getColumnModel().getColumn(2).getHeaderValue());
        assertTrue(Gui.onEdt(() -> Gui.console().getText()).startsWith("Interactive Console:"));
        assertTrue(Gui.statePane().isShowing() && Gui.stackPane().isShowing());
    }

    @Test
    public void loadEnablesTheActions() throws Exception {
        Gui.load("prog.c", CALLS);
        for (String b : new String[] { "Run", "Run Without GUI", "Step Into", "Step Over", "Address Details" }) {
            assertTrue(b, Gui.button(Gui.frame, b).isEnabled());
        }
    }

    @Test
    public void runLogsEveryCommandAndWidensTheColumns() throws Exception {
        // Seven seven-digit pushes followed by one DROP of all seven make row 8's state text long
        // enough to need a column wider than 300 pixels.
        Gui.run("int main() {\n  START_MACHINE;\n  PUSH(IMM(1000001)); PUSH(IMM(1000002)); PUSH(IMM(1000003));\n"
                + "  PUSH(IMM(1000004)); PUSH(IMM(1000005)); PUSH(IMM(1000006)); PUSH(IMM(1000007));\n"
                + "  DROP(IMM(7));\n  OUT(IMM(2), IMM('k'));\n  STOP_MACHINE;\n}\n");
        // 11 rows: START_MACHINE, 7 pushes, DROP, OUT and STOP_MACHINE.
        assertEquals(11, Gui.rows());
        assertEquals("prog.c:2", Gui.cell(0, 0));
        assertEquals("START_MACHINE;", Gui.cell(0, 1));
        assertEquals("MEM[0] = 1", Gui.cell(0, 2));
        assertEquals("STACK[0] = 1000001, SP = 1", Gui.cell(1, 2));
        // Dropped values are listed from the top of the stack down, so the last value pushed comes
        // first.
        assertTrue(Gui.cell(8, 2).startsWith("SP = 0, Dropped [1000007, 1000006"));
        assertTrue(Gui.consoleText().contains(" => k"));
        // Polled because the column may be widened after the rows arrive; the preferred width of
        // row 8's rendered state cell is the target.
        Gui.waitFor(() -> {
            JTable t = Gui.table();
            int widest = t.prepareRenderer(t.getCellRenderer(8, 2), 8, 2).getPreferredSize().width;
            return widest > 300 && t.getColumnModel().getColumn(2).getWidth() >= widest;
        }, "the state changes column to fit its longest text");
    }

    @Test
    public void runWithoutGuiPrintsButLogsNothing() throws Exception {
        Gui.load("prog.c", "int main() {\n  START_MACHINE;\n  OUT(IMM(2), IMM('q'));\n  PRINT_TEST_RESULTS;\n"
                + "  STOP_MACHINE;\n}\n");
        Gui.click("Run Without GUI");
        // PRINT_TEST_RESULTS with no TEST prints Passed 0/0, which marks the end of the output.
        Gui.waitFor(() -> Gui.console().getText().contains("Passed 0/0"), "the output");
        assertTrue(Gui.consoleText().contains(" => q"));
        assertEquals(0, Gui.rows());
    }

    @Test
    public void stepIntoRunsOneCommandAClick() throws Exception {
        Gui.load("prog.c", CALLS);
        // Each click adds one row and selects it. After 8 clicks, row 7 is SQUARE's MUL with R0 =
        // 8 * 8.
        for (int i = 1; i <= 8; i++) {
            Gui.click("Step Into");
            Gui.awaitLastRowSelected(i);
            Gui.awaitShownRows(i);
        }
        assertEquals("MUL(R0, R0);", Gui.cell(7, 1));
        assertEquals("R0 = 64", Gui.cell(7, 2));
    }

    @Test
    public void stepOverRunsAWholeCall() throws Exception {
        Gui.load("prog.c", CALLS);
        // Five steps run rows 0 to 4, so the next command is the CALL.
        for (int i = 1; i <= 5; i++) {
            Gui.click("Step Into");
            Gui.awaitLastRowSelected(i);
        }
        // At the CALL, Step Over runs the CALL and all of SQUARE, rows 5 to 8, ending with RETURN
        // as the last of 9 rows.
        Gui.click("Step Over");
        Gui.awaitLastRowSelected(9);
        assertEquals("RETURN;", Gui.cell(8, 1));
        // Outside a call, Step Over runs just one command, the DROP.
        Gui.click("Step Over");
        Gui.awaitLastRowSelected(10);
        assertEquals("DROP(IMM(1));", Gui.cell(9, 1));

        // a HALT inside the call ends the step there, and the next step over takes one command
        Gui.load("prog.c", "int main() {\n  START_MACHINE;\n  CALL(F);\n  NOP;\n  STOP_MACHINE;\n}\n"
                + "F:\n  HALT;\n  NOP;\n  RETURN;\n");
        Gui.click("Step Into");
        Gui.awaitLastRowSelected(1);
        // From the CALL, stepping over stops after HALT, giving rows 1 and 2 and 3 rows in all.
        Gui.click("Step Over");
        Gui.awaitLastRowSelected(3);
        assertEquals("HALT;", Gui.cell(2, 1));
        Gui.click("Step Over");
        Gui.awaitLastRowSelected(4);
        assertEquals("NOP;", Gui.cell(3, 1));
    }

    @Test
    public void resetClearsAndReadsTheFileAgain() throws Exception {
        Gui.run(CALLS);
        File file = Gui.write(new File(Gui.dir, "prog.c"), "int main() {\n START_MACHINE;\n STOP_MACHINE;\n}\n");
        Gui.click("Reset");
        Gui.waitFor(() -> Gui.table().getModel().getRowCount() == 0, "an empty log");
        Gui.awaitShownRows(0);
        // After the reset, the console ends with the marker and a fresh prompt.
        assertTrue(Gui.consoleText().endsWith("--- RESET ---\n> "));
        Gui.click("Run");
        Gui.awaitLastRowSelected(2);
        assertEquals(file.getName() + ":3", Gui.cell(1, 0));
    }

    @Test
    public void addressDetailsShowsLocationLabelAndCommand() throws Exception {
        Gui.run(CALLS);
        Gui.click("Address Details");
        Gui.dialog("Input", "9", "OK");
        String details = Gui.dialog("Result", null, "OK");
        assertEquals("prog.c:14\nLabel: SQUARE\nMOV(R0, STARG(0));", details);
    }

    @Test
    public void selectedRowShowsTheStateAfterIt() throws Exception {
        Gui.run(CALLS);
        // Row 6 is inside SQUARE, so its state includes a call stack. Memory holds 2 cells,
        // written by the ADD at row 2 and the MOV at row 3.
        Gui.select(6, "Call Stack");
        String state = Gui.text(Gui.statePane());
        assertTrue(state, state.contains("Memory (2 cells used)") && state.contains("CALL(SQUARE);"));
        // Values link to the rows that wrote them: 8 was pushed at row 4 and 33 was stored at row
        // 3.
        assertTrue(Gui.links(Gui.statePane()).containsAll(Arrays.asList("8@6", "33@3")));
        // The stack is listed from the top down: the value 6 from the CALL at row 5, then the
        // argument 8 from row 4.
        Gui.waitFor(() -> Gui.links(Gui.stackPane()).equals(Arrays.asList("6@5", "8@4")), "the stack");
        Gui.select(1, "Test Result");
        Gui.waitFor(() -> !Gui.text(Gui.statePane()).contains("Call Stack"), "row 1");
        // After row 1, the only link is R0's 6, written by that row itself.
        assertEquals(Arrays.asList("6@1"), Gui.links(Gui.statePane()));
    }

    @Test
    public void clickedValueSelectsTheRowThatWroteIt() throws Exception {
        Gui.run(CALLS);
        Gui.select(8, "Test Result");
        Gui.waitFor(() -> Gui.links(Gui.statePane()).contains("64@7"), "the value of R0");
        // Clicking a value selects the row that wrote it: 64 leads to the MUL at row 7, and then
        // the stack's 6 leads to the CALL at row 5.
        Gui.clickLink(Gui.statePane(), "64");
        Gui.waitFor(() -> Gui.table().getSelectedRow() == 7, "row 7 to be selected");
        Gui.waitFor(() -> Gui.links(Gui.stackPane()).contains("6@5"), "the stack of row 7");
        Gui.clickLink(Gui.stackPane(), "6");
        Gui.waitFor(() -> Gui.table().getSelectedRow() == 5, "row 5 to be selected");
    }

    @Test
    public void consoleEvaluatesOperandsAndCommands() throws Exception {
        Gui.run(CALLS);
        // Console lines are evaluated against the finished run: R0 holds 99 from the last MOV, and
        // IND(IMM(1)) reads cell 1, which is 33.
        Gui.type("R0");
        Gui.waitFor(() -> Gui.console().getText().endsWith("R0\n => 99\n> "), "R0's value");
        Gui.type("IND(IMM(1))");
        Gui.waitFor(() -> Gui.console().getText().endsWith(" => 33\n> "), "the memory cell");
        Gui.type("MOV(R1, IMM(5))");
        Gui.waitFor(() -> Gui.console().getText().endsWith(" => R1 = 5\n> "), "the command");
        // The stack is empty after the DROP, so POP fails and the console shows the error.
        Gui.type("POP(R1)");
        Gui.waitFor(() -> Gui.console().getText().contains("Error: java.lang.Error: Trying to retrieve stack"),
                "the error");
    }

    @Test
    public void programInputTakesTheTypedCharacter() throws Exception {
        // Two IN commands read from port 1 and each waits for a typed line: the first gets x, the
        // second an empty line that yields a newline, 10.
        Gui.load("prog.c", "int main() {\n  START_MACHINE;\n  IN(R0, IMM(1));\n  IN(R1, IMM(1));\n"
                + "  TEST(R0, IMM('x'));\n  TEST(R1, IMM('\\n'));\n  STOP_MACHINE;\n}\n");
        Gui.click("Run");
        Gui.waitFor(() -> Gui.console().getText().contains("Waiting for input character ..."), "the prompt");
        Gui.awaitShownRows(2);
        // Selects row 1 while the run waits, so the test can check that the selection survives new
        // rows.
        Gui.onEdt(() -> {
            Gui.table().setRowSelectionInterval(1, 1);
            return null;
        });
        Gui.type("x");
        // Splitting on the prompt text gives 3 parts once the prompt has appeared twice.
        Gui.waitFor(() -> Gui.console().getText().split("Waiting for input").length == 3, "the second prompt");
        // the row the user selected stays selected while new rows come in
        Gui.awaitShownRows(3);
        assertEquals(1, (int) Gui.onEdt(() -> Gui.table().getSelectedRow()));
        // The empty line gives IN a newline, so TEST(R1, '\n') passes and row 2 reads R1 = 10.
        Gui.type("");
        Gui.awaitLastRowSelected(6);
        assertFalse(Gui.consoleText(), Gui.consoleText().contains("FAILED"));
        assertEquals("R1 = 10", Gui.cell(2, 2));
    }

    @Test
    public void programOutputAndSelfTests() throws Exception {
        Gui.run("int main() {\n  START_MACHINE;\n  OUT(IMM(2), IMM('h'));\n  OUT(IMM(2), IMM('i'));\n"
                + "  TEST_OUT(\"hi\");\n  MOV(R0, IMM(36));\n  TEST(R0, IMM(6));\n  // a note\n"
                + "  SHOW(\"square\", R0);\n  MARK(BLUE);\n  MARK(WHITE);\n  DUMP;\n  PRINT_TEST_RESULTS;\n"
                + "  STOP_MACHINE;\n}\n");
        String console = Gui.consoleText();
        assertTrue(console, console.contains(" => hi\n"));
        assertTrue(console.contains("PASSED Test (prog.c:5)"));
        assertTrue(console.contains("FAILED Test (prog.c:7): 36 != 6"));
        assertTrue(console.contains(" => square R0 = 36\n"));
        assertTrue(console, console.contains(" => SP = 0, FP = 0, Test Result = 0\nR0 = 36, R1 = 0, R10 = 0"));
        assertTrue(console.contains(" => Passed 1/2"));
        // The // line is logged as its own row, with Comment as the command and the text after the
        // slashes as the state.
        assertEquals("Comment", Gui.cell(6, 1));
        assertEquals("a note", Gui.cell(6, 2));
        // Expected backgrounds: green for the passing TEST_OUT at row 3, red for the failing TEST
        // at row 5, light gray for the comment at row 6, then the BLUE and WHITE marks at rows 8
        // and 9.
        Color[] marks = { Color.GREEN, Color.RED, new Color(211, 211, 211), Color.BLUE, Color.WHITE };
        int[] markedRows = { 3, 5, 6, 8, 9 };
        Gui.select(9, "Test Result"); // a bright mark is drawn lighter when selected, white staying white
        for (int i = 0; i < marks.length; i++) {
            int row = markedRows[i];
            assertEquals(marks[i], Gui.onEdt(() -> {
                JTable t = Gui.table();
                return t.prepareRenderer(t.getCellRenderer(row, 1), row, 1).getBackground();
            }));
        }
    }

    @Test
    public void breakpointsStopTheRunAndRunGoesOn() throws Exception {
        // The first Run stops after BREAKPOINT at 2 rows. The next Run shows a dialog and stops at
        // 6 rows, after BREAKPOINT(3) at row 3 and the two NOPs after it. The third stops after
        // HALT at row 7, and the last runs STOP_MACHINE.
        Gui.load("prog.c", "int main() {\n  START_MACHINE;\n  BREAKPOINT;\n  NOP;\n  BREAKPOINT(3);\n  NOP;\n"
                + "  NOP;\n  NOP;\n  HALT;\n  STOP_MACHINE;\n}\n");
        Gui.click("Run");
        Gui.awaitLastRowSelected(2);
        Gui.click("Run");
        assertEquals("Breakpoint requested", Gui.dialog("Breakpoint", null, "OK"));
        Gui.awaitLastRowSelected(6);
        Gui.click("Run");
        Gui.awaitLastRowSelected(8);
        assertEquals("HALT;", Gui.cell(7, 1));
        Gui.click("Run");
        Gui.awaitLastRowSelected(9);
    }

    @Test
    public void longRunsAskToClearTheLog() throws Exception {
        // 3000 passes of the three loop commands plus 4 others give 9004 rows, which is more than
        // 8000, so the run asks whether to clear the log.
        String loop = "int main() {\n  START_MACHINE;\n  MOV(R0, IMM(3000));\nLOOP:\n  DECR(R0);\n"
                + "  CMP(R0, IMM(0));\n  JUMP_NE(LOOP);\n  OUT(IMM(2), IMM('k'));\n  STOP_MACHINE;\n}\n";
        Gui.load("prog.c", loop);
        Gui.click("Run");
        Gui.dialog("Maximum rows reached", null, "Yes");
        // Answering Yes clears the log at 8000 rows and the run goes on, so 9004 - 8000 = 1004
        // rows remain.
        Gui.awaitLastRowSelected(9004 - 8000);
        assertTrue(Gui.consoleText().endsWith(" => k\n> "));
        Gui.select(0, "Test Result");

        Gui.load("prog.c", loop);
        Gui.click("Run");
        // Answering No ends the run with an error at 8000 rows, so OUT never prints k.
        Gui.dialog("Maximum rows reached", null, "No");
        assertEquals("Maximum rows reached", Gui.dialog("Error", null, "OK"));
        Gui.awaitLastRowSelected(8000);
        assertFalse(Gui.consoleText().endsWith(" => k\n> "));
    }

    @Test
    public void newerVersionIsAnnounced() {
        // The message carries the 9.99 that start wrote into the version file.
        assertEquals("New version is available: 9.99", Gui.versionMessage);
    }
}
