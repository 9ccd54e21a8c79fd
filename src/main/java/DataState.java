import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

/**
 * This class represents the state of the data.
 *
 */
public class DataState
{
    private static class ValueInfo
    {
        private Integer value;
        private Integer guiTableRow;
        private String color;
    }
    
    /**
     * The data that owns this state.
     */
    final Data data;
    
    /**
     * The memory
     */
    private ValueInfo[] mem;

    /**
     * The stack
     */
    private ValueInfo[] stack;

    /**
     * The current value of the SP register
     */
    private int sp = 0;

    /**
     * The current value of the FP register
     */
    int fp = 0;
    
    int test_result = 0;
    
    Deque<Integer> callStack;

    /**
     * The value of all the registers
     */
    Map<String, ValueInfo> regs;

    /**
     * Creates an empty state.
     */
    public DataState(Data data)
    {
        this.data = data;
        this.callStack = new LinkedList<Integer>();
        this.regs = new HashMap<String, DataState.ValueInfo>();
    }
    
    /**
     * Creates a clone of the given state.
     */
    public DataState(DataState other)
    {
        this.data = other.data;

        // A null cell 0 means nothing was written to memory yet. The clone gets one cell holding
        // 0, so the memory view takes its branch with no table rows.
        if (other.mem[0] == null) // Nothing allocated yet
        {
            this.mem = new ValueInfo[]{ new ValueInfo() };
            mem[0].value = 0;
        }

        else if (other.mem[0].value > 3000) // The memory is too big - to save
            // time just allocate 1
            // cell
        {
            this.mem = new ValueInfo[]{ new ValueInfo() };
            mem[0].value = 0;
            this.memTooBig = true;
        }

        else
        {
            // Cell 0 holds the count of used cells, so copying mem[0] + 1 entries keeps the
            // counter and the used cells. For example, a counter of 5 copies indices 0 to 5. The
            // ValueInfo objects are shared with the source state, not duplicated.
            this.mem = Arrays.copyOf(other.mem, other.mem[0].value + 1);
        }
        
        // Only the live part of the stack, indices 0 to sp-1, is copied, so the clone's stack
        // length equals sp. Later stack writes at or above that length would go past the end of
        // this array.
        this.stack = Arrays.copyOf(other.stack, other.sp);
        this.sp = other.sp;
        this.fp = other.fp;
        this.test_result = other.test_result;
        this.callStack = new LinkedList<Integer>(other.callStack);
        // The register map is copied, since setRegister puts into the live state's map.
        this.regs = new HashMap<String, DataState.ValueInfo>(other.regs);
    }
    
    /**
     * Sets the value of the register of the given name.
     */
    public void setRegister(String reg, Integer value, Integer guiTableRow)
    {
        ValueInfo registerData = new ValueInfo();
        registerData.value = value;
        registerData.guiTableRow = guiTableRow;
        this.regs.put(reg, registerData);
    }
    
    /**
     * Returns the value of the register of the given name.
     */
    public Integer getRegister(String reg)
    {
        ValueInfo registerData = this.regs.get(reg);
        if (registerData == null)
        {
            // An unwritten register reads as 0.
            return 0;
        }
        
        return registerData.value;
    }
    
    /**
     * Sets the current value of the SP register.
     */
    public void setSp(int sp)
    {
        // Clean the stack up to sp
        for (int i = this.sp - 1; i >= sp && i >= 0; i--)
        {
            // Nulled cells make any read above SP fail in getStack rather than return stale
            // values.
            stack[i] = null;
        }

        this.sp = sp;
    }

    /**
     * Returns the current value of the SP register.
     */
    public int getSp()
    {
        return this.sp;
    }
    
    /**
     * Sets the value at the given location in the stack.
     */
    public void setStack(int index, Integer value, Integer guiTableRow, String color)
    {
        ValueInfo stackData = new ValueInfo();
        stackData.value = value;
        stackData.guiTableRow = guiTableRow;
        stackData.color = color;
        stack[index] = stackData;
    }
    
    /**
     * Returns the value at the given location in the stack.
     */
    public Integer getStack(int index)
    {
        return stack[index].value;
    }
    
    /**
     * Sets the value at the given location in the memory.
     */
    public void setMem(int index, Integer value, Integer guiTableRow)
    {
        ValueInfo memData = new ValueInfo();
        memData.value = value;
        memData.guiTableRow = guiTableRow;
        mem[index] = memData;
    }
    
    /**
     * Returns the value at the given location in the memory.
     */
    public Integer getMem(int index)
    {
        return mem[index].value;
    }
    
    /**
     * Clears the GUI rows of the stack, the registers and the memory
     */
    public void clearGUIRows()
    {
        // Clear the stack ...
        for (int i = 0; i < stack.length; i++)
        {
            if (stack[i] == null)
            {
                continue;
            }

            ValueInfo newStackData = new ValueInfo();
            newStackData.value = stack[i].value;
            newStackData.color = stack[i].color;
            stack[i] = newStackData;
        }
        
        // Clear the registers ...
        Map<String, ValueInfo> newRegs = new HashMap<String, ValueInfo>();
        for (Map.Entry<String, ValueInfo> entry : regs.entrySet())
        {
            ValueInfo newRegData = new ValueInfo();
            newRegData.value = entry.getValue().value;
            newRegs.put(entry.getKey(), newRegData);
        }
        regs = newRegs;
        
        // Clear the memory ..
        for (int i = 0; i < mem.length; i++)
        {
            if (mem[i] == null)
            {
                continue;
            }

            ValueInfo newMemData = new ValueInfo();
            newMemData.value = mem[i].value;
            mem[i] = newMemData;
        }
    }
    
    /**
     * Resets the memory and stack sizes.
     */
    public void reset(int memorySize, int stackSize)
    {
        // Allocation failures, such as OutOfMemoryError or a negative size, are rethrown as one
        // Error naming cisc.h.
        try
        {
            this.mem = new ValueInfo[memorySize];
            this.stack = new ValueInfo[stackSize];
        }

        catch (Error e)
        {
            throw new Error("Memory or stack sizes defined in cisc.h are too big");
        }
    }
    
    // A cache for the stack string to make it easier on the VM
    private String cachedStackString = null;

    /**
     * Builds a String representation of the stack as an HTML file.
     */
    public String buildStackString()
    {
        // cachedStackString is never assigned, so the HTML is rebuilt on every call.
        if (this.cachedStackString != null)
        {
            return this.cachedStackString;
        }

        StringBuilder result = new StringBuilder(
                "<html><head><style>body { font-family: 'Segoe UI' } table { border-collapse:collapse; border-spacing: 0px; } table, td { border:1px solid black; }</style></head>");
        result.append("<body><table style='border: 0px'>");

        // With fp equal to sp, FP points just above the top element, so an extra row marks it.
        if (fp == sp)
        {
            result.append("<tr><td style='border: 0px'></td><td style='border: 0px'>FP</td></tr>");
        }

        for (int i = sp - 1; i >= 0; i--)
        {
            // The top row gets no top border unless it is also the only row, index 0.
            if (i > 0 && i == sp - 1)
            {
                result.append("<tr><td style='border-top: 0px'>");
            }

            else
            {
                result.append("<tr><td>");
            }
            String color = stack[i].color;
            Integer row = stack[i].guiTableRow;
            if (row != null)
            {
                result.append("<a href='");
                // Check if we should color the text
                if (color != null)
                {
                    result.append(row);
                    result.append("' style='text-decoration: none; font-weight: bold; color: ");
                    result.append(color).append("'>");
                }

                else
                {
                    result.append(row);
                    result.append("' style='text-decoration: none; color: black'>");
                }
            }

            result.append(stack[i].value);

            if (row != null)
            {
                result.append("</a>");
            }

            result.append("</td>");
            result.append("<td style='border: 0px'>");
            if (i == fp)
            {
                result.append("FP = ");
            }

            result.append(i).append("</td></tr>");
        }

        result.append("</table>Stack");

        result.append("</body></html>");

        return result.toString();
    }
    
    // A caching variable in order to save grief to the VM
    private boolean memTooBig = false;
    private String cachedMemoryAndCallStackString = null;
    /**
     * Builds an HTML representation of the registers, the memory and the call stack. Shows only about the first 10000 memory cells.
     */
    public String buildMemoryAndCallStackString()
    {
        // Once built, the HTML is returned as is. Later changes to this state are not reflected,
        // so this suits clones, which are snapshots.
        if (this.cachedMemoryAndCallStackString != null)
        {
            return this.cachedMemoryAndCallStackString;
        }

        StringBuilder result = new StringBuilder(
                "<html><head><style>body { font-family: 'Segoe UI' } table { border-collapse:collapse; border-spacing: 0px; } table, td { border:1px solid black; }</style></head>");
        result.append("<body><table style='border: 0px'><tr>");

        // I want to show the registers at the top
        result.append("<td style='border: 0px'>");

        StringBuilder namesRow = new StringBuilder("<tr style='background: #D3D3D3'>");
        StringBuilder valuesRow = new StringBuilder("<tr>");
        namesRow.append("<td style='font-weight: bold'>SP</TD>");
        namesRow.append("<td style='font-weight: bold'>FP</TD>");

        valuesRow.append("<td>").append(sp).append("</td>");
        valuesRow.append("<td>").append(fp).append("</td>");

        if (regs.size() != 0)
        {
            for (Map.Entry<String, ValueInfo> entry : regs.entrySet())
            {
                namesRow.append("<td style='font-weight: bold'>").append(entry.getKey());
                namesRow.append("</td>");
                valuesRow.append("<td>");
                ValueInfo regData = entry.getValue();
                if (regData.guiTableRow != null)
                {
                    valuesRow.append("<a href='");
                    valuesRow.append(regData.guiTableRow);
                    valuesRow.append("' style='text-decoration: none; color: black'>");
                }
                valuesRow.append(regData.value);
                if (regData.guiTableRow != null)
                {
                    valuesRow.append("</a>");
                }

                valuesRow.append("</td>");
            }
        }

        else
        {
            result.append("No registers were used");
        }

        // Show the test result
        namesRow.append("<td style='font-weight: bold'>Test Result</td></tr>");
        valuesRow.append("<td>").append(test_result).append("</td></tr>");

        // Continue with the memory
        result.append("<table style='border: 0px'>");
        result.append(namesRow);
        result.append(valuesRow).append("</table></td>");
        result.append("</tr><tr><td  style='border: 0px'>");

        if (mem[0] != null)
        {
            if (!memTooBig)
            {
                result.append("<p>Memory (").append(mem[0].value).append(" cells used):<br>");
            }

            // The loop stops at the smaller of the used-cell counter and the array length, so a
            // counter larger than the array cannot index past it.
            int i = 0, upperBound = Math.min(mem[0].value, mem.length);
            result.append("<table style='border: 0px;'>");

            // Cell 0 is drawn as a gray counter cell, so a table is written only when there is at
            // least one real cell.
            if (upperBound > 1)
            {
                appendHeader(result);

                // Get the memory cells
                result.append(
                        "<tr><td style='background: #D3D3D3; font-weight: bold'>0</td><td style='background: gray'>");
                int curLine = 1;
                for (i = 1; i < upperBound; i++)
                {
                    // Each table row holds ten cells. A row starts at every multiple of 10 and is
                    // labeled with its first index.
                    if (i % 10 == 0) // Show ony 10 cells each line
                    {
                        // Output stops at the first row boundary past 10000, at i = 10010, so
                        // about 10000 cells are shown.
                        if (i > 10000) // Too big, show only the first 10k
                        {
                            break;
                        }

                        // Print out a new header
                        if (curLine % 10 == 0)
                        {
                            appendHeader(result);
                        }

                        curLine++;

                        result.append("</tr><tr><td style='background: #D3D3D3; font-weight: bold'>");
                        result.append(i).append("</td>");
                    }

                    String valueWithDefine = "null";
                    String extraStyle = "";
                    Integer row = null;
                    if (mem[i] != null)
                    {
                        row = mem[i].guiTableRow;
                        valueWithDefine = getValueWithDefine(mem[i].value);
                        // Values shown by a "T_" define name are drawn in blue and keep that color
                        // inside the link.
                        if (valueWithDefine.startsWith("T_"))
                        {
                            extraStyle = " style='color: blue'";
                        }
                    }

                    result.append("<td").append(extraStyle).append(">");

                    if (row != null)
                    {
                        result.append("<a href='").append(row);
                        result.append("' style='text-decoration: none");
                        if (extraStyle.isEmpty())
                        {
                            result.append("; color: black");
                        }
                        result.append("'>");
                    }

                    result.append(valueWithDefine);

                    if (row != null)
                    {
                        result.append("</a>");
                    }

                    result.append("</td>");
                }
            }

            result.append("</tr></table></p>");

            if (memTooBig)
            {
                result.append("Sorry, memory is too big for me...");
            }
            result.append("</td></tr></table>");
        }

        if (!callStack.isEmpty())
        {
            result.append("<p>Call Stack:<br>");
            boolean firstTime = true;
            AssemblyFile file = data.getFile();
            for (int index : callStack)
            {
                if (firstTime)
                {
                    result.append("&nbsp; > ");
                    firstTime = false;
                }

                else
                {
                    result.append("<br>&nbsp;&nbsp; - ");
                }

                // Entries are listed in Deque iteration order. Because call pushes onto the front,
                // the most recent call is printed first with the ">" marker.
                result.append(file.getInstruction(index));
            }
            result.append("</p>");
        }

        result.append("</body></html>");

        this.cachedMemoryAndCallStackString = result.toString();
        return this.cachedMemoryAndCallStackString;
    }

    /**
     * Builds a plain text representation of the state: SP, FP, the test result, the registers of
     * the file, the used memory cells and the stack cells below SP.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("SP = " + sp + ", FP = " + fp + ", Test Result = " + test_result);
        String separator = "\n";
        for (String reg : new TreeSet<String>(data.getFile().getRegisters()))
        {
            result.append(separator).append(reg).append(" = ").append(getValueWithDefine(getRegister(reg)));
            separator = ", ";
        }

        // Cell 0 counts the used memory cells, as in the memory view
        appendCells(result, "MEM", mem, mem[0] == null ? 0 : Math.min(mem[0].value, mem.length));
        appendCells(result, "STACK", stack, sp);
        return result.toString();
    }

    private void appendCells(StringBuilder result, String name, ValueInfo[] cells, int count)
    {
        for (int i = 0; i < count; i++)
        {
            result.append(i == 0 ? "\n" : ", ").append(name).append("[").append(i).append("] = ");
            result.append(cells[i] == null ? "null" : getValueWithDefine(cells[i].value));
        }
    }

    private void appendHeader(StringBuilder result)
    {
        result.append("<tr style='background: #D3D3D3'><td></td>");
        for (int i = 0; i < 10; i++)
        {
            result.append("<td style='padding: 10px; font-weight: bold'><center>");
            result.append(i);
            result.append("</center></td>");
        }

        result.append("</tr>");
    }

    /**
     * Returns a localized version of the given value. Uses the #defines starting with "T_", so those defines appear by name.
     */
    public String getValueWithDefine(Integer value)
    {
        AssemblyFile file = data.getFile();
        if (file != AssemblyFile.nullObject)
        {
            String def = file.getReverseDefine(value);
            if (def != null && def.startsWith("T_"))
            {
                return def;
            }
        }

        // Unlike Data, this method skips the int-to-string cache.
        return String.valueOf(value);
    }
}
