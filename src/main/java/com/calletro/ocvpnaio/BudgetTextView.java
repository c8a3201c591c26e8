/*
 * A TextView with only the XML-inflation constructor, so layouts can declare it; it adds no
 * behaviour.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BudgetTextView extends TextView {

    public BudgetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
