/*
 * Shows a log-entry count as one line of text: the constructor inflates status_panel_log,
 * onFinishInflate finds the TextView, and onCount rewrites it.
 */
package ru.caldelia.sphinxnfcterminal.ui.status.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.caldelia.sphinxnfcterminal.R;

public class LogPanel extends RelativeLayout {

    private TextView mText;

    public LogPanel(Context context) {
        super(context);
        init();
    }

    public LogPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Joins the label string, a space and the number, so a count of 12 shows as the label followed
     * by " 12". String.format here uses the default locale, which the lint suppression accepts.
     */
    public void onCount(int count) {
        @SuppressLint("DefaultLocale") String text =
                getContext().getString(R.string.status_panel_log_text) + " "
                + String.format("%d", count);

        mText.setText(text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = findViewById(R.id.status_panel_log_text);
    }

    private void init() {
        inflate(getContext(), R.layout.status_panel_log, this);
    }

}
