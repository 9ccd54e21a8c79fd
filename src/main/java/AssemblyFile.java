/*
 * Loads an assembly program from a source file and its includes into one flat list of
 * instructions, then hands them out one at a time to a caller that can also jump by label or by
 * index. Parsing groups tokens into instructions that end at a semicolon. Each instruction is
 * numbered by a running address that always equals the list's size at that moment. On the way, the
 * parser handles defines, includes, nested local label blocks, label definitions and constant
 * arithmetic. A header whose name contains cisc.h is read as C instead, for the memory and stack
 * sizes and the register names. After every file is loaded, the constructor expands define names
 * inside instructions, and the navigation methods then move a single shared index cursor.
 */
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class AssemblyFile {
    /**
     * Built through the private constructor, so it holds no instructions and only the default R0
     * to R15 register names. getInstruction() on it throws from the empty list, while
     * getInstruction(int) returns null.
     */
    public static final AssemblyFile nullObject = new AssemblyFile() {};
    
    /**
     * Instructions in address order. The position of each one equals its address, because address
     * is bumped exactly when an instruction is appended here.
     */
    private List<Instruction> contents = new ArrayList<>();
    /**
     * Maps each instruction to the innermost local label block that was open when its semicolon
     * was read. Instructions outside any block have no entry and see only global labels.
     */
    private Map<Instruction, LocalLabelsBlock> localLabelsBlocks = new HashMap<>();
    private Map<String, Integer> globalLabelsAddresses = new HashMap<>();
    /**
     * Reverse of the label definitions, for lookups by address. When two labels sit on one
     * address, the one defined later wins.
     */
    private Map<Integer, String> labeledAddresses = new HashMap<>();
    /**
     * Cursor to the next instruction to hand out. The main marker sets it during loading, so
     * reading starts at main's first instruction.
     */
    private int index = 0;
    private int prevIndex = 0;
    private Map<String, String> defines = new HashMap<>();
    /**
     * Numeric value back to the define name. If two defines share a value, the one read later
     * replaces the earlier one.
     */
    private Map<Integer, String> reverseNumericDefines = new HashMap<>();
    /**
     * Address the next completed instruction will get, which is also where a label defined right
     * now points.
     */
    private int address = 0;
    /**
     * Replaced as a whole when a cisc.h header is read, even if that header yields no names.
     */
    private Set<String> registers;
    /**
     * Default 0x100000 (1,048,576) unless a cisc.h header defines RAM_SIZE. A size form that
     * parseSize does not accept sets it to -1.
     */
    private int memorySize = 0x100000;
    /**
     * Same default and rules as memorySize, driven by STACK_SIZE.
     */
    private int stackSize = 0x100000;
    
    /**
     * Sets the default register set of sixteen names, R0 through R15. Both the public constructor
     * and the null object start here.
     */
    private AssemblyFile(){
        registers = new HashSet<>();
        for (int i = 0; i < 16; i++){
            registers.add("R" + i);
        }
    }
    /**
     * Loading must finish before expansion, because defines from included files are only known
     * once addFile returns.
     */
    public AssemblyFile(String filename) throws IOException {
        this();
        addFile(null, filename);
        // replace tokens that name a define with the parsed tokens of its definition
        Parser parser = new Parser();
        // Stepping back after a replacement makes the next call return the same instruction, so it
        // is rescanned until none of its tokens names a define. A define whose body names another
        // define is therefore expanded in turn: with A defined as B and B as 7, an instruction
        // holding A becomes B, then 7.
        for (ListIterator<Instruction> it = contents.listIterator(); it.hasNext();){
            Instruction ins = it.next();
            List<TokenInstance> tokens = ins.getTokens();
            for (TokenInstance tok: tokens){
                if (tok.getTokenType() == TokenType.STRING){
                    String def = defines.get(tok.getValue().toString());
                    if (def != null){
                        List<TokenInstance> parsedDef = parser.parse(new StringReader(def));
                        // A fresh list is built and installed with setTokens because the inner
                        // loop is still iterating the old list, and the break leaves that loop
                        // before it sees the change.
                        List<TokenInstance> newTokens = new ArrayList<>(tokens);
                        // indexOf and remove both act on the first token equal to tok, so the
                        // parsed definition lands where that token was.
                        int index = newTokens.indexOf(tok);
                        newTokens.remove(tok);
                        newTokens.addAll(index, parsedDef);
                        ins.setTokens(newTokens);    
                        it.previous();
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Reads one file's tokens in a single pass, growing curIns until a semicolon closes it and
     * routing preprocessor tokens to the helpers below. The local label stack belongs to this call
     * only, so each file starts with no open block, and blocks still open at its end are dropped.
     * Paths resolve against parent, which is the including file's directory, or against the
     * working directory when parent is null.
     */
    private void addFile(File parent, String filename) throws IOException {
        Parser parser = new Parser();
        File file = new File(parent, filename);
        List<TokenInstance> tokens = parser.parse(new FileReader(file));
        String curFileName = file.getName();
        String curFullPath = file.getAbsolutePath();
        Instruction curIns = null;
        List<String> includes = new ArrayList<>();
        Deque<LocalLabelsBlock> localLabelsBlocks = new LinkedList<>();
        for (ListIterator<TokenInstance> it = tokens.listIterator(); it.hasNext();){
            TokenInstance token = it.next();
            TokenType type = token.getTokenType();
            switch (type){
                case BEGIN_LOCAL_LABELS:
                    preprocessBeginLocalLabels(curIns, localLabelsBlocks, it);
                    break;
                case END_LOCAL_LABELS:
                    preprocessEndLocalLabels(curIns, localLabelsBlocks);
                    break;
                // The main marker drops any pending tokens and points the cursor at the next
                // address, so reading begins at main rather than at the first stored instruction.
                case MAIN_FUNC:
                    curIns = null;
                    index = address;
                    break;
                // Braces end any partial instruction without storing it, so tokens collected since
                // the last semicolon are discarded.
                case LCB:
                case RCB:
                    curIns = null;
                    break;
                case LABEL_DEF:
                    preprocessLabelDefinition(localLabelsBlocks, token);
                    break;
                case INCLUDE:
                    String result = preprocessInclude(it);
                    if (result != null){
                        includes.add(result);
                    }
                    break;
                case DEFINE:
                    preprocessDefine(it);
                    break;
                // Only a semicolon stores an instruction, and the semicolon is kept as its last
                // token. A semicolon with nothing before it stores nothing and does not advance
                // the address.
                case SEMI:
                    if (curIns != null){
                        curIns.addToken(token);
                        address++;
                        contents.add(curIns);
                        LocalLabelsBlock deepestLocalLabelBlock = localLabelsBlocks.peek();
                        // remember the innermost local label block this instruction belongs to
                        if (deepestLocalLabelBlock != null){
                            this.localLabelsBlocks.put(curIns, deepestLocalLabelBlock);
                        }
                    }
                    curIns = null;
                    break;
                    // note we're falling through from PLUS, MINUS, MUL, DIV to the default: case
                case PREPROCESS_PLUS:
                case PREPROCESS_MINUS:
                case PREPROCESS_MUL:
                case PREPROCESS_DIV:
                    // When the fold succeeds, the result has replaced the left operand and the
                    // right operand is consumed. Otherwise control falls into default, which
                    // stores the operator as an ordinary token.
                    if (preprocessArithmetic(curIns.getTokens(), it, type)){
                        break;
                    }
                default:
                    // Any other token opens an instruction if none is pending, stamped with the
                    // current address and the file's names.
                    if (curIns == null){
                        curIns = new Instruction(address, curFullPath, curFileName);
                    }
                    curIns.addToken(token);
            }
        }
        // Includes are loaded only after this whole file, so their instructions take addresses
        // after this file's, and their defines are not yet known while this file's own defines are
        // folded.
        for (String include: includes){
            // Any name containing cisc.h is read as a C header for sizes and registers and adds no
            // instructions.
            if (include.contains("cisc.h")){
                this.parseCiscHeader(file.getParentFile(), include);
                continue;
            }
            addFile(file.getParentFile(), include);
        }
    }   
    
    /**
     * This reads a size that is either a bare INT or a unit macro with one int argument. For
     * example, Kilo(4) gives 4096. Any other form returns -1.
     */
    private int parseSize(ListIterator<TokenInstance> it){
        TokenInstance token = it.next();
        switch (token.getTokenType()){
            case INT:
                return (Integer) token.getValue();
            case STRING:
                String str = token.getValue().toString();
                // The int is read before the unit name is checked, so an unrecognised unit still
                // consumes its parenthesised argument and then returns -1.
                Machine.checkToken(it, TokenType.LP);
                int val = (Integer)Machine.checkToken(it, TokenType.INT).getValue();
                Machine.checkToken(it, TokenType.RP);
                if (str.startsWith("Bytes")){
                    return val;
                }
                // a size past the int range throws ArithmeticException instead of wrapping around
                if (str.startsWith("Kilo")){
                    return Math.multiplyExact(val, 1024);
                }
                // Matching is by prefix, so Mega(2) gives 2 * 1048576 = 2097152.
                if (str.startsWith("Mega")){
                    return Math.multiplyExact(val, 1024*1024);
                }
                // 1024*1024*1024 is 1073741824, which still fits an int, so Giga(1) works while
                // Giga(2) overflows and throws.
                if (str.startsWith("Giga")){
                    return Math.multiplyExact(val, 1024*1024*1024);
                }
        }
        return -1;
    }
    
    /**
     * Scans a C header for two things: RAM_SIZE and STACK_SIZE defines, which set memorySize and
     * stackSize, and the member names inside typedef bodies, which become the register set. All
     * other tokens pass through unused.
     */
    private void parseCiscHeader(File parent, String file) throws IOException{
        Parser parser = new Parser();
        parser.keepCStuff();
        List<TokenInstance> parsed = parser.parse(new FileReader(new File(parent, file)));
        boolean inTypedef = false;
        Set<String> regs = new HashSet<>();
        for (ListIterator<TokenInstance> it = parsed.listIterator(); it.hasNext();){
            TokenInstance token = it.next();
            switch (token.getTokenType()){
                case DEFINE:
                    // Any Error while reading a define is swallowed and that define skipped, so a
                    // malformed one does not stop the scan. Defines other than the two sizes leave
                    // their value tokens to the outer loop, which ignores them unless they match a
                    // case here.
                    try {
                        TokenInstance strToken = Machine.checkToken(it, TokenType.STRING);
                        switch (strToken.getValue().toString()){
                            case "RAM_SIZE":
                                memorySize = parseSize(it);
                                break;
                            case "STACK_SIZE":
                                stackSize = parseSize(it);
                                break;
                        }
                    } catch (Error e){
                        break;
                    }
                    break;
                // The flag stays set until the next closing brace, so only declarations inside a
                // typedef body are taken as registers.
                case TYPEDEF:
                    inTypedef = true;
                    break;
                case RCB:
                    inTypedef = false;
                    break;
                case C_TYPE:
                    if (inTypedef){
                        // Reads a declaration's comma-separated names up to its semicolon,
                        // upper-cased, so int r0, r1; adds R0 and R1.
                        while (true){
                            TokenInstance varToken = Machine.checkToken(it, TokenType.STRING);
                            regs.add(varToken.getValue().toString().toUpperCase());
                            TokenInstance nextToken = Machine.checkToken(it, TokenType.COMMA, TokenType.SEMI);
                            if (nextToken.getTokenType() == TokenType.SEMI){
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        // Each of these five names is dropped only if the parsed member text matches it exactly,
        // brackets included.
        regs.remove("MEM[RAM_SIZE]");
        regs.remove("STACK[STACK_SIZE]");
        regs.remove("FP");
        regs.remove("SP");
        regs.remove("TEST_RESULT");
        registers = regs;
    }
    
    /**
     * A label points at the address the next instruction will get, so a label placed before an
     * instruction resolves to that instruction. The innermost block is tried first and passes the
     * name up to its parents. Only a name that no open block declares becomes global, where a
     * redefinition overwrites the old address.
     */
    private void preprocessLabelDefinition(Deque<LocalLabelsBlock> localLabelsBlocks, TokenInstance token){
        boolean added = false;
        LocalLabelsBlock deepestLocalLabelBlock = localLabelsBlocks.peek();
        String labelStr = token.getValue().toString();
        if (deepestLocalLabelBlock != null){
            added = deepestLocalLabelBlock.addLabel(labelStr, address);
        }
        // if the label wasn't declared at an earlier level, just store it as a global one
        if (!added){
            globalLabelsAddresses.put(labelStr, address);
        }
        labeledAddresses.put(address, labelStr);
    }
    
    /**
     * Closes the innermost block. It must come between instructions, and closing with no block
     * open raises an Error in place of the deque's NoSuchElementException.
     */
    private void preprocessEndLocalLabels(Instruction curIns, Deque<LocalLabelsBlock> localLabelsBlocks) throws Error{
        if (curIns != null){
            throw new Error("Can't end local blocks in the middle of an instruction");
        }
        try {
            localLabelsBlocks.pop();
        } catch (NoSuchElementException exc){
            throw new Error("Local label was not defined");
        }
    }
    
    /**
     * Reads the declared names, as in a, b, c;, then pushes a new block. Declaring only reserves
     * the names here; their addresses are filled in later by preprocessLabelDefinition.
     */
    private void preprocessBeginLocalLabels(Instruction curIns, Deque<LocalLabelsBlock> localLabelsBlocks, Iterator<TokenInstance> it) throws Error{
        if (curIns != null){
            throw new Error("Can't begin local blocks in the middle of an instruction");
        }
        List<String> declaredLabels = new ArrayList<>();
        while (true){
            TokenInstance labelToken = Machine.checkToken(it, TokenType.STRING);
            declaredLabels.add(labelToken.getValue().toString());
            TokenInstance sepToken = Machine.checkToken(it, TokenType.COMMA, TokenType.SEMI);
            boolean moreLabels;
            switch (sepToken.getTokenType()){
                case SEMI:
                    moreLabels = false;
                    break;
                case COMMA:
                    moreLabels = true;
                    break;
                default:
                    throw new Error("Shouldn't get here");
            }
            if (!moreLabels) {
                break;
            }
        }
        // The new block's parent is the innermost open block, none at the outermost level.
        LocalLabelsBlock block = new LocalLabelsBlock(declaredLabels);
        block.parentBlock = localLabelsBlocks.peek();
        localLabelsBlocks.push(block);
    }
    
    /**
     * Returns the file name for addFile to load after the current file, or null, which the caller
     * skips.
     */
    private String preprocessInclude(Iterator<TokenInstance> it){
        TokenInstance nextToken = Machine.checkToken(it, TokenType.STRING);
        String str = nextToken.getValue().toString();
        // ignore system-level includes
        if (!str.startsWith("<")){
            return str;
        }
        return null;
    }
    
    /**
     * An INT token gives its value. A STRING is looked up among the defines read so far and
     * parsed, so an unknown name or a non-numeric body throws NumberFormatException.
     */
    private int getIntegerDirectOrFromDefine(TokenInstance token){
        switch (token.getTokenType()){
            case INT:
                return (Integer)token.getValue();
            case STRING:
                return Integer.parseInt(defines.get(token.getValue().toString()));
            default:
                throw new Error("Syntax error in define, int or string expected, instead: " + token);
        }
    }
    
    /**
     * The body is every token on the same source line as the name, stored as joined text. Numeric
     * bodies also go into the reverse map, and a three-token body of operand, operator, operand is
     * folded so its text is replaced by the result. Any failure, including one thrown while
     * folding, is printed and loading continues with whatever was already stored.
     */
    private void preprocessDefine(ListIterator<TokenInstance> it) {
        try {
            TokenInstance leftToken = Machine.checkToken(it, TokenType.STRING);
            List<TokenInstance> rightTokens = new ArrayList<>();
            int lineNumber = leftToken.getLineNumber();
            while (it.hasNext()){
                TokenInstance rightToken = it.next();
                if (rightToken.getLineNumber() != lineNumber){
                    // the first token past the line is stepped back to let the main loop see it
                    it.previous();
                    break;
                }
                rightTokens.add(rightToken);
            }
            String left = leftToken.getValue().toString();
            String right = Instruction.getTokensString(rightTokens);
            defines.put(left, right);
            try {
                int rightInt = Integer.parseInt(right);
                reverseNumericDefines.put(rightInt, left);
            } catch (NumberFormatException exc) {
                // take care of cases like "#define BLAH 5 + 3" or "#define HADES A - 1"
                if (rightTokens.size() == 3){
                    int num1 = getIntegerDirectOrFromDefine(rightTokens.get(0));
                    int num2 = getIntegerDirectOrFromDefine(rightTokens.get(2));
                    int result;
                    switch (rightTokens.get(1).getTokenType()){
                        case PREPROCESS_PLUS:
                            result = num1 + num2;
                            break;
                        case PREPROCESS_MINUS:
                            result = num1 - num2;
                            break;
                        case PREPROCESS_MUL:
                            result = num1 * num2;
                            break;
                        case PREPROCESS_DIV:
                            result = num1 / num2;
                            break;
                        default:
                            throw new Error("Syntax error in definition: " + right);
                    }
                    reverseNumericDefines.put(result, left);
                    defines.put(left, String.valueOf(result));
                }
            } 
            
        } catch (Throwable t){
            System.err.println("Problem processing #define");
            t.printStackTrace();
        }
    }
    
    /**
     * This folds a binary operator at parse time. The left operand is the last token already in
     * the instruction, and the right operand is the next token in the stream, which is consumed.
     * It returns false when the operands are not foldable, and then the right operand is left in
     * the stream.
     */
    private boolean preprocessArithmetic(List<TokenInstance> curTokens, ListIterator<TokenInstance> it, 
            TokenType type){
        TokenInstance ch1 = curTokens.get(curTokens.size()-1);
        TokenInstance ch2 = it.next();
        // a char with an int folds in the type of the first operand, so 'a' + 1 gives 'b'
        if (ch1.getTokenType() == TokenType.CHAR && ch2.getTokenType() == TokenType.INT){
            ch2 = new TokenInstance(TokenType.CHAR, (char) (int) (Integer) ch2.getValue());
        } else if (ch1.getTokenType() == TokenType.INT && ch2.getTokenType() == TokenType.CHAR){
            // For example, 10 + '0' turns '0' into INT 48 and folds to 58.
            ch2 = new TokenInstance(TokenType.INT, (int) (Character) ch2.getValue());
        }
        // precompute character operations
        if (ch1.getTokenType() == TokenType.CHAR && ch2.getTokenType() == TokenType.CHAR){
            curTokens.remove(ch1);
            switch(type){
                case PREPROCESS_PLUS:
                    // 'A' + ' ' adds code points 65 and 32 to give 97, rebuilt as the CHAR token
                    // 'a'. A result that is not a valid code point makes Character.toChars throw.
                    curTokens.add(TokenType.CHAR.match("'" + 
                        Character.toChars(((Character)ch1.getValue()) + ((Character)ch2.getValue()))[0] + "'"));
                    break;
                case PREPROCESS_MINUS:
                    curTokens.add(TokenType.CHAR.match("'" + 
                        Character.toChars(((Character)ch1.getValue()) - ((Character)ch2.getValue()))[0] + "'"));
                    break;
                case PREPROCESS_MUL:
                    curTokens.add(TokenType.CHAR.match("'" + 
                        Character.toChars(((Character)ch1.getValue()) * ((Character)ch2.getValue()))[0] + "'"));
                    break;
                case PREPROCESS_DIV:
                    curTokens.add(TokenType.CHAR.match("'" + 
                        Character.toChars(((Character)ch1.getValue()) / ((Character)ch2.getValue()))[0] + "'"));
                    break;
            }
            return true;
            
        }
        // Integer results wrap on overflow, and division by zero throws ArithmeticException. The
        // result is rebuilt by matching its decimal text as an INT token.
        if (ch1.getTokenType() == TokenType.INT && ch2.getTokenType() == TokenType.INT){
            curTokens.remove(ch1);
            switch(type){
                case PREPROCESS_PLUS:
                    curTokens.add(TokenType.INT.match(String.valueOf(
                        ((Integer)ch1.getValue()) + ((Integer)ch2.getValue()))));
                    break;
                case PREPROCESS_MINUS:
                    curTokens.add(TokenType.INT.match(String.valueOf(
                        ((Integer)ch1.getValue()) - ((Integer)ch2.getValue()))));
                    break;
                case PREPROCESS_MUL:
                    curTokens.add(TokenType.INT.match(String.valueOf(
                        ((Integer)ch1.getValue()) * ((Integer)ch2.getValue()))));
                    break;
                case PREPROCESS_DIV:
                    curTokens.add(TokenType.INT.match(String.valueOf(
                        ((Integer)ch1.getValue()) / ((Integer)ch2.getValue()))));
                    break;
            }
            return true;
        }
        // The caller then stores the operator as a plain token, and the stepped-back operand is
        // read again on the loop's next step.
        it.previous();
        return false;
    }
    
    /**
     * Index of the instruction most recently returned by getInstruction(). Jumps and reset do not
     * change it.
     */
    public int getPrevIndex(){
        return prevIndex;
    }
    
    public int getNextIndex(){
        return index;
    }
    
    /**
     * Returns the instruction at the cursor and advances the cursor. Reading past the end throws
     * IndexOutOfBoundsException from the list.
     */
    public Instruction getInstruction(){
        prevIndex = index;
        return contents.get(index++);
    }
    
    /**
     * Reads without moving the cursor. An index at or past the end gives null, while a negative
     * one throws.
     */
    public Instruction getInstruction(int index){
        if (index >= contents.size()){
            return null;
        }
        return contents.get(index);
    }
    
    /**
     * An unknown label throws before the cursor changes.
     */
    public void jump(String label, Instruction instruction){
        index = getAddressOfLabel(label, instruction);
    }
    
    /**
     * An index at or past the end is refused and the cursor stays where it was. Negative values
     * are not checked.
     */
    public boolean jump(int index){
        if (index >= contents.size()){
            return false;
        }
        this.index = index;
        return true;
    }
    
    public String getLabel(int address){
        return labeledAddresses.get(address);
    }
    
    /**
     * Searches the instruction's innermost block and its parents, then the global labels, so a
     * local name hides a global one with the same name. A result of -1 from the block search means
     * the name was not found in any block on that chain.
     */
    public int getAddressOfLabel(String label, Instruction instruction){
        // first, see if it's inside a local label block
        LocalLabelsBlock localLabelsBlock = localLabelsBlocks.get(instruction);
        Integer address = -1;
        if (localLabelsBlock != null){
            address = localLabelsBlock.getLabelAddress(label);
        }
        // else just look for it as a global label
        if (address == -1){
            address = globalLabelsAddresses.get(label);
            if (address == null){
                throw new Error("Label " + label + " wasn't found");
            }
        }
        return address;
    }
    /**
     * @return a string of the token instances as 1 string parsed from definition
     */
    public String getDefine(String def){
        return defines.get(def);
    }
    
    /**
     * @return the name defined with this numeric value, null if there is none
     */
    public String getReverseDefine(Integer val){
        return reverseNumericDefines.get(val);
    }
    
    /**
     * Moves the cursor to the first stored instruction, which need not be the main entry set
     * during loading. prevIndex is left as it was.
     */
    public void reset(){
        index = 0;
    }
    
    public Set<String> getRegisters(){
        return registers;
    }
    
    public int getMemorySize(){
        return memorySize;
    }
    
    public int getStackSize(){
        return stackSize;
    }
    /**
     * Represents a block of local labels
     */
    private static class LocalLabelsBlock {
        /**
         * Names this block reserves. A label definition binds here only if its name is in this
         * list.
         */
        private final List<String> declaredLabels;
        /**
         * Addresses filled in as declared labels are defined. A second definition of the same name
         * overwrites the first.
         */
        private Map<String, Integer> labelsAddresses = new HashMap<>();
        /**
         * Enclosing block, set by preprocessBeginLocalLabels after construction, and null for an
         * outermost block.
         */
        private LocalLabelsBlock parentBlock = null;

        public LocalLabelsBlock(List<String> declaredLabels) {
            this.declaredLabels = declaredLabels;
        }
        /**
         * Gets the address of this label
         * @return -1 if none was found
         */
        public Integer getLabelAddress(String label){
            // The lookup walks up the parents recursively, and the first block holding the name
            // wins.
            Integer address = labelsAddresses.get(label);
            if (address == null){
                if (parentBlock == null){
                    return -1;
                }
                return parentBlock.getLabelAddress(label);
            }
            return address;
        }
        /**
         * @return true if the label has been successfully declared at this level
         */
        public boolean addLabel(String label, int address){
            // A name not declared here is passed up the chain, so a label reserved by an outer
            // block but defined inside an inner one is stored in the outer block.
            if (!declaredLabels.contains(label)){
                if (parentBlock == null){
                    return false;
                }
                return parentBlock.addLabel(label, address);
            }
            labelsAddresses.put(label, address);
            return true;
        }
    }
}
