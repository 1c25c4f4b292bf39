/*
 * Built-in IP sorter: each IP's stored statistics are refreshed by a ping and saved, then handed
 * to ServerSelector, which chooses the order. init must run once before sortIps, since it creates
 * the pinger, store and selector that sortIps uses.
 */
package resolver.engine;

import android.content.Context;

import callback.IpProcessor;
import model.IpModel;
import app.net.httpdns.resolver.ping.Pinger;
import app.net.httpdns.resolver.selector.ServerSelector;
import app.net.httpdns.resolver.store.IpStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpResolver implements IpProcessor {
    private ServerSelector sorter;
    private Pinger pinger;
    private IpStore store;

    /**
     * Reuses stored statistics for known IPs and starts fresh models for new ones, keeping the
     * input order.
     */
    private List<IpModel> toIpModels(List<String> ips) {
        List<IpModel> models = new ArrayList<>();
        for (int i = 0; i < ips.size(); i++) {
            String ip = ips.get(i);
            IpModel ipModel = store.get(ip);
            if (ipModel == null) {
                ipModel = new IpModel(ip);
            }
            models.add(ipModel);
        }
        return models;
    }

    public void init(Context context) {
        pinger = new Pinger();
        pinger.start();
        store = new IpStore(context);
        sorter = new ServerSelector();
    }

    private IpResolver() {
    }

    private static class SingletonHolder {
        private static final IpResolver INSTANCE = new IpResolver();
    }

    public static IpResolver getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public List<String> sortIps(List<String> ipStr) {
        // Null, empty or single-entry lists need no ordering and are returned as passed in.
        if (ipStr == null || ipStr.size() < 2) {
            return ipStr;
        }

        List<IpModel> models = toIpModels(ipStr);
        for (IpModel m : models) {
            int pingTime = pinger.ping(m.ip);
            boolean done = pingTime > -1;
            if (done) {
                m.rtt = String.valueOf(pingTime);
                m.successNum = String.valueOf(Integer.valueOf(m.successNum) + 1);
                m.finallySuccessTime = String.valueOf(System.currentTimeMillis());
            } else {
                // A failed ping, shown by a negative time, sets a fixed rtt of 9999 and updates
                // the error count and the failure time.
                m.rtt = String.valueOf(9999);
                m.errNum = String.valueOf(Integer.valueOf(m.errNum) + 1);
                m.finallyFailTime = String.valueOf(System.currentTimeMillis());
            }
            store.put(m.ip, m);
        }

        // The selector's array is wrapped by Arrays.asList, so the returned list is fixed-size.
        return Arrays.asList(sorter.select(models));
    }
}
