package com.lanviza.features.logs;

import com.lanviza.modules.logs.RedundantLogsFilter;

/**
 * The 002 engine's name for {@link RedundantLogsFilter}.
 */
public class LogFilter extends RedundantLogsFilter {
}
