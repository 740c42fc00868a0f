// Stand-in for the host platform: a transaction's handle; closing a rolled-back handle restores the store.
package kd.bos.db.tx;

import kd.bos.host.DataStore;

/**
 * Closing without markRollback changes nothing here, whereas the real handle commits; a rollback
 * restores the snapshot taken at creation.
 */
public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
