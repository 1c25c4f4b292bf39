/*
 * Screen that runs a network diagnosis over a list of hosts, one at a time, and prints each
 * report. onCreate copies NetDiagnosis.getHosts() into pendingHosts and calls diagnoseNext.
 * diagnoseNext pops the first host and starts netDiagno with this activity as the listener.
 * onNetDiagnoFinished appends the report on the UI thread and calls diagnoseNext again, so hosts
 * run strictly in sequence until the list is empty. A click on the bottom button closes the
 * screen.
 */
package ray.toolkit.pocketx.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.mam.agent.netdiagno.OnNetDiagnoListener;

import com.wisdom.dzapp.R;

import ray.toolkit.pocketx.base.NetDiagnosis;

import java.util.ArrayList;

public class NEURSNetworkActivity extends Activity implements View.OnClickListener, OnNetDiagnoListener {
    private TextView echoView;
    ArrayList<String> pendingHosts;

    void diagnoseNext() {
        // Stops when there is no diagnoser or the queue is empty; in either case the text keeps
        // its in-progress line and nothing more is appended.
        if (NetDiagnosis.getDiagnoser() == null || pendingHosts.size() <= 0) {
            return;
        }
        String host = pendingHosts.get(0);
        pendingHosts.remove(0);
        if (TextUtils.isEmpty(host)) {
            // Empty or null hosts are skipped by recursing straight to the next entry.
            diagnoseNext();
        } else {
            NetDiagnosis.getDiagnoser().netDiagno(host, "安卓诊断", this);
        }
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neursnetwork);
        new NetDiagnosis();
        this.echoView = findViewById(R.id.echo);
        findViewById(R.id.btnBottom).setOnClickListener(this);
        // Shows the diagnosis id, then an in-progress line, before any host report arrives.
        this.echoView.setText(String.format("网络诊断id:%s\r\n诊断中。。。\r\n", NetDiagnosis.getDiagnosisId()));
        this.pendingHosts = new ArrayList<>();
        if (NetDiagnosis.getHosts() != null) {
            this.pendingHosts.addAll(NetDiagnosis.getHosts());
        }
        diagnoseNext();
    }

    /** Comes on the diagnoser's thread: shows the host's report and goes on with the next host. */
    @Override
    public void onNetDiagnoFinished(String host, String report) {
        runOnUiThread(() -> {
            this.echoView.append(report + "\r\n");
            diagnoseNext();
        });
    }
}
