/*
 * Lets a screen be closed by dragging it to the right. onCreate builds a SwipeLayout and
 * onPostCreate moves the window content into it; the layout moves the content with the finger,
 * draws a shadow at its left edge and on release animates it off-screen or back to 0. swipeEnabled
 * and edgeOnly decide whether and where a drag may start, and finishing, set when the off-screen
 * animation ends, tells finish() to skip a second exit animation.
 */
package app.ui.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.wisdom.dzapp.R;

import app.core.DrawableIds;

public class SwipeBackActivity extends BaseActivity {
    private SwipeLayout swipeLayout;
    private FinishCallback finishCallback;
    /**
     * Off by default; a subclass sets it to allow swiping.
     */
    protected boolean swipeEnabled = false;
    /**
     * When true a drag can start only from a touch-down near the left edge.
     */
    protected boolean edgeOnly = false;
    private boolean finishing = false;

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * With finishing set the content is already off screen, so no transition plays; any other
     * finish first cancels a running animation so its end listener cannot finish again, then
     * slides out. A set FinishCallback replaces super.finish. The transition set here replaces the
     * one BaseActivity.finish set.
     */
    @Override
    public void finish() {
        if (finishing) {
            if (finishCallback != null) {
                finishCallback.onFinish();
            } else {
                super.finish();
            }
            overridePendingTransition(0, 0);
        } else {
            swipeLayout.cancelAnimation();
            if (finishCallback != null) {
                finishCallback.onFinish();
            } else {
                super.finish();
            }
            overridePendingTransition(0, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeLayout = new SwipeLayout(this);
    }


    /**
     * Attached here, after the subclass's onCreate, so the decor view's first child already holds
     * the inflated content.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeLayout.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Wraps the window content so it can be dragged to the right to finish the activity
    class SwipeLayout extends FrameLayout {
        Activity activity;
        VelocityTracker velocityTracker;
        ObjectAnimator animator;
        View contentView;
        boolean firstMove;
        float lastX;
        float prevX;
        boolean dragging = false;
        /**
         * Set when a gesture is judged vertical; no drag can start until the finger lifts.
         */
        boolean rejectSwipe = false;
        float downX, downY;
        /**
         * These pixel defaults are replaced in attach from the dp values and the real screen
         * width.
         */
        int edgeDp = 23;
        int edgeWidth = 72;
        int screenWidth = 1080;
        int touchSlopDp = 20;
        int touchSlop = 60;
        private Drawable shadow;

        public SwipeLayout(Context context) {
            super(context);
        }

        /**
         * Density 3 gives a touchSlop of 60 px and an edgeWidth of 69 px. The content leaves the
         * decor view, is added here filling this layout, and this layout takes its old place and
         * parameters.
         */
        public void attach(Activity activity) {
            shadow = activity.getResources().getDrawable(DrawableIds.left_shadow);
            touchSlop = (int) (touchSlopDp * activity.getResources().getDisplayMetrics().density);
            edgeWidth = (int) (edgeDp * activity.getResources().getDisplayMetrics().density);
            this.activity = activity;
            screenWidth = getScreenWidth(activity);
            setClickable(true);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            contentView = decorView.getChildAt(0);
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decorView.removeView(contentView);
            addView(contentView, fillParams);
            decorView.addView(this, params);
        }

        public float getContentX() {
            return contentView.getX();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (swipeEnabled && !dragging && !rejectSwipe) {
                // Without edgeOnly a drag may start anywhere.
                if (!edgeOnly) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = ev.getX();
                            downY = ev.getY();
                            lastX = prevX = downX;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float deltaX = (ev.getX() - downX);
                            float deltaY = ev.getY() - downY;
                            // Compares squared distance with the squared slop, then starts a drag
                            // if the move is mostly horizontal. With touchSlop 60: dx 50, dy 40
                            // gives 4100 > 3600 and ratio 1.25, a drag; dx 20, dy 60 gives 4000
                            // but ratio 0.33, rejected.
                            if (deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
                                if (deltaY == 0 || Math.abs(deltaX / deltaY) > 1) {
                                    // Measuring from here keeps the slop distance from moving the
                                    // content; later events are intercepted from the children.
                                    downX = ev.getX();
                                    downY = ev.getY();
                                    lastX = prevX = downX;
                                    dragging = true;
                                    velocityTracker = VelocityTracker.obtain();
                                    return true;
                                } else {
                                    rejectSwipe = true;
                                }
                            }
                            break;
                    }
                } else {
                    // With edgeOnly a drag starts only on a touch-down within edgeWidth of the left
                    // edge.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < edgeWidth) {
                        dragging = true;
                        velocityTracker = VelocityTracker.obtain();
                        return true;
                    }
                }
            }
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                rejectSwipe = false;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            boolean flag = super.drawChild(canvas, child, drawingTime);
            int shadowWidth = shadow.getIntrinsicWidth();
            int shadowLeft = (int) getContentX() - shadowWidth;
            shadow.setBounds(shadowLeft, child.getTop(), shadowLeft + shadowWidth, child.getBottom());
            shadow.draw(canvas);
            return flag;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return dragging || super.onInterceptTouchEvent(ev);
        }


        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (dragging) {
                velocityTracker.addMovement(ev);
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        lastX = prevX = downX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = ev.getX();
                        float deltaX = (lastX - prevX);
                        // The first nonzero step becomes 1 (a number divided by itself) whatever
                        // its size or sign; in edge mode prevX may still hold an earlier gesture's
                        // position.
                        if (deltaX != 0 && !firstMove) {
                            firstMove = true;
                            deltaX = deltaX / deltaX;
                        }
                        if (getContentX() + deltaX < 0) {
                            setContentX(0);
                        } else {
                            setContentX(getContentX() + deltaX);
                        }
                        prevX = lastX;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        velocityTracker.computeCurrentVelocity(10000);
                        velocityTracker.computeCurrentVelocity(1000, 20000f);
                        dragging = false;
                        firstMove = false;
                        // A fling above three screen widths per second (3240 px/s on 1080 px)
                        // settles by velocity; otherwise an offset past a third of the width (360)
                        // finishes, less returns.
                        if (Math.abs(velocityTracker.getXVelocity()) > (screenWidth * 3)) {
                            settleWithVelocity(velocityTracker.getXVelocity());
                        } else {
                            if (getContentX() > screenWidth / 3) {
                                animateFinish(false);
                            } else {
                                animateBack(false);
                            }
                        }
                        velocityTracker.recycle();
                        break;
                }
            }
            return super.onTouchEvent(ev);
        }

        /**
         * fastMode scales duration with the distance left: at 540 of 1080, (1080 - 540) * 200 /
         * 1080 = 100 ms; otherwise 200 ms, never under 100.
         */
        private void animateFinish(boolean fastMode) {
            cancelAnimation();
            // The property name makes the animator call getContentX and setContentX, so those
            // names must stay.
            animator = ObjectAnimator.ofFloat(this, "contentX", getContentX(), screenWidth);
            int duration = 200;
            if (fastMode) {
                duration = (int) ((screenWidth - getContentX()) * 200 / screenWidth);
            }
            if (duration < 100) {
                duration = 100;
            }
            animator.setDuration(duration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Setting finishing first makes finish() skip its exit animation; isFinishing
                    // prevents a second finish.
                    if (!activity.isFinishing()) {
                        finishing = true;
                        activity.finish();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }

        /**
         * Projects the offset 200 ms ahead. Moving right it returns only if both now and projected
         * are under a third, else finishes quickly: 100 + 4000 * 0.2 = 900 > 360 finishes. Moving
         * left it finishes only if both are past a third.
         */
        private void settleWithVelocity(float velocity) {
            if (velocity > 0) {
                if ((getContentX() < screenWidth / 3) && ((velocity * 200) / 1000 + getContentX()) < screenWidth / 3) {
                    animateBack(false);
                } else {
                    animateFinish(true);
                }
            } else {
                if ((getContentX() > screenWidth / 3) && (velocity * 200) / 1000 + getContentX() > screenWidth / 3) {
                    animateFinish(false);
                } else {
                    animateBack(true);
                }
            }
        }

        /**
         * Listeners go first because cancel also ends the animation, which would fire the finish
         * listener.
         */
        public void cancelAnimation() {
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
        }

        public void setContentX(float value) {
            contentView.setX((int) value);
            invalidate();
        }

        /**
         * speedMode scales duration with the offset, e.g. 270 of 1080 gives 50 ms, raised to 100;
         * no listener, so the activity stays.
         */
        private void animateBack(boolean speedMode) {
            cancelAnimation();
            animator = ObjectAnimator.ofFloat(this, "contentX", getContentX(), 0);
            int duration = 200;
            if (speedMode) {
                duration = (int) (getContentX() * 200 / screenWidth);
            }
            if (duration < 100) {
                duration = 100;
            }
            animator.setDuration(duration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    public interface FinishCallback {
        void onFinish();
    }
}
