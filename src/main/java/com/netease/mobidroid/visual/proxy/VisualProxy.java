/*
 * Reports the clickable views of the current activity for visual event setup. capture() adds the
 * page id to the base screenshot payload, plus the id, layer and screen bounds of each clickable
 * view in the window tree. Nothing here changes views.
 */
package com.netease.mobidroid.visual.proxy;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.netease.mobidroid.util.ResourceNameResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisualProxy extends BaseProxy {

    public VisualProxy(ProxyContext context) {
        super(context);
    }

    @Override
    public void capture() {
        super.capture();
        try {
            // When the screenshot could not be decoded there is no payload; this line throws, the
            // error is logged, and no views are sent.
            JSONObject payload = root.getJSONObject(KEY_PAYLOAD);
            payload.put(KEY_PAGE_UNIQUE_ID, ResourceNameResolver.getPageUniqueId(context.activity));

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
        collectViewTree(rootView, new int[]{0}, json);
    }

    private void collectViewTree(View view, int[] layerIndex, JSONArray json) {
        // Visibility isn't checked, so hidden clickable views are listed too; no text properties
        // are sent.
        if (isClickableView(view)) {
            try {
                // Every clickable view is listed, whatever its kind.
                String viewId = ResourceNameResolver.getViewId(context.activity, view);

                JSONObject item = new JSONObject();
                item.put(KEY_VIEW_ID, viewId);
                item.put(KEY_LAYER, layerIndex[0]);

                JSONObject position = new JSONObject();
                position.put(KEY_WIDTH, view.getMeasuredWidth());
                position.put(KEY_HEIGHT, view.getMeasuredHeight());

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                position.put(KEY_LEFT, location[0]);
                position.put(KEY_TOP, location[1]);

                item.put(KEY_POSITION, position);

                json.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            // Layers are counted as in ABTestVisualProxy: one step per ViewGroup, plus each
            // child's index in FrameLayout and RelativeLayout, on one counter shared by the whole
            // walk. Example: three leaf children of a FrameLayout reached with the counter at 2
            // get layers 3, 4 and 6.
            layerIndex[0] = layerIndex[0] + 1;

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

    /**
     * A view counts when it is clickable, has a click listener (checked from API 15 on), is a list
     * with an item click listener, or is an AutoCompleteTextView.
     */
    private boolean isClickableView(View v) {
        return ((v instanceof AbsListView) && ((AbsListView) v).getOnItemClickListener() != null)
                || v.isClickable()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && v.hasOnClickListeners())
                || (v instanceof AutoCompleteTextView);
    }
}
