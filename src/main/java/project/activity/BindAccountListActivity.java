/*
 * Takes the phone-account form values and a JSON array of profiles through intent extras, parses
 * the array with Gson and inflates one row per profile. Tapping a row shows the loading overlay
 * and calls AccountApi.submitAccount with the stored values and that profile's player id. The
 * callback only hides the overlay again, on the UI thread. Choosing a new account instead passes
 * the same values unchanged to ChooseBindTypeActivity.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wisdom.dzapp.R;

import java.io.IOException;
import java.util.List;

import app.ui.base.BaseActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import project.bean.BindableUserProfile;
import project.util.AccountApi;

/**
 * Lists the existing profiles a new phone account may take (name and level). Choosing one submits
 * the account with that profile's player; the new-account choice goes on to ChooseBindTypeActivity.
 */
public class BindAccountListActivity extends BaseActivity {

    /**
     * Copied from the intent in onCreate and forwarded unchanged, so they live in memory for the
     * whole life of the screen.
     */
    private String provider, billCode, mobilePhoneNumber, verificationCode, password;
    private View loadingLayout;

    public static void start(Context context, String profilesJson, String provider, String billCode,
                             String mobilePhoneNumber, String verificationCode, String password) {
        if (context != null) {
            Intent intent = new Intent(context, BindAccountListActivity.class);
            intent.putExtra("profiles", profilesJson);
            intent.putExtra("provider", provider);
            intent.putExtra("billCode", billCode);
            intent.putExtra("mobilePhoneNumber", mobilePhoneNumber);
            intent.putExtra("verificationCode", verificationCode);
            intent.putExtra("password", password);
            // NEW_TASK lets a non-activity context, such as the application or a React context,
            // start this screen; a null context starts nothing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account_list);
        provider = getIntent().getStringExtra("provider");
        billCode = getIntent().getStringExtra("billCode");
        mobilePhoneNumber = getIntent().getStringExtra("mobilePhoneNumber");
        verificationCode = getIntent().getStringExtra("verificationCode");
        password = getIntent().getStringExtra("password");
        loadingLayout = findViewById(R.id.loading_layout);
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.bind_account_new).setOnClickListener(v -> {
            ChooseBindTypeActivity.start(getActivity(), provider, billCode, mobilePhoneNumber, verificationCode, password);
            // Finishing after the next screen starts keeps back navigation from returning to this
            // list.
            finish();
        });
        // The anonymous TypeToken keeps the generic element type, so Gson builds
        // BindableUserProfile objects; a two-element JSON array yields two rows.
        List<BindableUserProfile> profiles = new Gson().fromJson(getIntent().getStringExtra("profiles"),
                new TypeToken<List<BindableUserProfile>>() {
                }.getType());
        LinearLayout list = findViewById(R.id.bind_account_list);
        for (BindableUserProfile profile : profiles) {
            // Inflated with the list as parent so it gets the list's layout params, but not
            // attached (false), because addView below attaches it.
            View item = LayoutInflater.from(this).inflate(R.layout.item_bind_account, list, false);
            ((TextView) item.findViewById(R.id.bind_account_name)).setText(profile.getName());
            ((TextView) item.findViewById(R.id.bind_account_level)).setText(getString(R.string.bind_account_level, profile.getPlatformLevel()));
            // Each lambda captures the profile of its own loop iteration.
            item.setOnClickListener(v -> choose(profile));
            list.addView(item);
        }
    }

    private void choose(BindableUserProfile profile) {
        // The overlay is shown before the request, and both callback paths hide it again.
        loadingLayout.setVisibility(View.VISIBLE);
        // The player id is sent as text: player id 1234 becomes "1234". The "0" and the three
        // nulls are passed as given.
        AccountApi.submitAccount(getActivity(), provider, "0", billCode, mobilePhoneNumber, verificationCode, password,
                null, null, null, String.valueOf(profile.getPlayerId()), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp calls back on a background thread, so the view change is posted
                        // to the UI thread.
                        runOnUiThread(() -> loadingLayout.setVisibility(View.GONE));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The response is not inspected here; success and failure alike only hide
                        // the overlay.
                        runOnUiThread(() -> loadingLayout.setVisibility(View.GONE));
                    }
                });
    }
}
