/*
 * Keeps one byte record in a named MIDP record store. The constructor points out at an in-memory
 * buffer; open() loads record 1 into in, and close() writes everything written to out as that
 * record. Each call opens the store and closes it again in a finally block, so no store handle is
 * held between calls. While the store has no records, open() returns false and leaves in unset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved record, kept as record 1 of the record store of the given name. open() reads it
 * through in; what is written to out replaces it on close().
 */
public final class SaveStore
{
    public DataInputStream in;
    public DataOutputStream out;
    private final String name;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public SaveStore(String name)
    {
        this.name = name;
        this.out = new DataOutputStream(this.buffer);
    }

    public final boolean open() throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(this.name, true);
        try
        {
            if (store.getNumRecords() == 0) return false;
            this.in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return true;
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public final void close() throws RecordStoreException
    {
        byte[] data = this.buffer.toByteArray();
        RecordStore store = RecordStore.openRecordStore(this.name, true);
        try
        {
            // The first save adds the record; once one exists, later saves overwrite record 1
            // instead of adding more.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
