/*
 * Lets an A/B test editor see and change the text views of the current activity. capture() walks
 * the window's view tree, records each visible TextView's id, layer, position, text, color and
 * size, and remembers each view by id. Config messages, variable values and snapshots send back
 * arrays of view ids with new properties. applyViewProperties writes these onto the matching
 * TextViews, first saving each view's original state in pendingStates. clearVariables puts the
 * saved originals back and empties the three view maps.
 */
package com.netease.mobidroid.visual.proxy;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.mobidroid.SdkConfig;
import com.netease.mobidroid.util.ResourceNameResolver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABTestVisualProxy extends BaseProxy {

    private static final String TAG = "ABTestVisualProxy";

    /**
     * Holds the visible TextViews found by the last capture, keyed by view id; a config apply
     * rebuilds it from the whole tree, hidden views included. Variable applies use it as it is, so
     * they reach only views seen by an earlier capture or config.
     */
    private Map<String, View> viewsById = new HashMap<>();

    /**
     * Holds the original text, color and size of each changed view, keyed by view id, so the next
     * apply or clearVariables can put them back.
     */
    private Map<String, ViewState> pendingStates = new HashMap<>();

    /**
     * Holds the views for applySnapshot, rebuilt from the whole tree on each call and kept apart
     * from viewsById.
     */
    private Map<String, View> snapshotViews = new HashMap<>();

    /**
     * Set 250 ms after a config apply and cleared by the next capture, which then carries the
     * version field. Kept here, not in SdkConfig's encryption setting, which belongs to the app.
     */
    private volatile boolean configApplied;

    public ABTestVisualProxy(ProxyContext context) {
        super(context);
    }

    /**
     * Config views are applied on the main looper. 250 ms later the flag is set that the next
     * capture() turns into the version field and then clears.
     */
    private void scheduleConfigViews(final JSONObject data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyConfigViews(data);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configApplied = true;
            }
        }, 250);
    }

    private void applyConfigViews(JSONObject data) {
        try {
            // Config can arrive with no page open; nothing is applied then.
            if (context.activity == null) {
                return;
            }

            // An empty page id applies the views on any page; a non-empty one must match the
            // current activity, so config made for another screen is ignored.
            String pageUniqueId = data.optString(KEY_PAGE_UNIQUE_ID);
            if (!TextUtils.isEmpty(pageUniqueId) && !ResourceNameResolver.matchesPage(pageUniqueId, context.activity)) {
                return;
            }

            // A missing views array throws here and is only logged.
            JSONArray views = data.getJSONArray(KEY_VIEWS);
            // The map is rebuilt before applying, so views hidden at the last capture, or added
            // since, can still be changed.
            refreshViewMap(viewsById);
            applyViewProperties(views, viewsById);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDebugVersions(JSONObject message) {
        handleVersionList(message);
    }

    private void applyViewProperties(JSONArray views, Map<String, View> viewsById) throws JSONException {
        // Originals from the previous apply go back first and the saved states are cleared. Each
        // apply therefore starts from the untouched views instead of stacking on earlier changes.
        restorePendingViews(viewsById);
        for (int i = 0; i < views.length(); i++) {
            JSONObject item = views.getJSONObject(i);
            String viewId = item.optString(KEY_VIEW_ID);
            JSONObject property = item.optJSONObject(KEY_PROPERTY);
            View view = viewsById.get(viewId);

            // Ids with no view in the map, or whose view is not a TextView, are skipped.
            if (view instanceof TextView) {
                TextView tv = (TextView) view;

                // The state is saved before any change and only once per id per apply, so an id
                // repeated in the array still keeps the real original.
                saveViewState(tv);

                // Each property is optional: an empty text or color, or a font size of 0 (also
                // what optInt gives when the size is missing), leaves that attribute as it is.
                // Example: {"text":"Buy","textColor":"rgba(255,0,0,255)"} sets the text and an
                // opaque red and keeps the size.
                String text = property.optString(KEY_TEXT);
                String textColor = property.optString(KEY_TEXT_COLOR);
                int fontSize = property.optInt(KEY_FONT_SIZE);

                if (!TextUtils.isEmpty(text)) {
                    tv.setText(text);
                }

                if (!TextUtils.isEmpty(textColor)) {
                    tv.setTextColor(parseColor(textColor));
                }

                if (fontSize != 0) {
                    // Sizes are pixels, matching the getTextSize value that capture reports.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        }
    }

    @Override
    public void capture() {
        super.capture();
        try {
            // The base capture leaves no payload when the screenshot can't be decoded; this line
            // then throws and is logged, and the snapshot carries no views.
            JSONObject payload = root.getJSONObject(KEY_PAYLOAD);
            payload.put(KEY_PAGE_UNIQUE_ID, ResourceNameResolver.getPageUniqueId(context.activity));

            // The flag is reported in one snapshot only: the first capture after it is set sends
            // version true and resets it. The volatile field makes the main-looper write visible
            // to whichever thread calls capture.
            if (configApplied) {
                payload.put(KEY_VERSION, true);
                configApplied = false;
            }

            JSONArray views = new JSONArray();
            collectViews(views);
            payload.put(KEY_VIEWS, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectViews(JSONArray json) {
        Activity activity = context.activity;
        View rootView = activity.getWindow().getDecorView().getRootView();
        // The layer counter starts at 0 at the window root and is one int shared by the whole
        // walk.
        collectViewTree(rootView, new int[]{0}, json);
    }

    private void collectViewTree(View view, int[] layerIndex, JSONArray json) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still listed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            try {
                TextView textView = (TextView) view;
                String viewId = ResourceNameResolver.getViewId(context.activity, textView);

                // Each listed view is remembered by id for later variable applies; a duplicate id
                // keeps the view found last.
                viewsById.put(viewId, textView);

                JSONObject item = new JSONObject();
                item.put(KEY_VIEW_ID, viewId);
                item.put(KEY_LAYER, layerIndex[0]);

                JSONObject position = new JSONObject();
                position.put(KEY_WIDTH, textView.getMeasuredWidth());
                position.put(KEY_HEIGHT, textView.getMeasuredHeight());

                int[] location = new int[2];
                textView.getLocationOnScreen(location);
                position.put(KEY_LEFT, location[0]);
                position.put(KEY_TOP, location[1]);

                item.put(KEY_POSITION, position);

                JSONObject property = new JSONObject();
                property.put(KEY_TEXT, textView.getText().toString());
                property.put(KEY_TEXT_COLOR, colorToString(textView.getCurrentTextColor()));
                property.put(KEY_FONT_SIZE, textView.getTextSize());
                item.put(KEY_PROPERTY, property);

                json.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            // Each ViewGroup raises the counter by one before its children. Later siblings also
            // see the raises made inside earlier siblings.
            layerIndex[0] = layerIndex[0] + 1;

            // In FrameLayout and RelativeLayout each child also adds its own index to the counter,
            // cumulatively. Example: a FrameLayout reached with the counter at 4, with three leaf
            // children, raises it to 5, and the children get layers 5, 6 and 8.
            boolean incIndex = group instanceof FrameLayout || group instanceof RelativeLayout;

            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);

                if (child != null) {
                    layerIndex[0] = layerIndex[0] + (incIndex ? i : 0);
                    collectViewTree(child, layerIndex, json);
                }
            }
        }
    }

    @Override
    protected void applyVariables(JSONObject data) {
        super.applyVariables(data);
        try {
            // varValue holds a JSON array in string form, shaped like the views array of a config.
            // An empty value passes null, so the queued apply restores the saved originals and
            // then stops with an exception that applyViewsLater logs.
            String varValue = data.optString(KEY_VAR_VALUE);
            JSONArray views = TextUtils.isEmpty(varValue) ? null : new JSONArray(varValue);
            // Uses viewsById as the last capture or config left it; the map is not refreshed here.
            applyViewsLater(views, viewsById);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void restorePendingViews(Map<String, View> viewsById) {
        // Only saved views present in the given map are restored; the clear below drops the
        // others, which keep their changed values.
        for (String id : pendingStates.keySet()) {
            if (viewsById.containsKey(id)) {
                View view = viewsById.get(id);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    ViewState state = pendingStates.get(id);
                    tv.setText(state.text);
                    tv.setTextColor(state.textColor);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, state.textSize);
                }
            }
        }
        pendingStates.clear();
    }

    @Override
    protected void clearVariables() {
        // Posted to the main looper because it touches views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty app key restores the views in viewsById and an empty one those in
                // snapshotViews; either way, saved states missing from that map are lost.
                if (!TextUtils.isEmpty(SdkConfig.getInstance().getAppKey())) {
                    restorePendingViews(viewsById);
                } else {
                    restorePendingViews(snapshotViews);
                }

                snapshotViews.clear();
                viewsById.clear();
                pendingStates.clear();

                // The base call clears the app key, so it has to come after the key check above.
                ABTestVisualProxy.super.clearVariables();
            }
        });
    }

    /**
     * Applies a snapshot's views array on the calling thread, unlike config and variable applies,
     * which are posted to the main looper.
     */
    protected void applySnapshot(String json) {
        if (TextUtils.isEmpty(json) || context.activity == null) {
            return;
        }

        try {
            refreshViewMap(snapshotViews);
            applyViewProperties(new JSONArray(json), snapshotViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshViewMap(Map<String, View> views) {
        // Cleared first, so views no longer on screen are not kept; every TextView is added,
        // visible or not, and a repeated id keeps the last one found.
        views.clear();
        Activity activity = context.activity;
        View rootView = activity.getWindow().getDecorView().getRootView();
        addViewsRecursive(views, rootView);
    }

    private void addViewsRecursive(Map<String, View> views, View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            views.put(ResourceNameResolver.getViewId(context.activity, tv), tv);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);

                if (child != null) {
                    addViewsRecursive(views, child);
                }
            }
        }
    }

    @Override
    protected void handleMessage(JSONObject message) {
        if (message == null) {
            return;
        }

        // The app version string picks the mode. "config" stores the message as global properties
        // and applies its views, "debug" handles its version list, and an empty or any other value
        // ignores the message.
        String version = SdkConfig.getInstance().getAppVersion();
        if (TextUtils.isEmpty(version)) {
            return;
        }

        if ("config".equals(version)) {
            SdkConfig.getInstance().setGlobalProperties(message);
            scheduleConfigViews(message);
        } else if ("debug".equals(version)) {
            handleDebugVersions(message);
        }
    }

    /**
     * Holds the values a TextView had before its first change, with the size in pixels as
     * getTextSize returns it.
     */
    private static class ViewState {
        String text;
        int textColor;
        float textSize;
    }

    /**
     * Posts the apply to the main looper; the array and the map are read when it runs, not when it
     * is posted.
     */
    private void applyViewsLater(final JSONArray views, final Map<String, View> viewsById) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyViewProperties(views, viewsById);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void saveViewState(View view) {
        String id = ResourceNameResolver.getViewId(context.activity, view);
        // An id already saved keeps its first state, so the original survives until
        // restorePendingViews.
        if (!pendingStates.containsKey(id) && view instanceof TextView) {
            TextView tv = (TextView) view;
            ViewState state = new ViewState();
            state.text = tv.getText().toString();
            state.textColor = tv.getCurrentTextColor();
            state.textSize = tv.getTextSize();
            pendingStates.put(id, state);
        }
    }

}
