package www.elecon.cl.conductoreselecon.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * View helpers shared by the screens: showing and hiding with a fade, and colouring.
 */
public class Functions {
    private static final int DURACION = 300;

    /**
     * Shows the view (VISIBLE, fading in) or hides it (GONE). The visibility changes at once.
     */
    public void showHideViewEfect(Context ctx, View view, boolean show) {
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                fadeIn(view);
            }
        } else {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the intro layout and the toolbar: show true shows the intro and hides the toolbar.
     */
    public void showViewEfectMain(Context ctx, View main, View toolbar, boolean show) {
        showHideViewEfect(ctx, main, show);
        showHideViewEfect(ctx, toolbar, !show);
    }

    public void setTextColor(Context ctx, TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(ctx, colorRes));
    }

    public void setViewBackgroundColor(Context ctx, View view, int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(ctx, colorRes));
    }

    public void setViewBackgroundTintColor(Context ctx, View view, int colorRes) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ContextCompat.getColor(ctx, colorRes)));
    }

    /**
     * color is a colour text such as "#2E7D32"; a malformed one throws IllegalArgumentException.
     */
    public void setViewBackgroundTintColor(Context ctx, View view, String color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(Color.parseColor(color)));
    }

    /**
     * Animates the view's bottom margin from one height in pixels to another.
     */
    public void linearReziseMarginBottomEfect(Context ctx, final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURACION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.bottomMargin = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    public void changeIconBackgroundEfect(Context ctx, View view, int drawableRes) {
        changeIconBackgroundNoEfect(ctx, view, drawableRes);
        fadeIn(view);
    }

    public void changeIconBackgroundNoEfect(Context ctx, View view, int drawableRes) {
        ViewCompat.setBackground(view, ContextCompat.getDrawable(ctx, drawableRes));
    }

    private static void fadeIn(View view) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(DURACION);
        view.startAnimation(fade);
    }
}
