import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents the allocated memory (both static and stack), registers and some control registers.
 *
 */
public class Data
{
    private static final int MAX_ENTRIES = 500;
    /**
     * Access-ordered LinkedHashMap with removeEldestEntry works as an LRU cache. Once more than
     * 500 values are held, the least recently used one is dropped. The 501 capacity with a 0.75
     * load factor is an initial size only.
     */
    private static Map<Integer, String> cache = new LinkedHashMap<Integer, String>(501, 0.75f, true)
    {
        @Override
        public boolean removeEldestEntry(Map.Entry<Integer, String> eldest)
        {
            if (size() > MAX_ENTRIES)
            {
                return true;
            }

            return false;
        }
    };

    /**
     * The map is static and not synchronized, so it is shared by every Data instance and assumes
     * single-threaded use.
     */
    private static String cachedIntToString(Integer value)
    {
        String result = cache.get(value);
        if (result == null)
        {
            result = value.toString();
            cache.put(value, result);
        }

        return result;
    }

    /**
     * Clears all the GUI rows
     */
    public void clearGUIRows()
    {
        state.clearGUIRows();
    }

    private AssemblyFile file = AssemblyFile.nullObject;
    public AssemblyFile getFile()
    {
        return file;
    }

    /**
     * Sets the assembly file currently executed - clears the data state.
     */
    public void setFile(AssemblyFile file)
    {
        this.file = file;
        // The register set is fixed per file, and later register access by any other name throws.
        this.allowedRegs = new TreeSet<String>(file.getRegisters());
        this.memorySize = file.getMemorySize();
        // The state is reset after memorySize is updated, so both bounds checks and arrays follow
        // the new file.
        state.reset(memorySize, file.getStackSize());
    }

    /**
     * Returns the current value of the SP register.
     */
    public int getSp()
    {
        return state.getSp();
    }

    /**
     * Changes since the last extractLastInstructionsChange are joined with ", ", for example "SP =
     * 4, FP = 4".
     */
    private void addChange(String change)
    {
        if (lastInstructionsChange.length() == 0)
        {
            lastInstructionsChange = change;
        }

        else
        {
            lastInstructionsChange += ", " + change;
        }
    }

    /**
     * Sets the SP register.
     */
    public void setSp(int sp)
    {
        state.setSp(sp);
        addChange("SP = " + sp);
    }

    /**
     * Returns the current value of the FP register.
     */
    public int getFp()
    {
        return state.fp;
    }

    /**
     * Sets the FP register.
     */
    public void setFp(int fp)
    {
        state.fp = fp;
        addChange("FP = " + fp);
    }

    /**
     * Returns the integer representation of the CMP
     */
    public int getTestResult()
    {
        return state.test_result;
    }

    /**
     * Sets the test result
     */
    public void setTestResult(int test_result)
    {
        state.test_result = test_result;
        addChange("Test Result = " + test_result);
    }

    /**
     * The control that controls the data state.
     */
    private DataState state = new DataState(this);

    /**
     * The amount of memory available.
     */
    private int memorySize;

    /**
     * Sets the value of the memory cell at the given location. Throws an error if the memory location is illegal.
     */
    public void setMem(int index, Integer value)
    {
        if (index < 0 || index >= memorySize)
        {
            throw new Error("Memory is too small for requested cell " + index);
        }

        state.setMem(index, value, Debugger.INSTANCE.getCurrentlyExecutingCommandRow());
        // The logged value goes through getValueWithDefine, so a value with a "T_" define appears
        // by that name.
        addChange("MEM[" + index + "] = " + getValueWithDefine(value));
    }

    /**
     * Returns the value of the memory at the given location. Throws an error if the memory location is illegal.
     */
    public Integer getMem(int index)
    {
        if (index < 0 || index >= memorySize)
        {
            throw new Error("Memory is too small for requested cell " + index);
        }

        // Cell 0 is read as the count of allocated cells, so an index at or past that count is
        // rejected. If cell 0 was never written, state.getMem(0) reads a null entry and fails
        // before this check can run.
        if (index >= state.getMem(0))
        {
            throw new Error("Requested memory cell " + index + " is after last allocated");
        }

        return state.getMem(index);
    }

    /**
     * Sets the value at the given location in the stack.
     */
    public void setStack(int index, int value, String color)
    {
        state.setStack(index, value, Debugger.INSTANCE.getCurrentlyExecutingCommandRow(), color);
        addChange("STACK[" + index + "] = " + getValueWithDefine(value));
    }

    /**
     * Returns the value at the given location in the stack. Throws an error if the location is illegal.
     */
    public Integer getStack(int index)
    {
        // Only cells below SP are readable. The stack holds exactly the values pushed so far.
        if (index < 0 || index >= state.getSp())
        {
            throw new Error("Trying to retrieve stack element at illegal index " + index);
        }

        return state.getStack(index);
    }

    private Set<String> allowedRegs;

    /**
     * Sets the value of the register of the given name.
     */
    public void setRegister(String name, Integer value)
    {
        if (!allowedRegs.contains(name))
        {
            throw new Error("Illegal register " + name);
        }

        state.setRegister(name, value, Debugger.INSTANCE.getCurrentlyExecutingCommandRow());
        addChange(name + " = " + getValueWithDefine(value));
    }

    /**
     * Returns the value of the register of the given name.
     */
    public Integer getRegister(String name)
    {
        if (!allowedRegs.contains(name))
        {
            throw new Error("Illegal register " + name);
        }

        return state.getRegister(name);
    }

    public void push(int value, String color)
    {
        int sp = state.getSp();
        // The value is written at the old SP before SP is raised, so SP always points at the first
        // free cell. With sp = 3, the value goes to STACK[3] and SP becomes 4.
        setStack(sp, value, color);
        setSp(sp + 1);
    }

    public Integer pop()
    {
        int sp = state.getSp();
        // Reading sp - 1 first means getStack rejects a pop on an empty stack before SP is
        // changed.
        Integer res = getStack(sp - 1);
        setSp(sp - 1);
        return res;
    }

    public void call()
    {
        int prevIndex = file.getPrevIndex();
        // The stack receives the index one past the calling instruction, used as the return point.
        // callStack keeps the caller's own index for the call-stack view.
        push(prevIndex + 1, "blue");

        state.callStack.push(prevIndex);
    }

    public Integer ret()
    {
        Integer res = pop();

        // ret still pops the value stack when callStack is empty, so it is not bound to a matching
        // call.
        if (!state.callStack.isEmpty())
        {
            state.callStack.pop();
        }

        return res;
    }

    /**
     * Generates an addressing of an immidiate
     */
    public Addressing generateIMM(final int val)
    {
        return new Addressing()
        {
            public int get()
            {
                return val;
            }

            public void set(int v)
            {
                throw new Error("Can't set immidiate");
            }

            public String toString()
            {
                return "IMM(" + val + ")";
            }
        };
    }

    /**
     * Generates an addressing of direct register access.
     */
    public Addressing generateRegister(final String r)
    {
        return new Addressing()
        {
            public int get()
            {
                return getRegister(r);
            }

            public void set(int v)
            {
                setRegister(r, v);
            }

            public String toString()
            {
                return r;
            }
        };
    }

    /**
     * Generates an addressing of indirect access by a register.
     */
    public Addressing generateIND(Machine machine, final int r)
    {
        return generateINDD(machine, r, 0);
    }

    /**
     * Implements INDD
     */
    public Addressing generateINDD(Machine machine, final int r, final int disp)
    {
        return new Addressing()
        {
            public int get()
            {
                // The address is the int r plus disp, not the value of a register, so the access
                // goes through the same checks as getMem and setMem.
                return getMem(r + disp);
            }

            public void set(int v)
            {
                setMem(r + disp, v);
            }

            public String toString()
            {
                if (disp == 0)
                {
                    return "IND(R" + r + ")";
                }

                return "INDD(R" + r + ", " + disp + ")";
            }
        };
    }

    /**
     * Generates an addressing of the FP register.
     */
    public Addressing generateFP(Machine machine)
    {
        return new Addressing()
        {
            public int get()
            {
                return getFp();
            }

            public void set(int v)
            {
                setFp(v);
            }

            public String toString()
            {
                return "FP";
            }
        };
    }

    /**
     * Generates an addressing of the SP register.
     */
    public Addressing generateSP(Machine machine)
    {
        return new Addressing()
        {
            public int get()
            {
                return getSp();
            }

            public void set(int v)
            {
                setSp(v);
            }

            public String toString()
            {
                return "SP";
            }
        };
    }

    /**
     * Generates an addressing of a stack location relative to the base of the stack.
     */
    public Addressing generateStack(final int addr)
    {
        return new Addressing()
        {
            public int get()
            {
                if (addr < 0)
                {
                    throw new Error("Illegal stack address: " + addr);
                }

                return getStack(addr);
            }

            public void set(int v)
            {
                // Only a negative address is rejected here. Reads are further limited by getStack,
                // while writes go straight to the array.
                if (addr < 0)
                {
                    throw new Error("Illegal stack address: " + addr);
                }

                setStack(addr, v, null);
            }

            public String toString()
            {
                return "STACK(" + addr + ")";
            }
        };
    }

    private String lastInstructionsChange = "";
    /**
     * Returns a description of the values changed by the last instruction.
     */
    public String extractLastInstructionsChange()
    {
        // Reading also clears the log, so each description covers only the instructions since the
        // previous call.
        String temp = lastInstructionsChange;
        lastInstructionsChange = "";
        return temp;
    }

    /**
     * Returns a localized version of the given value. Uses the #defines starting with "T_", so those defines appear by name.
     */
    public String getValueWithDefine(Integer value)
    {
        if (file != AssemblyFile.nullObject)
        {
            String def = file.getReverseDefine(value);
            if (def != null && def.startsWith("T_"))
            {
                return def;
            }
        }

        return cachedIntToString(value);
    }

    /**
     * Returns the machine state as plain text, as DUMP prints it.
     */
    @Override
    public String toString()
    {
        return state.toString();
    }

    public DataState cloneState()
    {
        return new DataState(state);
    }
}
