/**
 * Represenets an Addressing structure.
 *
 */
public interface Addressing
{
    /**
     * Returns the addressed value.
     */
    public int get();

    /**
     * Sets the value of the addressed value.
     */
    public void set(int v);
}
