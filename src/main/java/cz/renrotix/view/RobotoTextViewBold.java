/*
 * Sets the bold sans-serif typeface at the end of each of the three constructors, so the font
 * applies whether the view is created in code or inflated from a layout.
 */
package cz.renrotix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto bold (Android's own sans-serif).
 */
public class RobotoTextViewBold extends TextView {

	public RobotoTextViewBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SetUp();
	}

	public RobotoTextViewBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetUp();
	}

	public RobotoTextViewBold(Context context) {
		super(context);
		SetUp();
	}

	void SetUp() {
		setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
	}

}
