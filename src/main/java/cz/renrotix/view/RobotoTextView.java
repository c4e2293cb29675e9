/*
 * TextView that sets a normal sans-serif typeface in each of its three constructors. The typeface
 * applies whether the view is created in code or inflated from XML, with or without a default
 * style.
 */
package cz.renrotix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto regular (Android's own sans-serif).
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SetUp();
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetUp();
	}

	public RobotoTextView(Context context) {
		super(context);
		SetUp();
	}

	void SetUp() {
		// Runs after super has applied the XML attributes, so it replaces any typeface or style
		// set there.
		setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}

}
