package com.a.a.f;

import android.content.Context;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the J2ME runtime's RecordStore (javax.microedition.rms.RecordStore): numbered
 * records (ids from 1) kept in the file rms_NAME.dat of the app's files directory, laid out as
 * the record count, then each record's length and bytes. Every change rewrites the file.
 */
public class b {

    private final File file;
    private final List<byte[]> records = new ArrayList<>();

    private b(File file) {
        this.file = file;
    }

    private static File fileOf(String name) throws IOException {
        Context c = (Context) MIDlet.getHostContext();
        if (c == null) {
            throw new IOException("no host context");
        }
        return new File(c.getFilesDir(), "rms_" + name + ".dat");
    }

    /** openRecordStore(name, createIfNecessary). */
    public static synchronized b a(String name, boolean create) throws IOException {
        File f = fileOf(name);
        b store = new b(f);
        if (f.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                int n = in.readInt();
                for (int k = 0; k < n; k++) {
                    byte[] r = new byte[in.readInt()];
                    in.readFully(r);
                    store.records.add(r);
                }
            }
        } else if (create) {
            store.save();
        } else {
            throw new IOException("record store not found: " + name);
        }
        return store;
    }

    /** deleteRecordStore(name). */
    public static synchronized void F(String name) throws IOException {
        fileOf(name).delete();
    }

    private void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(records.size());
            for (byte[] r : records) {
                out.writeInt(r.length);
                out.write(r);
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    private byte[] record(int id) throws IOException {
        if (id < 1 || id > records.size()) {
            throw new IOException("invalid record id " + id);
        }
        return records.get(id - 1);
    }

    /** getRecord(id): a copy of the record. */
    public synchronized byte[] aD(int id) throws IOException {
        return record(id).clone();
    }

    /** setRecord(id, data, offset, numBytes). */
    public synchronized void b(int id, byte[] data, int off, int len) throws IOException {
        record(id);
        byte[] r = new byte[len];
        System.arraycopy(data, off, r, 0, len);
        records.set(id - 1, r);
        save();
    }

    /** addRecord(data, offset, numBytes): returns the new record's id. */
    public synchronized int g(byte[] data, int off, int len) throws IOException {
        byte[] r = new byte[len];
        System.arraycopy(data, off, r, 0, len);
        records.add(r);
        save();
        return records.size();
    }

    /** closeRecordStore(): the file already holds every change. */
    public synchronized void ew() throws IOException {
        save();
    }

    /** getNumRecords(). */
    public synchronized int ex() {
        return records.size();
    }
}
