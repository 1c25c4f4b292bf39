/*
 * Shows the agreement screen and records consent. The two start methods differ only in the extra
 * they set: start marks first use, and startWithEulaVersion carries the version to record.
 * onCreate wires the two document links to a web view and wires the two answer buttons. agree
 * reads those extras back to decide what to store and whether the main screen follows.
 */
package project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wisdom.dzapp.R;

import app.ui.base.BaseActivity;
import config.UrlConstants;
import lib.base.core.support.util.Prefs;
import ray.toolkit.pocketx.activity.WebviewActivity;

/**
 * The user agreement and privacy policy, to agree to or not. Agreeing stores FIRST_USE_APP and the
 * EULA version the screen was given; on first use it then opens the main screen. Disagreeing
 * closes the screen and stores nothing.
 */
public class ServiceContractActivity extends BaseActivity {

    /**
     * Keys of the Intent extras that the start methods write and agree reads.
     */
    private static final String EXTRA_EULA_VERSION = "eulaVersion";
    private static final String EXTRA_FIRST_USE = "firstUse";

    /** First use: called by the guide. */
    public static void start(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ServiceContractActivity.class);
            intent.putExtra(EXTRA_FIRST_USE, true);
            activity.startActivity(intent);
        }
    }

    /** A newer agreement: called by the main screen with the server's EULA version. */
    public static void startWithEulaVersion(Activity activity, String eulaVersion) {
        if (activity != null) {
            Intent intent = new Intent(activity, ServiceContractActivity.class);
            intent.putExtra(EXTRA_EULA_VERSION, eulaVersion);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_contract_activity);
        findViewById(R.id.service_contract_user_agreement).setOnClickListener(v ->
                WebviewActivity.start(getActivity(), getString(R.string.user_agreement), UrlConstants.USER_AGREEMENT_URL));
        findViewById(R.id.service_contract_privacy_policy).setOnClickListener(v ->
                WebviewActivity.start(getActivity(), getString(R.string.privacy_policy), UrlConstants.PRIVACY_POLICY_URL));
        findViewById(R.id.service_contract_agree).setOnClickListener(v -> agree());
        findViewById(R.id.service_contract_disagree).setOnClickListener(v -> finish());
    }

    private void agree() {
        // FIRST_USE_APP is stored on both paths, so agreeing to a newer version also marks the app
        // as used.
        Prefs.put("FIRST_USE_APP", "true");
        String eulaVersion = getIntent().getStringExtra(EXTRA_EULA_VERSION);
        // Only startWithEulaVersion sets the version, so a first-use agreement leaves EULA_VERSION
        // as it was.
        if (eulaVersion != null) {
            Prefs.put("EULA_VERSION", eulaVersion);
        }
        // A first-use screen opens the main screen before it closes. A version screen was opened
        // by the main screen, so finishing alone returns to it.
        if (getIntent().getBooleanExtra(EXTRA_FIRST_USE, false)) {
            AppMainActivity.start(getActivity());
        }
        finish();
    }
}
