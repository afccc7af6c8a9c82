/*
 * Only adapts construction: the engine's Environment is wrapped in a new EnvironmentState, and all
 * other behaviour is inherited from FileManager unchanged.
 */
package com.lanviza.features.cache;

import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.fileManager.FileManager;

/**
 * SessionEngine's name for {@link FileManager}: the files the app attaches to the session.
 */
public class CacheManager extends FileManager {

    public CacheManager(Environment environment) {
        super(new EnvironmentState(environment));
    }
}
