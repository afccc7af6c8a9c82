package com.lanviza.utils;

import com.lanviza.util.common.FileStore;

/**
 * The 001/003 name of {@link FileStore}.
 */
public class FileUtils extends FileStore {
}
