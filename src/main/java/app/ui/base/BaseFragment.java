/*
 * Base fragment that keeps its own destroyed flag, shares one static Handler among all subclasses,
 * and shows or hides the soft keyboard through its host activity.
 */
package app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Created on the Looper of the thread that loads the class and shared by every fragment, so a
     * posted task can run after its fragment is destroyed; isDestroyed lets it check.
     */
    protected final static Handler handler = new Handler();
    protected boolean destroyed;

    /**
     * True from onDestroy on, and reset to false in onActivityCreated.
     */
    protected final boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Returns without effect when the fragment is detached or the input service is missing.
     */
    public void toggleKeyboard(boolean show) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            if (activity.getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(activity.getCurrentFocus(), 0);
            }
        } else {
            // Flag 0 also closes a keyboard opened with SHOW_FORCED; without a focused view the
            // window's own token is used, as the forced path opens it without one.
            View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        destroyed = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
