package cz.dorvezo.ali;

/**
 * Base of the Java peers of engine objects. The engine keeps the handle of its own object here;
 * 0 means no engine object is attached.
 */
public class Pointer {
    /** Handle of the engine object, written by the engine. */
    @JNI
    protected long mPointer;

    /**
     * Creates a peer with no engine object attached yet.
     */
    public Pointer() {
    }
}
