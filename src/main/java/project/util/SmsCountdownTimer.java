/*
 * Drives the send-code button from CountDownTimer's callbacks. Each tick disables the button and
 * shows the seconds left, and finish re-enables it; the finished flag mirrors which of these
 * states applies.
 */
package project.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts down on the send-code button after a code was sent: the button shows the seconds left and
 * stays disabled, then offers to send again.
 */
public class SmsCountdownTimer extends CountDownTimer {

    private final TextView button;
    /**
     * Starts true, so a timer that was never started reads as finished.
     */
    private boolean finished = true;

    public SmsCountdownTimer(TextView button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    /** True before the first start and after the count reached zero or was cancelled. */
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        finished = false;
        button.setEnabled(false);
        // Rounds up: 59001 ms left shows "60s" and 1 ms shows "1s", so no tick shows 0s.
        button.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        finished = true;
        button.setEnabled(true);
        button.setText("重新发送");
    }
}
