package com.drarirel.util;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view for text made from HTML, whose links open when tapped. */
public class HTMLTextView extends AppCompatTextView {
    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
