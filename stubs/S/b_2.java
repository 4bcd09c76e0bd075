package S;

/** Stand-in for the engine's input connection: counts batch edits, nested ones as one. */
public final class b_2 {
    public int depth;
    public int batchEdits;

    public void beginBatchEdit() {
        depth++;
    }

    public void endBatchEdit() {
        if (--depth == 0) batchEdits++;
    }
}
