/*
 * Handles messages for the plain A/B test mode by passing each one to the empty base handler and
 * then storing its version list.
 */
package com.netease.mobidroid.visual.proxy;

import org.json.JSONObject;

public class ABTestProxy extends BaseProxy {

    private static final String TAG = "ABTestProxy";

    public ABTestProxy(ProxyContext context) {
        super(context);
    }

    @Override
    protected void handleMessage(JSONObject message) {
        super.handleMessage(message);
        handleVersionList(message);
    }
}
