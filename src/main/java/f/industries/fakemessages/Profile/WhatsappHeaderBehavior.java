/*
 * Moves a HeaderView along with a collapsing AppBarLayout inside a CoordinatorLayout. On every app
 * bar change it computes how far the bar has collapsed and places the header just above the bar's
 * visible bottom edge. Over the second half of the collapse it also slides the header right and
 * changes its text size. Margins and text sizes are read from dimension resources on the first
 * callback and kept in fields. When the bar is fully collapsed the header is set GONE, and it is
 * shown again once the bar starts to reopen.
 */
package f.industries.fakemessages.Profile;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import f.industries.fakewhats.R;

public class WhatsappHeaderBehavior extends CoordinatorLayout.Behavior<HeaderView> {
    private int startMarginLeft, endMarginLeft;
    private int startMarginBottom, endMarginRight;
    private float startTextSize, endTextSize;
    private Context context;
    private boolean headerHidden;

    public WhatsappHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. A theme that lacks the attribute
     * gives 0.
     */
    public static int getActionBarSize(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return 0;
    }

    /**
     * Any AppBarLayout sibling is the dependency, so the coordinator calls onDependentViewChanged
     * each time that bar moves or resizes.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HeaderView child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HeaderView child, View dependency) {
        loadDimensions();

        // The fraction computed next is 0 with the bar fully open and 1 once it has scrolled
        // through its whole range; a range of 400 with Y at −300 gives 0.75.
        int scrollRange = ((AppBarLayout) dependency).getTotalScrollRange();

        float expandedPercentage = Math.abs(dependency.getY()) / scrollRange;
        // This is half the gap between the action bar height and the header height, grown in step
        // with the collapse. At 1 it centres the header inside an action-bar-tall band at the
        // bar's bottom.
        float scaleRatio = (getActionBarSize(context) - child.getHeight()) * expandedPercentage / 2.0f;

        // The header's top is the bar's visible bottom (height + Y) minus the header height,
        // lifted by scaleRatio and by startMarginBottom, which shrinks to 0 as the bar collapses.
        // With the bar fully open, the header sits startMarginBottom above the bar's bottom.
        float y = dependency.getHeight() + dependency.getY() - child.getHeight() - scaleRatio - startMarginBottom * (1.0f - expandedPercentage);

        // Interpolate text size from startTextSize to endTextSize
        // Interpolate left margin from startMarginLeft to
        // (startMarginLeft + endMarginLeft)

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // The left margin and text size change only in the second half of the collapse.
        // scrollRange / 2 is integer division, so a range of 401 splits at 200.
        if (Math.abs(dependency.getY()) >= scrollRange / 2) {
            // Rescales the second half to 0–1. With a range of 400 and |Y| of 300 this gives (300
            // − 200) / 200 = 0.5, so the margin becomes startMarginLeft plus half of
            // endMarginLeft, and the text size lies midway between start and end.
            float expandedPercentageEffect = (Math.abs(dependency.getY()) - scrollRange / 2) / Math.abs(scrollRange / 2);


            layoutParams.leftMargin = (int) (endMarginLeft * expandedPercentageEffect) + startMarginLeft;
            child.setTextSize(lerp(startTextSize, endTextSize, expandedPercentageEffect));
        } else {
            // In the first half the margin is reset to its start value, so scrolling back restores
            // it. The text size is left as last set.
            layoutParams.leftMargin = startMarginLeft;
        }

        layoutParams.rightMargin = endMarginRight;
        // The params are set back on the view so that it requests a layout with the changed
        // margins.
        child.setLayoutParams(layoutParams);
        child.setY(y);


        // headerHidden is set when the view is hidden, so each visibility change happens once per
        // crossing of the fully collapsed state rather than on every callback.
        if (headerHidden && expandedPercentage < 1) {
            child.setVisibility(View.VISIBLE);
            headerHidden = false;
        } else if (!headerHidden && expandedPercentage == 1) {
            child.setVisibility(View.GONE);
            headerHidden = true;
        }
        // Returning true tells the coordinator that the child's position or size changed.
        return true;
    }

    /**
     * Linear interpolation: f = 0 gives a, f = 1 gives b, and 0.5 gives their midpoint.
     */
    protected float lerp(float a, float b, float f) {
        return (b - a) * f + a;
    }

    /**
     * Load initial and final margins and text sizes
     * (if they are not yet loaded)
     */
    private void loadDimensions() {
        // Zero doubles as the not-loaded marker, so a margin resource whose value really is 0 is
        // read again on every callback.
        if (startMarginLeft == 0) {
            startMarginLeft = context.getResources()
                    .getDimensionPixelOffset(R.dimen.header_view_start_margin_left);
        }
        if (endMarginLeft == 0) {
            endMarginLeft = context.getResources()
                    .getDimensionPixelOffset(R.dimen.header_view_end_margin_left);
        }
        if (startMarginBottom == 0) {
            startMarginBottom = context.getResources()
                    .getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);
        }
        if (endMarginRight == 0) {
            endMarginRight = context.getResources()
                    .getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
        }
        if (startTextSize == 0) {
            endTextSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.header_view_end_text_size);
        }
        if (startTextSize == 0) {
            startTextSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.header_view_start_text_size);
        }
    }
}
