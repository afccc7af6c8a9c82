/*
 * A FileFilter for File.listFiles that keeps the entries whose name begins with a fixed prefix.
 */
package com.lanviza.util.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name starts with the prefix. {@link com.lanviza.utils.PrefixFilenameFilter}
 * is the same rule as a FilenameFilter (one class cannot be both: File.listFiles would be ambiguous).
 */
public class PrefixFileFilter implements FileFilter {
    private final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        // A case-sensitive match on the last name segment only, so a directory is accepted too
        // when its name matches.
        return file.getName().startsWith(prefix);
    }
}
