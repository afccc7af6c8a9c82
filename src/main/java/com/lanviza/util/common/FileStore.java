/*
 * Static whole-file I/O: raw byte writes and reads, UTF-8 text on top of them, Java serialization
 * for objects, and a write through a .tmp sibling that is renamed over the target. readEntireFile
 * and writeEntireFileSafely turn failures into null or false; the other methods pass IOException
 * on to the caller.
 */
package com.lanviza.util.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Whole-file reads and writes for what the SDK keeps in its files dir: event batches, crash
 * screenshots and their parameters.
 */
public class FileStore {

    /**
     * Creates or truncates the file at path; the stream is closed even when write throws, and the
     * exception still propagates.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static String readFile(String path) throws IOException {
        // Decodes the whole file as UTF-8 after reading all of it into memory.
        return new String(readEntireFileRaw(new File(path)), "UTF-8");
    }

    public static byte[] readEntireFileRaw(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, so the file size need not be known; an
            // empty file gives an empty array.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The text of the file, or null when it cannot be read.
     */
    public static String readEntireFile(File file) {
        try {
            return readFile(file.getPath());
        } catch (IOException e) {
            // A missing file and a read error both become null, so callers cannot tell them apart.
            return null;
        }
    }

    public static Object readObject(String path) throws IOException, ClassNotFoundException {
        // Reads one serialized object, the form that the last branch of writeEntireFileSafely
        // writes; ClassNotFoundException propagates when the stored class is not available.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Writes to a temporary file and renames it over the target, so a reader never sees half a
     * file. Bytes and text are written as they are (text as UTF-8), anything else serialized.
     * Returns false when that fails.
     */
    public static boolean writeEntireFileSafely(File file, Object content) {
        // The temp file sits beside the target, e.g. batch.json.tmp for batch.json; one left over
        // from an earlier write is truncated and reused.
        File temp = new File(file.getPath() + ".tmp");
        try {
            if (content instanceof byte[]) {
                writeFile(temp.getPath(), (byte[]) content);
            } else if (content instanceof String) {
                writeFile(temp.getPath(), ((String) content).getBytes("UTF-8"));
            } else {
                // Any other content, null included, goes through Java serialization; a
                // non-Serializable object throws NotSerializableException, an IOException, and so
                // ends in false.
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
                try {
                    out.writeObject(content);
                } finally {
                    out.close();
                }
            }
            // A false from renameTo is returned as it is; only an IOException leads to the delete
            // below.
            return temp.renameTo(file);
        } catch (IOException e) {
            // Removes the partial temp file, so the target keeps its previous content.
            temp.delete();
            return false;
        }
    }
}
