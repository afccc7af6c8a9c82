/*
 * Adapts a File-based prefix rule to the name-based FilenameFilter callback by rebuilding each
 * candidate File from its directory and name.
 */
package com.lanviza.utils;

import com.lanviza.util.files.PrefixFileFilter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * {@link PrefixFileFilter}'s rule as a FilenameFilter.
 */
public class PrefixFilenameFilter implements FilenameFilter {
    private final PrefixFileFilter filter;

    public PrefixFilenameFilter(String prefix) {
        filter = new PrefixFileFilter(prefix);
    }

    @Override
    public boolean accept(File dir, String name) {
        return filter.accept(new File(dir, name));
    }
}
