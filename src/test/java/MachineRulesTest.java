/*
 * Runs whole programs through the window to check instruction results, jump conditions, calls and
 * the errors that bad operands raise. The first test uses the program's own TEST commands as its
 * verdict. The second reads the log after jumps to odd addresses, and the third loads one failing
 * command at a time and reads the Error dialog it raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The instruction set, its jumps and calls, and the errors of the addressing modes, run as a user runs them. */
public class MachineRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void instructionsComputeWhatTheirNamesSay() throws Exception {
        // Each TEST checks the running value of R0, e.g. 7 + 5 = 12, then 10, 30, 30 / 4 = 7 and 7
        // % 4 = 3. A wrong branch lands on TEST(0, 1), which fails, so 24 passes and no failure
        // show that every jump went as expected. SUBTRACT returns FPARG(1) - FPARG(0), 9 - 4 = 5,
        // since STARG(0) is the 4 pushed last.
        Gui.run("int main() {\n START_MACHINE;\n"
                + " MOV(R0, IMM(7)); ADD(R0, IMM(5)); TEST(R0, IMM(12)); SUB(R0, IMM(2)); TEST(R0, IMM(10));\n"
                + " MUL(R0, IMM(3)); TEST(R0, IMM(30)); DIV(R0, IMM(4)); TEST(R0, IMM(7));\n"
                + " REM(R0, IMM(4)); TEST(R0, IMM(3)); SHL(R0, IMM(2)); TEST(R0, IMM(12));\n"
                + " SHR(R0, IMM(1)); TEST(R0, IMM(6)); AND(R0, IMM(3)); TEST(R0, IMM(2));\n"
                + " OR(R0, IMM(5)); TEST(R0, IMM(7)); XOR(R0, IMM(2)); TEST(R0, IMM(5));\n"
                + " NEG(R0); TEST(R0, IMM(-5)); INCR(R0); TEST(R0, IMM(-4)); DECR(R0); TEST(R0, IMM(-5)); NOP;\n"
                + " ADD(IND(0), IMM(2)); MOV(R1, IMM(1));\n"
                + " MOV(IND(R1), IMM(44)); TEST(IND(IMM(1)), IMM(44)); MOV(INDD(R1, 1), IMM(45)); TEST(INDD(1, R1), 45);\n"
                + " PUSH(IMM(9)); PUSH(IMM(4)); CALL(SUBTRACT); DROP(IMM(2)); TEST(R0, IMM(5)); TEST(SP, 0);\n"
                + " MOV(R2, LABEL(SUBTRACT)); PUSH(IMM(9)); PUSH(IMM(4)); CALLA(R2); DROP(IMM(2)); TEST(R0, IMM(5));\n"
                + " PUSH(IMM(1)); PUSH(IMM(2)); POP(R3); TEST(R3, IMM(2)); MOV(STACK(0), IMM(3)); TEST(STACK(0), 3);\n"
                + " CMP(IMM(3), IMM(5)); JUMP_LT(LT); TEST(0, 1);\n"
                + "LT: JUMP_GT(BAD); JUMP_GE(BAD); JUMP_EQ(BAD); JUMP_LE(LE); TEST(0, 1);\n"
                + "LE: JUMP_NE(NE); TEST(0, 1);\n"
                + "NE: CMP(R0, R0); JUMP_NE(BAD); JUMP_LT(BAD); JUMP_GT(BAD); JUMP_EQ(EQ); TEST(0, 1);\n"
                + "EQ: JUMP_GE(GE); TEST(0, 1);\n"
                + "GE: CMP(IMM(5), IMM(3)); JUMP_LE(BAD); JUMP_GT(GT); TEST(0, 1);\n"
                + "GT: MOV(R4, LABEL(JA)); JUMPA(R4); TEST(0, 1);\n"
                + "JA: JUMP(END);\n"
                + "BAD: TEST(0, 1);\n"
                + "END: PRINT_TEST_RESULTS;\n STOP_MACHINE;\n}\n"
                + "SUBTRACT:\n TEST(STARG(0), 4); PUSH(FP); MOV(FP, SP); PUSH(IMM(77)); TEST(LOCAL(0), 77);\n"
                + " MOV(R0, FPARG(1)); SUB(R0, FPARG(0)); DROP(IMM(1)); POP(FP); RETURN;\n");
        String console = Gui.consoleText();
        assertFalse(console, console.contains("FAILED"));
        assertTrue(console, console.contains("Passed 24/24"));
    }

    @Test
    public void jumpsToUnlikelyAddressesBreak() throws Exception {
        // JUMPA to address 2 is logged at row 2 with its message, and the run breaks. Two Step
        // Into clicks then reach RETURN at row 4, whose target is the 1 pushed before it and which
        // is reported the same way.
        Gui.load("prog.c", "int main() {\n START_MACHINE;\n MOV(R0, IMM(2));\n JUMPA(R0);\n PUSH(IMM(1));\n"
                + " RETURN;\n STOP_MACHINE;\n}\n");
        Gui.click("Run");
        Gui.awaitLastRowSelected(3);
        assertEquals("Jumping to a probably illegal address: 2, breaking", Gui.cell(2, 2));
        Gui.click("Step Into");
        Gui.awaitLastRowSelected(4);
        Gui.click("Step Into");
        Gui.awaitLastRowSelected(5);
        assertEquals("SP = 0, Returning to a probably illegal address: 1, breaking", Gui.cell(4, 2));
    }

    @Test
    public void badOperandsStopTheRunWithAnError() throws Exception {
        // This header declares only r0 and r1 and a memory of Kilo(1), so R2 is rejected and cell
        // 1024 lies past the end, as the cases expect.
        Gui.write(new File(Gui.dir, "cisc.h"), "#define RAM_SIZE Kilo(1)\n#define STACK_SIZE Bytes(64)\n"
                + "typedef struct {\n  long r0, r1;\n  long sp, fp;\n  long mem[RAM_SIZE];\n} machine;\n");
        // Each case pairs one command with the message of the Error dialog that running it must
        // raise.
        String[][] cases = {
            { "MOV(R2, IMM(1));", "Illegal register R2" },
            { "MOV(R0, IND(5));", "Requested memory cell 5 is after last allocated" },
            { "MOV(IND(1024), IMM(1));", "Memory is too small for requested cell 1024" },
            { "POP(R0);", "Trying to retrieve stack element at illegal index -1" },
            { "MOV(STACK(-1), IMM(1));", "Illegal stack address: -1" },
            { "IN(R0, IMM(3));", "Illegal IN operation port" },
            { "OUT(IMM(1), IMM('a'));", "Illegal OUT operation port" },
            { "MOV(R0 IMM(1));", "Syntax error. Expected: RP, COMMA. Actual: IMM" },
            { "MOV(R0, IMM(\"a\"));", "Syntax error" },
            { "JUMP(NOWHERE);", "Label NOWHERE wasn't found" },
            { "MARK(PURPLE);", "Invalid color: PURPLE" },
        };
        for (String[] c : cases) {
            // Every case is a fresh load of a new program, so one failing command does not carry
            // into the next.
            Gui.load("prog.c", "#include \"cisc.h\"\nint main() {\n START_MACHINE;\n " + c[0] + "\n STOP_MACHINE;\n}\n");
            Gui.click("Run");
            assertEquals(c[0], c[1], Gui.dialog("Error", null, "OK"));
        }
    }
}
