// Stand-in for SlideUp 2.2 (com.mancj:SlideUp-Android), not served: builds a SlideUp for a view.
package com.mancj.slideup;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlideUpBuilder {

    private final View view;
    private final List<SlideUp.Listener> listeners = new ArrayList<>();
    private int startGravity = Gravity.BOTTOM;
    private SlideUp.State startState = SlideUp.State.HIDDEN;

    public SlideUpBuilder(View view) {
        this.view = view;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public SlideUpBuilder withStartGravity(int gravity) {
        this.startGravity = gravity;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        this.startState = state;
        return this;
    }

    /**
     * The SlideUp built here only moves through show() and hide(), unlike SlideUp-Android, whose
     * view can also be dragged by touch.
     */
    public SlideUp build() {
        return new SlideUp(view, listeners, startGravity, startState);
    }
}
