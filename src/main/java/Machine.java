/*
 * Interprets a small assembly language one instruction at a time over a shared Data model of
 * memory, registers and stack. execute and executeNext fetch instructions from an AssemblyFile and
 * hand each one to manualExecuteCommand, which parses its operand tokens into Addressing objects
 * and applies the operation. The run state (RUN, STEP_INTO, STEP_OVER) decides how many
 * instructions one call runs. Several instructions switch it to STEP_INTO to pause: HALT,
 * breakpoints, and bad jump or return targets. Registered listeners hear about each instruction's
 * start and end, its side-effect text, console output and marking colours. IN blocks the executing
 * thread until another thread supplies a character through setInput.
 */
import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Holds the run state, the test counters and the console output buffer across instructions, so one
 * instance lives for a whole program run.
 */
public class Machine {
    /**
     * Outcome of one instruction: result false stops execution (STOP_MACHINE), and lastChange is
     * the side-effect text passed to listeners through doneCommand.
     */
    public static class InstructionResult {
        public boolean result = true;
        public String lastChange = "";
    }
    /**
     * RUN keeps execute looping, STEP_INTO runs one instruction per call, and STEP_OVER runs a
     * whole CALL/CALLA until its matching RETURN as one step.
     */
    public enum State {
        RUN, STEP_INTO, STEP_OVER
    }

    /**
     * Colour used to mark COMMENT instructions.
     */
    private static Color lightGray = new Color(211, 211, 211);
    private State state = State.RUN;
    private Data data = new Data();
    /**
     * Starts as the null object so executeNext can tell that no file has been bound to data yet.
     */
    private AssemblyFile file = AssemblyFile.nullObject;
    /**
     * Holds one entry per open call during step-over; only the number of entries is read, never
     * the stored values.
     */
    private Deque<Integer> stepOverCallStack = new LinkedList<>();
    private List<MachineStateListener> listeners = new ArrayList<>();
    private boolean isWaitingForInput = false;
    /**
     * Character handed over from setInput to a waiting IN instruction.
     */
    private char input;
    /**
     * Collects every character written by OUT to port 2; TEST_OUT checks the end of this buffer.
     */
    private StringBuilder output = new StringBuilder();
    private int passedTests = 0;
    private int failedTests = 0;
    /**
     * Counts down once per executed instruction; -1 means no delayed breakpoint is pending.
     */
    private int breakpointAfterInsCount = -1;

    public boolean isWaitingForInput() {
        return isWaitingForInput;
    }

    /**
     * Called from a thread other than the one running the program; an empty string stands for a
     * newline, otherwise only the first character is kept.
     */
    public void setInput(String input) {
        if(input.isEmpty())
            this.input = '\n';
        else
            this.input = input.charAt(0);
        // Wakes the thread blocked in wait() inside IN. input is assigned first so the woken
        // thread reads the new character.
        synchronized (this) {
            notify();
        }
    }

    public Data getData() {
        return data;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Consumes exactly one token and returns it if its type is any of the given types, otherwise
     * throws. For example, expecting RP or COMMA but finding LP gives "Syntax error. Expected: RP,
     * COMMA. Actual: LP". If the iterator is exhausted, the message has no Actual part.
     */
    public static TokenInstance checkToken(Iterator<TokenInstance> it, TokenType... types) {
        String actual = "";
        if(it.hasNext()) {
            TokenInstance ti = it.next();
            TokenType tt = ti.getTokenType();
            for(TokenType t : types)
                if(t == tt)
                    return ti;
            actual = ". Actual: " + tt;
        }
        // The brackets from Arrays.toString are stripped so the expected types read as a plain
        // comma-separated list.
        throw new Error("Syntax error. Expected: " + Arrays.toString(types).replace("[", "").replace("]", "") + actual);
    }

    /**
     * Parses a parenthesised, comma-separated operand list, for example "(R1, 5)" into two
     * Addressings. An empty "()" throws, because parseAddressing meets RP, which it has no case
     * for.
     */
    private Addressing[] parseAddressings(Iterator<TokenInstance> it, Instruction ins, AssemblyFile file) {
        checkToken(it, TokenType.LP);
        List<Addressing> addressingList = new ArrayList<>();
        do {
            addressingList.add(parseAddressing(it, ins, file));
        } while (checkToken(it, TokenType.RP, TokenType.COMMA).getTokenType() != TokenType.RP);
        return addressingList.toArray(new Addressing[addressingList.size()]);
    }

    /**
     * Turns the next operand token (plus any parenthesised arguments it needs) into an Addressing
     * that can be read or written. Any token type without a case, or a case that breaks out, ends
     * in the "Syntax error" throw at the bottom.
     */
    public Addressing parseAddressing(Iterator<TokenInstance> it, Instruction ins, AssemblyFile file) throws Error {
        TokenInstance inst = it.next();
        switch (inst.getTokenType()) {
            case FAILED_TESTS_COUNT:
                // The counters are read while parsing, so the immediate holds their value when
                // this instruction runs.
                return data.generateIMM(failedTests);
            case PASSED_TESTS_COUNT:
                return data.generateIMM(passedTests);
            case IMM:
                checkToken(it, TokenType.LP);
                // A STRING is accepted by checkToken but has no inner case, so it breaks out to
                // the syntax error.
                TokenInstance t = checkToken(it, TokenType.CHAR, TokenType.INT, TokenType.STRING);
                switch (t.getTokenType()) {
                    case INT:
                        checkToken(it, TokenType.RP);
                        return data.generateIMM((int) t.getValue());
                    case CHAR:
                        checkToken(it, TokenType.RP);
                        return data.generateIMM((char) t.getValue());
                }
                break;
            case IND:
            case ADDR:
                Addressing[] addressings = parseAddressings(it, ins, file);
                // IND and ADDR need exactly one inner operand; its value becomes the address that
                // is used indirectly.
                if(addressings.length != 1)
                    break;
                return data.generateIND(this, addressings[0].get());
            // Base and displacement may each be a register name or an integer literal, and both
            // are reduced to plain ints before the INDD addressing is built.
            case INDD: {
                checkToken(it, TokenType.LP);
                TokenInstance regOrIntToken = checkToken(it, TokenType.INT, TokenType.STRING);
                checkToken(it, TokenType.COMMA);
                TokenInstance dispToken = checkToken(it, TokenType.INT, TokenType.STRING);
                checkToken(it, TokenType.RP);
                int r;
                if (regOrIntToken.getTokenType() == TokenType.STRING)
                    r = data.generateRegister(regOrIntToken.getValue().toString()).get();
                else
                    r = data.generateIMM((Integer) regOrIntToken.getValue()).get();
                int d;
                if (dispToken.getTokenType() == TokenType.STRING)
                    d = data.generateRegister(dispToken.getValue().toString()).get();
                else
                    d = data.generateIMM((Integer) dispToken.getValue()).get();
                return data.generateINDD(this, r, d);
            }
            case STACK:
                addressings = parseAddressings(it, ins,  file);
                return data.generateStack(addressings[0].get());
            case STARG:
                addressings = parseAddressings(it, ins, file);
                // Addresses stack slots below the stack pointer, skipping two slots. With sp 20
                // and argument 1, the slot is 20 - 1 - 2 = 17.
                return data.generateStack(data.getSp() - addressings[0].get() - 2);
            case FPARG:
                addressings = parseAddressings(it, ins, file);
                // Same idea relative to the frame pointer with a gap of three. With fp 30 and
                // argument 0, the slot is 27.
                return data.generateStack(data.getFp() - addressings[0].get() - 3);
            case LOCAL:
                addressings = parseAddressings(it, ins, file);
                // Local slots lie at and above the frame pointer, so local(2) with fp 30 is slot
                // 32.
                return data.generateStack(data.getFp() + addressings[0].get());
            case LABEL:
                checkToken(it, TokenType.LP);
                t = checkToken(it, TokenType.STRING);
                checkToken(it, TokenType.RP);
                // The label is resolved to its address in the file, with ins passed along as
                // context.
                return data.generateIMM(file.getAddressOfLabel(t.getValue().toString(), ins));
            case FP:
                return data.generateFP(this);
            case SP:
                return data.generateSP(this);
            // Bare literals become immediates and a bare name is taken as a register.
            case INT:
                return data.generateIMM((int)inst.getValue());
            case CHAR:
                return data.generateIMM((char)inst.getValue());
            case STRING:
                return data.generateRegister(inst.getValue().toString());
        }
        throw new Error("Syntax error");
    }

    /**
     * Binds data to the file when a different file is passed, then loops over executeNext while
     * the state stays RUN. In STEP_INTO or STEP_OVER it runs a single step.
     */
    public boolean execute(AssemblyFile file) {
        boolean result = true;
        if(this.file != file) {
            this.file = file;
            data.setFile(file);
        }
        // A false result is checked at the top of the next pass, so false is returned only while
        // the state is still RUN. If the failing instruction left the state non-RUN, the loop ends
        // and true is returned.
        do {
            if(!result)
                return result;
            result = executeNext(file, false);
        } while (state == State.RUN);
        return true;
    }

    /**
     * Runs one instruction, or during STEP_OVER a whole call, and returns false as soon as an
     * instruction reports a stop. ignoreState skips the call-depth tracking so the caller can run
     * a single instruction without step-over bookkeeping.
     */
    public boolean executeNext(AssemblyFile file, boolean ignoreState) throws Error {
        // Binds a file only when none has been seen yet. Unlike execute, it does not rebind when a
        // different file is passed later.
        if(this.file == AssemblyFile.nullObject) {
            this.file = file;
            data.setFile(file);
        }
        do {
            Instruction ins = file.getInstruction();
            if(!ignoreState) {
                switch (state) {
                    // During step-over, each CALL/CALLA pushes a depth marker and each RETURN pops
                    // one. The loop below keeps executing while the stack is non-empty, so a whole
                    // call runs as one step, unless a breakpoint, HALT or bad jump ends step-over.
                    // A RETURN with no matching call leaves the stack empty and does not throw.
                    case STEP_OVER:
                        // track call depth so that stepping over runs the whole call
                        TokenInstance start = ins.getTokens().get(0);
                        switch (start.getTokenType()) {
                            case CALL:
                            case CALLA:
                                stepOverCallStack.push(file.getNextIndex() - 1);
                                break;
                            case RETURN:
                                if (!stepOverCallStack.isEmpty())
                                    stepOverCallStack.pop();
                                break;
                        }
                        break;
                }
            }
            if(!executeInstruction(file, ins))
                return false;
        } while (state == State.STEP_OVER && !stepOverCallStack.isEmpty());
        // Leftover depth entries are dropped so the next step-over starts at depth zero. This also
        // applies when a breakpoint or a bad jump changed the state mid-call.
        stepOverCallStack.clear();
        return true;
    }

    /**
     * Reads the "(value)" argument of jump-style instructions and returns the raw token value of
     * the required type.
     */
    private Object extractJumpParam(Iterator<TokenInstance> it, TokenType type) {
        checkToken(it, TokenType.LP);
        TokenInstance next = checkToken(it, type);
        checkToken(it, TokenType.RP);
        return next.getValue();
    }

    /**
     * Wraps manualExecuteCommand with listener notifications keyed by file.getPrevIndex(). Both
     * notifications are skipped when there is no real file.
     */
    private boolean executeInstruction(AssemblyFile file, Instruction ins) throws Error {
        if(file != AssemblyFile.nullObject)
            startingCommand(file.getPrevIndex());
        InstructionResult result = manualExecuteCommand(file, ins);
        if(file != AssemblyFile.nullObject)
            doneCommand(file.getPrevIndex(), result.lastChange);
        return result.result;
    }

    /**
     * Executes one already-fetched instruction. Its first token selects the operation and its
     * remaining tokens are parsed on the fly, so operand errors surface only when the instruction
     * runs. Side-effect text from data is joined with the operation's own message into
     * result.lastChange.
     */
    public InstructionResult manualExecuteCommand(AssemblyFile file, Instruction ins) throws Error {
        InstructionResult result = new InstructionResult();
        String jumpLabel;
        int address;
        List<TokenInstance> tokens = ins.getTokens();
        ListIterator<TokenInstance> it = tokens.listIterator();
        TokenInstance initIns = it.next();
        TokenType firstTokenType = initIns.getTokenType();
        boolean isLegal;
        String opChange = "";
        switch (firstTokenType) {
            // Memory cell 0 is set to 1 here. checkJumpAddress treats address 0 as never legal.
            case START_MACHINE:
                data.setMem(0, 1);
                break;
            case STOP_MACHINE:
                result.result = false;
                break;
            case JUMP:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                file.jump(jumpLabel, ins);
                opChange = "Jumping to " + jumpLabel;
                break;
            case JUMP_GT:
                jumpLabel = extractJumpParam(it,TokenType.STRING).toString();
                // Conditional jumps test the sign of the last CMP difference. After CMP(3, 5) the
                // result is -2, so JUMP_LT, JUMP_LE and JUMP_NE jump and the others do not.
                if (data.getTestResult() > 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMP_LT:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                if (data.getTestResult() < 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMP_GE:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                if (data.getTestResult() >= 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMP_LE:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                if (data.getTestResult() <= 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMP_EQ:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                if (data.getTestResult() == 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMP_NE:
                jumpLabel = extractJumpParam(it, TokenType.STRING).toString();
                if (data.getTestResult() != 0) {
                    file.jump(jumpLabel, ins);
                    opChange = "Jumping to " + jumpLabel;
                } else {
                    opChange = "Didn't jump";
                }
                break;
            case JUMPA:
                // Jumps to a computed address. If checkJumpAddress rejects it, or the file refuses
                // the jump, execution pauses in STEP_INTO instead.
                Addressing[] addressings = parseAddressings(it, ins, file);
                address = addressings[0].get();
                isLegal = checkJumpAddress(address);
                if(isLegal && file.jump(address)) {
                    String label = file.getLabel(addressings[0].get());
                    // An address with no label gets a generic message.
                    if(label == null)
                        opChange = "Jumping to address";
                    else
                        opChange = "Jumping to " + label;
                } else {
                    opChange = "Jumping to a probably illegal address: " + addressings[0].get() + ", breaking";
                    state = State.STEP_INTO;
                }
                break;
            case CALL:
                // data.call() runs before file.jump, while the file has not yet moved to the
                // target label.
                data.call();
                file.jump(extractJumpParam(it, TokenType.STRING).toString(), ins);
                break;
            case CALLA:
                addressings = parseAddressings(it, ins, file);
                // Unlike JUMPA, the call bookkeeping in data happens even when the target turns
                // out to be rejected.
                data.call();
                address = addressings[0].get();
                isLegal = checkJumpAddress(address);
                if(isLegal && file.jump(address))
                    opChange = "Jumping to " + file.getLabel(addressings[0].get());
                else {
                    opChange = "Jumping to a probably illegal address: " + addressings[0].get() + ", breaking";
                    state = State.STEP_INTO;
                }
                break;
            case RETURN:
                // The jump is taken even when the address fails the check; the check only decides
                // whether to pause and which message to give. The message reports R0 as the
                // returned value.
                int returnAddress = data.ret();
                isLegal = checkJumpAddress(returnAddress);
                file.jump(returnAddress);
                if(!isLegal) {
                    state = State.STEP_INTO;
                    opChange = "Returning to a probably illegal address: " + returnAddress + ", breaking";
                } else opChange = "Returned value (R0): " + data.getRegister("R0");
                break;
            case CMP:
                addressings = parseAddressings(it, ins, file);
                int left = addressings[0].get();
                int right = addressings[1].get();
                // Only the difference is stored. Conditional jumps look at its sign, not at the
                // operands.
                data.setTestResult( left - right);
                // Both operands are shown through getValueWithDefine rather than as raw ints.
                opChange = "Compared: " + data.getValueWithDefine(left) + " ? " + data.getValueWithDefine(right);
                break;
            case MOV:
                addressings = parseAddressings(it, ins, file);
                // The first operand is the destination and the second the source; the arithmetic
                // and bitwise cases below follow the same order.
                addressings[0].set(addressings[1].get());
                break;
            case DECR:
                Addressing addressing = parseAddressings(it, ins, file)[0];
                addressing.set(addressing.get() - 1);
                break;
            case INCR:
                addressing = parseAddressings(it, ins, file)[0];
                addressing.set(addressing.get() + 1);
                break;
            case ADD:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() + addressings[1].get());
                break;
            case SUB:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() - addressings[1].get());
                break;
            case MUL:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() * addressings[1].get());
                break;
            case DIV:
                addressings = parseAddressings(it, ins, file);
                // Integer division and remainder follow Java rules; a zero divisor raises
                // ArithmeticException out of this method.
                addressings[0].set(addressings[0].get() / addressings[1].get());
                break;
            case REM:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() % addressings[1].get());
                break;
            case SHR:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() >> addressings[1].get());
                break;
            case SHL:
                addressings = parseAddressings(it, ins, file);
                // Shift counts follow Java int semantics, so only the low five bits of the count
                // are used.
                addressings[0].set(addressings[0].get() << addressings[1].get());
                break;
            case AND:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() &  addressings[1].get());
                break;
            case OR:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() | addressings[1].get());
                break;
            case XOR:
                addressings = parseAddressings(it, ins, file);
                addressings[0].set(addressings[0].get() ^ addressings[1].get());
                break;
            case NEG:
                addressing = parseAddressings(it, ins, file)[0];
                addressing.set(-addressing.get());
                break;
            case DROP:
                // Discards n values from the top of the stack after listing them, from the top
                // down. With sp 10 and n 2, slots 9 and 8 are listed and sp becomes 8. When n is
                // 0, the list is empty and sp does not change.
                int n = parseAddressings(it, ins, file)[0].get();
                int sp = data.getSp();
                StringBuilder builder = new StringBuilder("Dropped [");
                for (int i = 1; i <= n; i++) {
                    builder.append(data.getValueWithDefine(data.getStack(sp - i)));
                    if (i < n)
                        builder.append(", ");
                }
                builder.append("]");
                opChange = builder.toString();
                data.setSp(sp - n);
                break;
            case POP:
                addressings = parseAddressings(it, ins, file);
                addressing = addressings[0];
                addressing.set(data.pop());
                break;
            case PUSH:
                addressings = parseAddressings(it, ins, file);
                addressing = addressings[0];
                // Pushes the operand's value; the second argument of push is passed as null here.
                data.push(addressing.get(), null);
                break;
            case BREAKPOINT:
                // A plain "breakpoint" pauses immediately. "breakpoint(n)" only arms the countdown
                // checked at the end of this method.
                TokenInstance bpToken = checkToken(it, TokenType.SEMI, TokenType.LP);
                if(bpToken.getTokenType() == TokenType.LP) { // breakpoint(num)
                    bpToken = checkToken(it, TokenType.INT);
                    breakpointAfterInsCount = (int) bpToken.getValue();
                    checkToken(it, TokenType.RP);
                } else // breakpoint
                    state = State.STEP_INTO;
                break;
            case DUMP:
                // Dumps the whole data state, through toString, to the listeners' console.
                consoleOutput(toString(), false);
                break;
            case PRINT_TEST_RESULTS:
                // For example, 3 passed and 1 failed prints "Passed 3/4".
                String str = "Passed " + passedTests + "/" + (passedTests + failedTests);
                consoleOutput(str, false);
                break;
            case TEST:
                addressings = parseAddressings(it, ins, file);
                int firstValue = addressings[0].get();
                int secondValue = addressings[1].get();
                // Compares two operand values. The outcome goes to the console, to the
                // instruction's colour and to the pass/fail counters.
                if(firstValue != secondValue) {
                    str = "FAILED Test (" + ins.getFormattedFileName() + ":" + ins.getLineNumbers() + "): " + firstValue + " != " + secondValue;
                    consoleOutput(str, false);
                    mark(Color.RED);
                    opChange = firstValue + " != " + secondValue;
                    failedTests++;
                } else {
                    str = "PASSED Test (" + ins.getFormattedFileName() + ":" + ins.getLineNumbers() + ")";
                    consoleOutput(str, false);
                    mark(Color.GREEN);
                    passedTests++;
                }
                break;
            // Checks whether the OUT output so far ends with the given string. The test is counted
            // as failed up front and switched to passed only on a match, so each TEST_OUT changes
            // exactly one counter by one.
            case TEST_OUT:
                checkToken(it, TokenType.LP);
                TokenInstance strToken = checkToken(it, TokenType.STRING);
                checkToken(it, TokenType.RP);
                str = strToken.getValue().toString();
                int strLength = str.length();
                int outputLength = output.length();
                Color color = Color.RED;
                str = "FAILED Test (" + ins.getFormattedFileName() + ":" + ins.getLineNumbers() + "): mismatch with last output data, expected: " + str;
                opChange = "Not " + strToken.getValue().toString();
                failedTests++;
                // With output "abc" and expected "bc", the last two characters "bc" are compared
                // and the test passes. An expected string longer than the output always fails.
                if(outputLength >= strLength) {
                    String strEnd = output.substring(outputLength - strLength, outputLength);
                    if (strEnd.equals(strToken.getValue().toString())) {
                        color = Color.GREEN;
                        str = "PASSED Test (" + ins.getFormattedFileName() + ":" + ins.getLineNumbers() + ")";
                        failedTests--;
                        passedTests++;
                        opChange = "";
                    }
                }
                consoleOutput(str, false);
                mark(color);
                break;
            case MARK:
                checkToken(it, TokenType.LP);
                strToken = checkToken(it, TokenType.STRING);
                checkToken(it, TokenType.RP);
                try {
                    // The name is looked up by reflection as a public static field of
                    // java.awt.Color, such as RED. Any lookup or access failure is reported as an
                    // invalid colour.
                    Field field = Color.class.getField(strToken.getValue().toString());
                    mark((Color)field.get(null));
                } catch (Exception e) {
                    throw new Error("Invalid color: " + strToken.getValue());
                }
                break;
            case COMMENT:
                checkToken(it, TokenType.LP);
                strToken = checkToken(it, TokenType.STRING);
                checkToken(it, TokenType.RP);
                opChange = strToken.getValue().toString();
                mark(lightGray);
                break;
            case IN: {
                // Takes a destination and a port, and only port 1 is accepted. The running thread
                // blocks in wait() until setInput calls notify, and isWaitingForInput lets other
                // threads see that it is blocked.
                addressings = parseAddressings(it, ins, file);
                consoleOutput("Waiting for input character ... ", false);
                switch (addressings[1].get()) {
                    case 1:
                        synchronized (this) {
                            isWaitingForInput = true;
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isWaitingForInput = false;
                        }
                        // The character is read after leaving the monitor and stored through the
                        // destination addressing.
                        addressings[0].set(this.input);
                        break;
                    default:
                        throw new Error("Illegal IN operation port");
                }
                break; }
            case OUT:
                addressings = parseAddressings(it, ins, file);
                // Takes a port and a value, and only port 2 is accepted. The value is cast to char
                // and appended to output for TEST_OUT. Space and newline get readable forms on the
                // console.
                switch (addressings[0].get()) {
                    case 2:
                        char outResult = (char)addressings[1].get();
                        output.append(outResult);
                        String consoleText;
                        switch (outResult) {
                            case ' ':
                                consoleText = "<SPACE>";
                                break;
                            case '\n':
                                consoleText = "\\n";
                                break;
                            default:
                                consoleText = Character.toString(outResult);
                        }
                        consoleOutput(consoleText, true);
                        break;
                    default:
                        throw new Error("Illegal OUT operation port");
                }
                break;
            case NOP:
                break;
            case HALT:
                // Only changes the state: any further instructions run one per step instead of
                // continuously.
                state = State.STEP_INTO;
                break;
            // SHOW takes a label string and one operand inside a single pair of parentheses, so it
            // parses the operand with parseAddressing directly. It prints label, operand
            // description and current value.
            case SHOW:
                checkToken(it, TokenType.LP);
                String strVal = checkToken(it, TokenType.STRING).getValue().toString();
                checkToken(it, TokenType.COMMA);
                addressing = parseAddressing(it, ins, file);
                checkToken(it, TokenType.RP);
                String val = strVal + " " + addressing.toString() + " = " + Integer.toString(addressing.get());
                consoleOutput(val, false);
                break;
            default:
                throw new Error("Unknown instruction " + ins);
        }
        // The data change text comes first and the operation's own message is appended after ", ".
        // Either part may be empty.
        String lastChange = data.extractLastInstructionsChange();
        if(!opChange.isEmpty()) {
            if(!lastChange.isEmpty())
                lastChange += ", ";
            lastChange += opChange;
        }
        result.lastChange = lastChange;
        // The countdown also ticks on the BREAKPOINT instruction itself. breakpoint(1) pauses
        // right after it, breakpoint(3) after the second instruction that follows, and
        // breakpoint(0) never fires.
        if(breakpointAfterInsCount > -1) {
            --breakpointAfterInsCount;
            if(breakpointAfterInsCount == 0) {
                state = State.STEP_INTO;
                breakpointAfterInsCount = -1;
                // The dialog is queued onto the Swing event dispatch thread instead of being shown
                // from the executing thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, "Breakpoint requested", "Breakpoint", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        }
        return result;
    }

    /**
     * Judges a jump or return target by the code around it: address 0 is rejected and any labelled
     * address accepted. Otherwise it is accepted only if the instruction just before it is a jump
     * or call. For example, a return to 5 is accepted when instruction 4 is a CALL.
     */
    private boolean checkJumpAddress(int returnAddress) {
        if(returnAddress == 0)
            return false;
        if(file.getLabel(returnAddress) != null)
            return true;
        // Also gives false when there is no instruction at the previous index.
        Instruction instruction = file.getInstruction(returnAddress - 1);
        if(instruction != null) {
            TokenType tokenType = instruction.getTokens().get(0).getTokenType();
            switch (tokenType) {
                case JUMP:
                case JUMPA:
                case CALL:
                case CALLA:
                    return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public void addListener(MachineStateListener listener) {
        listeners.add(listener);
    }

    /**
     * The listener helpers below forward each event to every registered listener in the order they
     * were added.
     */
    private void startingCommand(int index) {
        for(MachineStateListener listener : listeners)
            listener.startingCommand(index);
    }

    private void doneCommand(int index, String sideEffects) {
        for(MachineStateListener listener : listeners)
            listener.doneCommand(index, sideEffects);
    }

    private void consoleOutput(String output, boolean isOutCommand) {
        for(MachineStateListener listener : listeners)
            listener.consoleOutput(output, isOutCommand);
    }

    private void mark(Color color) {
        for(MachineStateListener listener : listeners)
            listener.markLastInstruction(color);
    }
}
