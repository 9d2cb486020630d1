/*
 * Inline text span that draws an animated circular progress spinner sized to a TextView's text.
 * The view is held weakly so the span does not keep it alive. Each getDrawable call builds a new
 * spinner, starts it and routes its invalidation back to that view, so every animation frame
 * redraws the text.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LoadingSpan extends DynamicDrawableSpan {

    private final Reference<TextView> mView;

    public LoadingSpan(TextView view) {
        super();
        if (view == null) {
            throw new NullPointerException();
        }
        mView = new WeakReference<>(view);
    }

    @Override
    public Drawable getDrawable() {
        TextView view = mView.get();

        // Once the view has been collected there is nothing to size or redraw, so no drawable is
        // returned.
        if (view == null) {
            return null;
        }

        Context context = view.getContext();
        CircularProgressDrawable drawable = new CircularProgressDrawable(context);

        // Only invalidation is forwarded to the view; the scheduling callbacks do nothing.
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                View view = mView.get();

                if (view == null) {
                    return;
                }

                view.invalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });

        drawable.setStyle(CircularProgressDrawable.DEFAULT);

        float strokeWidth = drawable.getStrokeWidth();
        float textSize = view.getTextSize();

        drawable.setCenterRadius(textSize / 2f);
        drawable.setColorSchemeColors(context.getResources().getColor(android.R.color.darker_gray));

        // Bounds cover the text height plus the stroke, widened by 20 pixels on each side; with
        // text size 40 and stroke 5 they are (-25, -5, 65, 45).
        int right = (int) (textSize + strokeWidth);
        int bottom = (int) (textSize + strokeWidth);

        drawable.setBounds((int) -strokeWidth - 20, (int) -strokeWidth, right + 20, bottom);

        drawable.start();

        return drawable;
    }
}
