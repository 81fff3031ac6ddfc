/*
 * Stand-in for the Krux analytics SDK's segments callback.
 */
package com.krux.androidsdk.aggregator;

public interface KruxSegments {

    void getSegments(String segments);
}
