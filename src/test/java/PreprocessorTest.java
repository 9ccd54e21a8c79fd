/*
 * Checks how AssemblyFile reads a program directly, without the window: includes, the cisc.h
 * header, defines, comments and C code around main, constant folding, and nested local label
 * blocks. Each test writes the header and two library files beside main.c in a fresh temporary
 * folder, then builds an AssemblyFile from main.c's path.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How a program file is read: includes, the cisc.h header, defines, comments, C code, labels and folding. */
public class PreprocessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AssemblyFile read(String main) throws Exception {
        // Declares four registers, r0 to r3, a memory of Kilo(2), read as 2048 cells, and a stack
        // of Mega(1), read as 1024 * 1024.
        Gui.write(new File(folder.getRoot(), "cisc.h"), "#define RAM_SIZE Kilo(2)\n#define STACK_SIZE Mega(1)\n"
                + "typedef struct {\n  long r0, r1, r2, r3;\n  long sp, fp;\n  long mem[RAM_SIZE];\n} machine;\n");
        Gui.write(new File(folder.getRoot(), "lib.c"), "LIB:\n  MOV(R3, IMM(1));\n  RETURN;\n");
        Gui.write(new File(folder.getRoot(), "lib2.c"), "LIB2:\n  NOP;\n");
        return new AssemblyFile(Gui.write(new File(folder.getRoot(), "main.c"), main).getPath());
    }

    /**
     * Lists each instruction from index from until getInstruction returns null, formatted as
     * file:line command.
     */
    private static List<String> commands(AssemblyFile file, int from) {
        List<String> commands = new ArrayList<>();
        for (int i = from; file.getInstruction(i) != null; i++) {
            commands.add(file.getInstruction(i).getFormattedFileName() + ":" + file.getInstruction(i).getLineNumbers()
                    + " " + file.getInstruction(i));
        }
        return commands;
    }

    @Test
    public void programFileIsReadWithItsIncludesDefinesAndComments() throws Exception {
        AssemblyFile file = read("#include <stdio.h>\n#include \"cisc.h\"\n#include \"lib.c\"\n#include \"lib2.c\"\n"
                + "#define SIZE 4\n#define NEXT SIZE + 1\n#define REG R2\n#define T_NIL 945\n"
                + "long global = 5;\nint helper(int x) { return x * 2; }\n"
                + "int main()\n{\n"
                + "  START_MACHINE; // go\n"
                + "  MOV(REG, IMM(NEXT)); MOV(R1, IMM(SIZE));\n"
                + "  /*/ folded */ MOV(R0, IMM(2 + 3));\n"
                + "  MOV(R0, IMM('a' + '\\t')); MOV(R0, IMM('a' + 1)); MOV(R0, IMM(7 - 'a' + 'a'));"
                + " MOV(R0, IMM(SIZE + 1));\n"
                + "  CALL(LIB);\n  STOP_MACHINE;\n}\n/* open");
        assertEquals(new TreeSet<>(Arrays.asList("R0", "R1", "R2", "R3")), new TreeSet<>(file.getRegisters()));
        assertEquals(2048, file.getMemorySize());
        assertEquals(1024 * 1024, file.getStackSize());
        assertEquals("T_NIL", file.getReverseDefine(945));
        assertEquals("5", file.getDefine("NEXT"));
        assertEquals(Arrays.asList("main.c:13 START_MACHINE;", "main.c:13 COMMENT(\"go\");",
                "main.c:14 MOV(R2, IMM(5));", "main.c:14 MOV(R1, IMM(4));", "main.c:15 COMMENT(\"/ folded\");",
                "main.c:15 MOV(R0, IMM(5));", "main.c:16 MOV(R0, IMM('j'));", "main.c:16 MOV(R0, IMM('b'));",
                "main.c:16 MOV(R0, IMM(7));", "main.c:16 MOV(R0, IMM(4 + 1));", "main.c:17 CALL(LIB);",
                "main.c:18 STOP_MACHINE;", "main.c:20 COMMENT(\"open\");",
                "lib.c:2 MOV(R3, IMM(1));", "lib.c:3 RETURN;", "lib2.c:2 NOP;"), commands(file, file.getNextIndex()));
    }

    @Test
    public void localLabelBlocksNestAndUndeclaredLabelsStayGlobal() throws Exception {
        AssemblyFile file = read("int main() {\n"
                + "  BEGIN_LOCAL_LABELS OUTER, L_END;\n"
                + "  BEGIN_LOCAL_LABELS INNER;\n"
                + "  JUMP(L_END);\n"      // 0
                + "INNER:\nFREE:\n"
                + "  NOP;\n"              // 1
                + "  END_LOCAL_LABELS;\n"
                + "  NOP;\n"              // 2
                + "L_END:\n"
                + "  END_LOCAL_LABELS;\n"
                + "  BEGIN_LOCAL_LABELS L_END;\n"
                + "  JUMP(L_END);\n"      // 3
                + "L_END:\n"
                + "  END_LOCAL_LABELS;\n"
                + "  JUMP(FREE);\n"       // 4
                + "  STOP_MACHINE;\n}\n");
        // Labels resolve by the block of the instruction that asks. Instruction 0 is in the inner
        // block, so L_END comes from the outer block at 3 and INNER is 1. Instruction 3's own
        // block declares L_END again, found at 4. FREE is declared nowhere, so instruction 4,
        // outside every block, still finds it at 1.
        assertEquals(3, file.getAddressOfLabel("L_END", file.getInstruction(0)));
        assertEquals(4, file.getAddressOfLabel("L_END", file.getInstruction(3)));
        assertEquals(1, file.getAddressOfLabel("FREE", file.getInstruction(4)));
        assertEquals(1, file.getAddressOfLabel("INNER", file.getInstruction(0)));
    }
}
