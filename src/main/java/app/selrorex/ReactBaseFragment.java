package app.selrorex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.wisdom.dzapp.MainApplication;

import app.ui.base.BaseFragment;
import app.common.AppHelper;

/**
 * Base for fragments that each show one React Native module. Subclasses supply only the module
 * name.
 */
public abstract class ReactBaseFragment extends BaseFragment {

    private ReactRootView rootView;
    private ReactInstanceManager reactInstanceManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = new Bundle();
        String loginInfo = AppHelper.getLoginInfo();
        if (loginInfo != null) {
            bundle.putString("$RN_LOGIN_INFO", loginInfo);
        }
        // Runs here because rootView and reactInstanceManager are created in onAttach. Login info becomes the
        // initial prop $RN_LOGIN_INFO only when it is non-null.
        rootView.startReactApplication(reactInstanceManager, getModuleName(), bundle);
    }

    /** The React application started in onActivityCreated ends with the view it was shown in. */
    @Override
    public void onDestroyView() {
        rootView.unmountReactApplication();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new root view is made on each attach, and onCreateView returns this same instance.
        rootView = new RNGestureHandlerEnabledRootView(context);
        reactInstanceManager = ((MainApplication) getActivity().getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    public ReactRootView onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return rootView;
    }

    public abstract String getModuleName();
}
