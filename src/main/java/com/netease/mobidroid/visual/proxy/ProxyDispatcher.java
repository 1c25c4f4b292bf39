/*
 * Picks one proxy from the app key when built and forwards calls to it; with no matching key, most
 * calls do nothing. Snapshots are applied through an ABTestVisualProxy in every case. release()
 * restores views through clearVariables and drops the proxy and context.
 */
package com.netease.mobidroid.visual.proxy;

import com.netease.mobidroid.PageUpdater;
import com.netease.mobidroid.SdkConfig;

import org.json.JSONObject;

public class ProxyDispatcher implements SnapshotProxy {

    private static final String TAG = "VisualDebugProxy";

    private BaseProxy proxy;

    private ProxyContext context;

    public ProxyDispatcher(ProxyContext context) {
        this.context = context;
        createProxy();
    }

    /**
     * The key is read only here, so a later change does not switch proxies; keys other than the
     * three below leave the proxy null.
     */
    private void createProxy() {
        String appKey = SdkConfig.getInstance().getAppKey();

        if ("abtest".equals(appKey)) {
            proxy = new ABTestProxy(context);
        } else if ("abtest_visual".equals(appKey)) {
            proxy = new ABTestVisualProxy(context);
        } else if ("visual".equals(appKey)) {
            proxy = new VisualProxy(context);
        }
    }

    @Override
    public void capture() {}

    public void handleSnapshotResponse(String json) {
        // Without an active proxy, snapshots are applied through an A/B test visual proxy; another
        // kind of proxy has no snapshot to apply, so a visual one applies it without replacing it
        if (proxy == null) {
            proxy = new ABTestVisualProxy(context);
        }
        (proxy instanceof ABTestVisualProxy ? (ABTestVisualProxy) proxy : new ABTestVisualProxy(context)).applySnapshot(json);
    }

    public ProxyContext getContext() {
        return context;
    }

    @Override
    public String getSnapshot() {
        // Null when no proxy exists.
        return proxy != null ? proxy.getSnapshot() : null;
    }

    public void handleVersionList(JSONObject message) {
        if (proxy != null) {
            // Unlike BaseProxy.handleVersionList, this passes ignoreData false, so the message is
            // also applied as variables.
            proxy.onVersionChange(message, false);
        }
    }

    public void reloadPage() {
        if (context.activity != null) {
            PageUpdater.reloadPage(context.activity);
        }
    }

    public void dispatchMessage(JSONObject message) {
        // Goes to the proxy's message handler, which reads the mode; handleMessage below applies
        // the data as variables instead.
        if (proxy != null) {
            proxy.handleMessage(message);
        }
    }

    @Override
    public void updateConfig(JSONObject data) {
        if (proxy != null) {
            // BaseProxy's updateConfig is empty, and ABTestProxy, ABTestVisualProxy and
            // VisualProxy do not override it.
            proxy.updateConfig(data);
        }
    }

    public void release() {
        if (proxy != null) {
            // For ABTestVisualProxy the restore is posted to the main looper and runs after this
            // method returns.
            proxy.clearVariables();
        }

        proxy = null;
        // After this, each call that checks for a proxy does nothing.
        context = null;
    }

    public void handleMessage(JSONObject message) {
        if (proxy != null) {
            proxy.applyVariables(message);
        }
    }

    public void handleDebugMessage(String data) {
        if (proxy != null) {
            proxy.handleDebugMessage(data);
        }
    }

}
