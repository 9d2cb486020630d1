/*
 * A Toolbar subclass with no behaviour of its own; each of its three constructors passes its
 * arguments straight to the matching Toolbar constructor.
 */
package ru.caldelia.sphinxnfcterminal.ui.status;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class StatusBar extends Toolbar {

    public StatusBar(Context context) {
        super(context);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
