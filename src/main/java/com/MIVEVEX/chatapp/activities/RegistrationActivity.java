/*
 * Runs a two-page registration flow in a pager that users cannot swipe, with a back button and a
 * fixed-duration page animation. onCreate attaches the pager adapter, swaps the pager's internal
 * scroller by reflection and wires the back button. When the profile step returns with request
 * code 100, a success code reopens the splash screen and passes the result on. Any other code
 * shows an error popup.
 */
package com.MIVEVEX.chatapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.Scroller;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.helpers.NonSwipeableViewPager;
import com.MIVEVEX.chatapp.registrationActivity.RegistrationPagerAdapter;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.reflect.Field;

public class RegistrationActivity extends FragmentActivity {
	private RegistrationPagerAdapter mPagerAdapter;
	public NonSwipeableViewPager mPager;
	
	/**
	 * Because it is static and volatile, one value is shared across instances and is visible
	 * across threads.
	 */
	public static volatile int gender;
	
	public static final int NUM_PAGE = 2;
	private final static int MY_PROFILE = 100;
	
	private ImageButton back;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
	
		mPager = (NonSwipeableViewPager) findViewById(R.id.registration_view_pager);
		mPagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		
		// replace the pager's scroller with one that slides at a fixed speed
		try {
			// The scroller field is private to ViewPager, so it is reached through reflection. If
			// it is missing or inaccessible, the exception is swallowed and the pager keeps its
			// default scroll timing.
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			// The decelerate interpolator makes each page slide slow down as it reaches the target
			// page.
			Interpolator sInterpolator = new DecelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(), sInterpolator);
			mScroller.set(mPager, scroller);
		} catch (NoSuchFieldException | IllegalArgumentException
				| IllegalAccessException e) {
		} 
		
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The on-screen back button behaves the same as the system Back key.
				onBackPressed();
			}});
	}
	
	public class FixedSpeedScroller extends Scroller {
		/**
		 * Every page scroll takes 500 ms, whatever duration the pager passes in, through both
		 * startScroll overloads.
		 */
		private int mDuration = 500;
	    
		public FixedSpeedScroller(Context context) {
	        super(context);
	    }
	
	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }
	
	    public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
	        super(context, interpolator, flywheel);
	    }
	
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Sets a push-right transition when the screen pauses.
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == MY_PROFILE){ 
			// Any other result code, including a cancel, leaves this screen open with an error
			// popup.
			if(resultCode == RESULT_OK || resultCode == 405){
				// After a successful profile step, registration restarts from the splash screen
				// and hands the result back to its caller (405: the location was set too).
				startActivity(new Intent(this, SplashActivity.class));
				// The same result code is passed on to whichever activity started registration.
				this.setResult(resultCode);
				finish();
			}else
				Utils.errorPopup("There is a problem signing up your account. Please try again later", this);
		}
	}
}
