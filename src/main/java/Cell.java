public final class Cell {

    /**
     * Bytes, so displacements lie in -128..127.
     */
    public byte dx;		// meaning of displacement X-axis
    public byte dy;		// meaning of displacement Y-axis
    public int stamp;	// frame the cell was last computed for
    /**
     * Set when dx or dy changed at the last recompute, and read by drawBlock.
     */
    public boolean dirty;
}
