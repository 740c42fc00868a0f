// Stand-in for the host platform: transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
    /** A new transaction: its handle undoes what was written inside it when it is rolled back. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
