/*
 * Animates a ProgressBar toward each reported value, and on the first value of 100 or more fades
 * the bar out while sweeping progress to 100, then resets and hides it. The completed flag lets
 * only one finish run until reset clears it, and later values of 100 or more are ignored
 * meanwhile.
 */
package app.ui.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class ProgressBarAnimator {
    private int duration = 1200;
    private boolean completed;

    private void animateFinish(ProgressBar bar, int startProgress) {
        final ObjectAnimator fade = ObjectAnimator.ofFloat(bar, "alpha", 1f, 0f);
        fade.setDuration(duration);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                // With startProgress 60 and fraction 0.5, p is 60 + 40 * 0.5 = 80; with
                // startProgress 0 and fraction 0.1, p is 10 and the bar shows the floor of 20.
                int p = (int) (startProgress + (100 - startProgress) * value);
                if (p < 20) {
                    bar.setProgress(20); //start with 20 percent
                } else {
                    bar.setProgress(p);
                }
            }
        });
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reset(bar);
                bar.setVisibility(View.GONE);
            }
        });
        fade.start();
    }

    public void setProgress(final ProgressBar bar, int newProgress) {
        int progress = bar.getProgress();
        if (newProgress >= 100 && !completed) {
            completed = true;
            bar.setProgress(newProgress);
            // Reads the progress back after setting it, so the sweep starts from the value the bar
            // accepted after clamping to its max.
            animateFinish(bar, bar.getProgress());
        } else if (newProgress < 100) {
            // Each call starts a new animator from the bar's current progress; earlier animators
            // are not cancelled.
            animateProgress(bar, progress, newProgress);
        }

    }

    private void animateProgress(final ProgressBar bar, final int start, final int end) {
        ObjectAnimator animation = ObjectAnimator.ofInt(bar, "progress", start, end);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public void reset(ProgressBar bar) {
        bar.setVisibility(View.VISIBLE);
        bar.setAlpha(1f);
        bar.setProgress(0);
        completed = false;
    }
}
