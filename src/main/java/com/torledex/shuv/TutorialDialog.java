/*
 * Shows a full-screen, translucent tutorial of four slides that the user swipes through. Every
 * touch is fed to a GestureDetector whose TutorialSwipeListener calls showNextSlide or
 * showPreviousSlide. The two image views take turns as the outgoing and the incoming slide. A
 * receiver registered in onCreate closes the dialog on certain service notices and is unregistered
 * in dismiss.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

public class TutorialDialog extends Dialog {
	private static final int[] slideImages = {R.drawable.slide_01, R.drawable.slide_02, R.drawable.slide_03, R.drawable.slide_04};
	private ImageView slideView;
	private ImageView slideViewCopy;
	public GestureDetector gestureDetector;
	private BroadcastReceiver closeReceiver;
	ImageButton finishButton;
	/**
	 * Index into slideImages, from 0 to 3. Even indexes are shown in slideView and odd ones in
	 * slideViewCopy.
	 */
	int slideIndex;

	public TutorialDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial);

		finishButton = (ImageButton) findViewById(R.id.btnFinish);
		finishButton.setOnClickListener(new TutorialCloseListener(this));

		slideView = (ImageView) findViewById(R.id.image);
		slideViewCopy = (ImageView) findViewById(R.id.imageCopy);

		gestureDetector = new GestureDetector(getContext(), new TutorialSwipeListener(this), new Handler());

		closeReceiver = new TutorialReceiver(this);
		// Only senders holding ShuvService.NOTICE_PERMISSION can reach the receiver.
		getContext().registerReceiver(closeReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
	}

	@Override
	public void dismiss() {
		// Clearing the field lets dismiss run more than once, for example from both the receiver
		// and the button, without a second unregister, which Android rejects with an exception.
		if (closeReceiver != null) {
			getContext().unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
		super.dismiss();
	}

	protected void showPreviousSlide() {
		if (slideIndex > 0) {
			slideIndex--;
			// For example, going from slide 2 to 1 gives index 1, which is odd. slideViewCopy gets
			// the new image and slides in from the left, while slideView slides out to the right.
			ImageView toAnimate = (slideIndex % 2 == 0) ? slideViewCopy : slideView;
			ImageView background = (slideIndex % 2 == 0) ? slideView : slideViewCopy;
			background.setImageDrawable(getContext().getResources().getDrawable(slideImages[slideIndex]));

			Animation op = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
			// Fill-after keeps each view where its animation ends. The listener on the outgoing
			// animation receives the view that left.
			op.setFillAfter(true);

			Animation op2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
			op2.setFillAfter(true);
			op2.setAnimationListener(new PreviousSlideAnimationListener(this, toAnimate));

			toAnimate.startAnimation(op2);
			background.startAnimation(op);
		}
	}

	protected void showNextSlide() {
		// Swiping forward on the last slide, index 3, closes the dialog instead.
		if (slideIndex < 3) {
			slideIndex++;
			ImageView toAnimate = (slideIndex % 2 == 0) ? slideViewCopy : slideView;
			ImageView background = (slideIndex % 2 == 0) ? slideView : slideViewCopy;
			background.setImageDrawable(getContext().getResources().getDrawable(slideImages[slideIndex]));

			Animation op = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
			op.setFillAfter(true);

			Animation op2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
			op2.setFillAfter(true);
			op2.setAnimationListener(new NextSlideAnimationListener(this, toAnimate));

			toAnimate.startAnimation(op2);
			background.startAnimation(op);
		} else {
			dismiss();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees each touch before normal dispatch, so flings are caught even over
		// child views.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
