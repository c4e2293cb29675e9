/*
 * ImageView that can show a loading spinner: Loading attaches the R.anim.spinner animation and
 * Loaded clears it. Every constructor calls the SetUp hook, which does nothing.
 */
package cz.renrotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cz.renrotix.android.R;

public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		SetUp();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetUp();
	}

	public MyImageView(Context context) {
		super(context);
		SetUp();
	}

	void SetUp() {
	}

	public void Loading() {
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.spinner));
	}

	public void Loaded() {
		setAnimation(null);
	}

}
