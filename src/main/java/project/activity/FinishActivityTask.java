package project.activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Cancelling the timer before finishing stops it from running anything further. exitCallback and
 * its activity must be non-null.
 */
class FinishActivityTask extends TimerTask
{
    final AppMainActivity.ExitCallback exitCallback;
    final Timer timer;

    FinishActivityTask(AppMainActivity.ExitCallback paramExitCallback, Timer paramTimer)
    {
        exitCallback = paramExitCallback;
        timer = paramTimer;
    }

    @Override
    public void run()
    {
        if (timer != null)
            timer.cancel();
        exitCallback.activity.finish();
    }
}
