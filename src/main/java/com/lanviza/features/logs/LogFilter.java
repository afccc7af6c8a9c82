package com.lanviza.features.logs;

import com.lanviza.modules.logs.RedundantLogsFilter;

/**
 * The engine's name for {@link RedundantLogsFilter}.
 */
public class LogFilter extends RedundantLogsFilter {
}
