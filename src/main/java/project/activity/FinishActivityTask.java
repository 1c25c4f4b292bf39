package project.activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Cancelling the timer before finishing stops it from running anything further. The activity
 * must be non-null.
 */
class FinishActivityTask extends TimerTask
{
    final AppMainActivity activity;
    final Timer timer;

    FinishActivityTask(AppMainActivity activity, Timer timer)
    {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run()
    {
        if (timer != null)
            timer.cancel();
        activity.finish();
    }
}
