// Stand-in for SlideUp 2.2 (com.mancj:SlideUp-Android), not served. Slides a view in from the edge
// of its start gravity (Gravity.TOP or, otherwise, Gravity.BOTTOM) and out again, telling the
// listeners how far it is hidden and when its visibility changes. Build it with SlideUpBuilder.
package com.mancj.slideup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;

import java.util.List;

public class SlideUp {

    private static final long DURATION = 300;

    public enum State {
        HIDDEN, SHOWED
    }

    public interface Listener {

        interface Events extends Listener {

            /** percent: how much of the view is hidden, 0 to 100. */
            void onSlide(float percent);

            void onVisibilityChanged(int visibility);
        }
    }

    private final View view;
    private final List<Listener> listeners;
    private final int startGravity;
    private ValueAnimator animator;

    SlideUp(View view, List<Listener> listeners, int startGravity, State startState) {
        this.view = view;
        this.listeners = listeners;
        this.startGravity = startGravity;
        view.setVisibility(startState == State.HIDDEN ? View.GONE : View.VISIBLE);
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (!isVisible()) {
            // Start off screen; the height is known only after a layout pass.
            int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
            view.setTranslationY(sign() * height);
            view.setVisibility(View.VISIBLE);
            notifyVisibility(View.VISIBLE);
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    slide(0f);
                }
            }
        });
    }

    public void hide() {
        slide(100f);
    }

    /** Animates to the given hidden percent; at 100 the view becomes GONE. */
    private void slide(final float toPercent) {
        if (animator != null) {
            animator.cancel();
        }
        float height = view.getHeight();
        float fromPercent = height > 0 ? Math.min(100f, 100f * Math.abs(view.getTranslationY()) / height) : 100f;
        animator = ValueAnimator.ofFloat(fromPercent, toPercent);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (Float) animation.getAnimatedValue();
                view.setTranslationY(sign() * view.getHeight() * percent / 100f);
                for (Listener listener : listeners) {
                    if (listener instanceof Listener.Events) {
                        ((Listener.Events) listener).onSlide(percent);
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && toPercent >= 100f && isVisible()) {
                    view.setVisibility(View.GONE);
                    notifyVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    /** Hiding moves the view up for Gravity.TOP, else down. */
    private float sign() {
        return (startGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? -1f : 1f;
    }

    private void notifyVisibility(int visibility) {
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Events) {
                ((Listener.Events) listener).onVisibilityChanged(visibility);
            }
        }
    }
}
