/*
 * Callback that receives the DistributionStatus requested through checkDistributionStatus.
 */
package com.lanviza;

public interface DistributionStatusListener {

    void onResponse(DistributionStatus status);
}
