/*
 * A read-only answer: whether distribution is on, and whether and where an update can be
 * downloaded.
 */
package com.lanviza;

/**
 * The service's answer about the distribution of this app build.
 */
public interface DistributionStatus {

    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
