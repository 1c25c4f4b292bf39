/*
 * Process-wide rate guard: callers record request times, and two records under one second apart
 * start a 20-second block. isBlocked reports that block until it lapses or resetBlock clears it.
 * All state sits in one lazily created singleton, and every public method locks on it.
 */
package app.httpdns;

import java.util.LinkedList;
import java.util.List;

public class FrequencyLimiter {
    private long blockTime = -1;
    private List<Long> timestamps = new LinkedList<>();
    private volatile static FrequencyLimiter instance = null;

    private FrequencyLimiter() {
    }

    public static FrequencyLimiter getInstance() {
        if (instance == null) {
            synchronized (FrequencyLimiter.class) {
                if (instance == null) {
                    instance = new FrequencyLimiter();
                }
            }
        }
        return instance;
    }

    public synchronized void recordTimestamp(long time) {
        if (timestamps == null) {
            return;
        }

        // At most one earlier time is kept. E.g. 5000 then 5600 differ by 600 < 1000, so a block
        // starts at 5600 and lasts until 25600; 5000 then 6500 simply replaces the kept time.
        if (timestamps.size() < 1) {
            timestamps.add(time);
            return;
        }
        if (time - timestamps.get(0) < 1000) {
            setBlockTime(time);
            timestamps.clear();
        } else {
            timestamps.remove(0);
            timestamps.add(time);
        }
    }

    public synchronized boolean isBlocked() {
        long currentTime = System.currentTimeMillis();
        // Measured against the wall clock, so recorded times need to be System.currentTimeMillis
        // values.
        return blockTime != -1
                && currentTime - blockTime < 20 * 1000;
    }

    private void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public synchronized void resetBlock() {
        setBlockTime(-1);
    }
}
