/*
 * Common calls for taking a snapshot and receiving config.
 */
package com.netease.mobidroid.visual.proxy;

import org.json.JSONObject;

public interface SnapshotProxy {

    void capture();

    String getSnapshot();

    void updateConfig(JSONObject config);

}
