/*
 * Shared base for the snapshot proxies. capture() builds a snapshot_response message in the reused
 * root object, with a Base64-encoded JPEG screenshot as payload, and subclasses add their view
 * lists on top. Outgoing messages are JSON strings of type and payload, sent through the context's
 * handler. Version and variable data are saved to SdkConfig, and variable changes are announced
 * 200 ms later by a local broadcast and a page update.
 */
package com.netease.mobidroid.visual.proxy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.PageUpdater;
import com.netease.mobidroid.SdkConfig;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseProxy implements SnapshotProxy {
    protected static final String KEY_PAYLOAD = "payload";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_SCREENSHOT = "screenshot";
    protected static final String KEY_IMAGE_WIDTH = "imageWidth";
    protected static final String KEY_IMAGE_HEIGHT = "imageHeight";
    protected static final String KEY_PAGE_UNIQUE_ID = "pageUniqueId";
    protected static final String KEY_VERSION = "version";
    protected static final String KEY_VIEWS = "views";
    protected static final String KEY_VIEW_ID = "viewId";
    protected static final String KEY_LAYER = "layer";
    protected static final String KEY_WIDTH = "width";
    protected static final String KEY_HEIGHT = "height";
    protected static final String KEY_LEFT = "left";
    protected static final String KEY_TOP = "top";
    protected static final String KEY_POSITION = "position";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_TEXT_COLOR = "textColor";
    protected static final String KEY_FONT_SIZE = "fontSize";
    protected static final String KEY_PROPERTY = "property";
    protected static final String KEY_VARIABLE = "variable";
    protected static final String KEY_VAR_VALUE = "varValue";

    protected static final String SNAPSHOT_RESPONSE_TYPE = "snapshot_response";

    /**
     * Reused by every capture, so keys are replaced rather than rebuilt; when no activity is set,
     * the last snapshot stays.
     */
    protected JSONObject root = new JSONObject();

    protected ProxyContext context;

    /**
     * Main-looper handler for this proxy's posted work, separate from context.handler, which
     * receives outgoing messages.
     */
    protected Handler handler;

    public BaseProxy(ProxyContext context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private String toHex(int value) {
        return String.format("%08X", value & 0xFFFFFFFF);
    }

    private void sendMessage(String message) {
        Handler handler = context.handler;

        // Without a context handler the message is dropped.
        if (handler != null) {
            handler.obtainMessage(13, message).sendToTarget();
        }
    }

    private int parseHex(String value) {
        return Integer.parseInt(value, 16);
    }

    private JSONObject attachScreenshot(JSONObject payload) {
        // A missing or unreadable file gives null, and capture then stores no payload.
        Bitmap bitmap = BitmapFactory.decodeFile(context.screenshotPath);

        if (bitmap == null) {
            return null;
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Base64OutputStream base64Out = new Base64OutputStream(outputStream, Base64.NO_WRAP);

            // Quality is 50 of 100, and the JPEG is written straight into the Base64 stream, so no
            // separate byte array of it is kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, base64Out);
            // close, not flush, writes the last bytes and the padding.
            base64Out.close();

            payload.put(KEY_SCREENSHOT, outputStream.toString());
            payload.put(KEY_IMAGE_WIDTH, bitmap.getWidth());
            payload.put(KEY_IMAGE_HEIGHT, bitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether or not encoding succeeded, so it can't be used after
            // this.
            bitmap.recycle();
        }

        return payload;
    }

    /**
     * Reads the "rgba(r,g,b,a)" form that colorToString writes, with alpha from 0 to 255 in last
     * place; the parts must be plain integers without spaces. Any parse failure returns 0, a
     * transparent black. Example: "rgba(255,0,0,128)" gives a half-transparent red.
     */
    protected int parseColor(String json) {
        try {
            String rgb = json.replace("rgba(", "").replace(")", "");
            String[] array = rgb.split(",");
            int alpha = Integer.valueOf(array[3]);
            int r = Integer.valueOf(array[0]);
            int g = Integer.valueOf(array[1]);
            int b = Integer.valueOf(array[2]);
            return Color.argb(alpha, r, g, b);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Alpha goes last, in 0 to 255, so parseColor reads the string back to the same color.
     */
    protected String colorToString(int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return "rgba(" + r + "," + g + "," + b + "," + alpha + ")";
    }

    protected String buildMessage(String type, Object data) {
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_TYPE, type);
            // A null data gives a message with only a type.
            if (data != null) {
                json.put(KEY_PAYLOAD, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private void notifyVersionChanged(JSONObject variable) {
        LocalBroadcastManager.getInstance(DATracker.getInstance().getContext()).sendBroadcast(new Intent("com.netease.mobidroid.Constants.DA_ACTION_ON_VAR_VERSION_CHANGED"));

        if (context.activity != null) {
            PageUpdater.onVariableChanged(context.activity, variable);
        }
    }

    /**
     * Sends a version_change message, stores the data as server config, and applies it as
     * variables unless ignoreData is set; applyVariables then stores it once more.
     */
    protected void onVersionChange(JSONObject data, boolean ignoreData) {
        sendMessage(buildMessage("version_change", data));
        SdkConfig.getInstance().setServerConfig(data);

        if (!ignoreData) {
            applyVariables(data);
        }
    }

    @Override
    public String getSnapshot() {
        // If capture returns early for a missing activity, the previous snapshot, or an empty
        // object, is returned.
        capture();
        return root.toString();
    }

    @Override
    public void capture() {
        if (context.activity == null) {
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            root.put(KEY_TYPE, SNAPSHOT_RESPONSE_TYPE);
            payload = attachScreenshot(payload);
            // A null payload from a failed screenshot removes the payload key, as org.json's put
            // does with a null value.
            root.put(KEY_PAYLOAD, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateConfig(JSONObject data) {}

    protected void handleMessage(JSONObject message) {}

    /**
     * The data must be JSON text; invalid text is logged and nothing is sent.
     */
    protected void handleDebugMessage(String data) {
        try {
            String message = buildMessage("debug", new JSONObject(data));
            sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void applyVariables(final JSONObject variable) {
        SdkConfig.getInstance().setServerConfig(variable);

        // The broadcast and page update run 200 ms later on the main looper, with the config
        // already stored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyVersionChanged(variable);
            }
        }, 200);
    }

    protected void handleVersionList(JSONObject message) {
        try {
            // Needs a versionList array. An empty one stores the empty list and then throws at
            // index 0, so no version change is sent. Otherwise only the first version is
            // announced, with ignoreData true, so no variables are applied.
            JSONArray versions = message.getJSONArray("versionList");

            SdkConfig.getInstance().setExperimentList(versions);

            JSONObject firstVersion = versions.getJSONObject(0);

            onVersionChange(firstVersion, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void clearVariables() {
        // ABTestVisualProxy calls this only after its own key check, since it clears the key.
        SdkConfig.getInstance().setAppKey((String) null);
    }

}
