/*
 * Builder for a custom Dialog. The constructor creates the Dialog at once and inflates a frame
 * with three parts: a default area for title, close button and message, a custom area, and a
 * button row. Setters record a title, message, custom view and buttons, and return this for
 * chaining. create() then turns on only the parts that were set, fills the custom area, lays out
 * the buttons and installs the frame as the dialog's content. A button click dismisses the dialog
 * unless its listener returns true. The static register and unregister keep a list of dialogs
 * shared by all builders.
 */
package ray.toolkit.pocketx.widgets.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ray.toolkit.pocketx.Dimens;
import ray.toolkit.pocketx.Layouts;
import ray.toolkit.pocketx.ViewIds;
import ray.toolkit.pocketx.base.PocketxMarker;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"InflateParams"})
public class DialogBuilder implements PocketxMarker {
    // Shared by all builders: register skips null, and unregister removes the first matching
    // entry.
    private static List<Dialog> pendingDialogs = new ArrayList<>();
    private static Mode defaultMode = Mode.Cover;
    private ArrayList<DialogButton> buttons = null;
    private int[] dismissButtonIds;
    private LinearLayout buttonsLayout = null;
    private Context context = null;
    private View footerView = null;
    private View customView = null;
    private String message = null;
    private FrameLayout customLayout = null;
    private Integer messageColor;
    private Drawable messageIcon = null;
    private LinearLayout defaultLayout = null;
    private View frameView = null;
    // A negative value means create() applies no minimum height; setCustomView sets it to 0.
    private int minHeight = -1;
    private boolean showCloseButton;
    private ListView listView = null;
    private DialogShowListener showListener;
    private String title = null;
    private Dialog dialog = null;

    public enum Mode {
        OnlyMe,
        RefusedIfShowing,
        Cover
    }

    public interface DialogClickListener extends PocketxMarker {
        boolean onClick(View view, DialogBuilder builder);
    }

    public interface DialogShowListener extends PocketxMarker {
        void onShow(DialogBuilder dialog);
    }

    public DialogBuilder(Context ctx) {
        this(ctx, null);
    }

    // Runs from the constructor, so each builder owns exactly one Dialog and one inflated frame.
    // The msg passed here goes only to setDialogTag, not to the message text that setMessage sets.
    private void initDialog(String msg) {
        dialog = new Dialog(context);
        dialog.setDialogTag(msg);
        frameView = LayoutInflater.from(context).inflate(Layouts.pocketx_dialog_frame, null);
        // The frame is made at least as wide as the width the dialog reports.
        frameView.setMinimumWidth(dialog.getDialogWidth());
        defaultLayout = frameView.findViewById(ViewIds.dialog_default_layout);
        customLayout = frameView.findViewById(ViewIds.dialog_custom_layout);
        buttonsLayout = frameView.findViewById(ViewIds.dialog_buttons_layout);
        buttons = new ArrayList<>(2);
    }

    public DialogBuilder setMessage(final String msg) {
        this.message = msg;
        return this;
    }

    public DialogBuilder(Context ctx, String msg) {
        this.context = ctx;
        this.initDialog(msg);
    }

    public DialogBuilder setMinHeight(final int height) {
        this.minHeight = height;
        return this;
    }

    public DialogBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setCustomView(final View view) {
        this.customView = view;
        // A custom view drops the minimum height to 0, so create() sets a zero minimum rather than
        // leaving the frame's own.
        this.setMinHeight(0);
        return this;
    }

    public DialogBuilder setPositiveButton(final String title, final DialogClickListener listener) {
        this.setPositiveButton(title, listener, null);
        return this;
    }

    public DialogBuilder setPositiveButton(final String title, final DialogClickListener listener, final Object userData) {
        this.addButton(title, Layouts.dialog_primary_button, listener, userData);
        return this;
    }

    public DialogBuilder setNegativeButton(final String title, final DialogClickListener listener) {
        this.setNegativeButton(title, listener, null);
        return this;
    }

    // Call once per builder: each call adds the buttons and footer to their layouts again, a view
    // that already has a parent can't be added a second time, and the same Dialog object is
    // returned every time.
    public Dialog create() {
        boolean hasFrameElement = false;
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = defaultLayout.findViewById(ViewIds.dialog_title);
            // 0 is View.VISIBLE; the 8 used for the button row below is View.GONE.
            tvTitle.setVisibility(0);
            tvTitle.setText(title);
            hasFrameElement = true;
        }

        if (showCloseButton) {
            View btnClose = defaultLayout.findViewById(ViewIds.dialog_close);
            btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The close button dismisses the dialog directly; no listener is consulted.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            btnClose.setVisibility(0);
        }

        TextView messageLabel = null;
        if (message != null) {
            messageLabel = defaultLayout.findViewById(ViewIds.dialog_message);
            if (messageColor != null) {
                messageLabel.setTextColor(messageColor);
            }
            messageLabel.setText(message);
            messageLabel.setMovementMethod(new ScrollingMovementMethod());
            defaultLayout.findViewById(ViewIds.message_container).setVisibility(0);
            hasFrameElement = true;
        }
        // The icon shows only alongside a message. With an icon, the text is left-aligned (gravity
        // 3 is Gravity.LEFT) and given a 10-pixel left margin from the icon.
        if (messageLabel != null && messageIcon != null) {
            View iconView = defaultLayout.findViewById(ViewIds.message_icon);
            iconView.setVisibility(0);
            iconView.setBackgroundDrawable(messageIcon);
            messageLabel.setGravity(3);
            ((LinearLayout.LayoutParams) messageLabel.getLayoutParams()).leftMargin = 10;
            hasFrameElement = true;
        }

        // A list view goes through setCustomView, so it replaces any custom view set earlier and
        // resets minHeight to 0.
        if (listView != null) {
            customLayout.removeAllViews();
            this.setCustomView(listView);
        }

        // The default area appears only if a title, message or icon was set; a close button on its
        // own does not make it visible.
        if (hasFrameElement) {
            defaultLayout.setVisibility(0);
        }

        if (customView != null) {
            // Ids of 0 and ids not found in the custom view are skipped. Each view that is found
            // dismisses the dialog on click, replacing any click listener it had.
            if (dismissButtonIds != null) {
                int[] arr$ = dismissButtonIds;
                for (int id : arr$) {
                    if (id != 0) {
                        View dismissButton = customView.findViewById(id);
                        if (dismissButton != null) {
                            dismissButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
            customLayout.removeAllViews();
            // -1 is MATCH_PARENT, so the custom view fills the custom area in both directions.
            customLayout.addView(customView, new FrameLayout.LayoutParams(-1, -1));
        }

        if (footerView != null) {
            // The footer goes into the custom area after the custom view, even when no custom view
            // was set.
            customLayout.addView(footerView);
        }

        // With no buttons, the whole row is hidden, so it takes no space.
        if (buttons.size() != 0) {
            layoutButtons();
        } else {
            buttonsLayout.setVisibility(8);
        }

        if (showListener != null) {
            // Called before the content view is set, so the listener sees a builder with every
            // part applied except the frame being installed in the dialog.
            showListener.onShow(this);
        }

        if (minHeight >= 0) {
            frameView.setMinimumHeight(minHeight);
        }
        dialog.setContentView(frameView, new ViewGroup.LayoutParams(-1, -1));

        return dialog;
    }

    public DialogBuilder setNegativeButton(final String title, final DialogClickListener listener, final Object userData) {
        this.addButton(title, Layouts.dialog_secondary_button, listener, userData);
        return this;
    }

    // The button's view carries userData as its tag, so a listener can read it back from the
    // clicked view passed to onClick.
    public DialogBuilder addButton(final String title, final int resId, final DialogClickListener listener, final Object userData) {
        DialogButton button = createButton(this.context, title, resId);
        button.getView().setTag(userData);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A listener returning true keeps the dialog open
                if (listener == null) {
                    dialog.dismiss();
                } else if (listener.onClick(v, DialogBuilder.this) == false) {
                    dialog.dismiss();
                }
            }
        });
        // Buttons keep the order in which they were added, and layoutButtons places them in the
        // row in that order.
        buttons.add(button);

        return this;
    }

    private void layoutButtons() {
        int btnRightMargin = context.getResources().getDimensionPixelSize(Dimens.dialog_button_margin);
        for (int i = 0; i < buttons.size(); ++i) {
            DialogButton button = buttons.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Every button except the last gets the right margin; with three buttons, the first
            // two get it and the last sits flush.
            if (i != buttons.size() - 1) {
                params.rightMargin = btnRightMargin;
            }

            buttonsLayout.addView(button.getView(), params);
        }
    }

    public static DialogButton createButton(Context ctx, String title, int resId) {
        // Inflated with no parent, so the layout root's own layout params are dropped, and
        // layoutButtons supplies wrap-content params when it adds the view.
        DialogButton button = new SimpleDialogButton(LayoutInflater.from(ctx).inflate(resId, null));
        button.setText(title);

        return button;
    }

    public static void register(Dialog dialog) {
        if (dialog == null)
            return;
        // Duplicates are allowed: registering the same dialog twice adds it twice, and one
        // unregister removes only one of the entries.
        pendingDialogs.add(dialog);
    }

    public static void unregister(Dialog dialog) {
        pendingDialogs.remove(dialog);
    }
}
