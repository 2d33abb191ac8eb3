/*
 * Static helpers that run short property and view animations for screen changes. switchView and
 * switchViewHorizontal chain two animators: the outgoing animator's end listener swaps child
 * visibility by id and then starts the incoming one, so the swap falls between the two halves.
 * slideInHorizontal, dropView and enlargeAnimation each animate one view. Distances come from
 * sizes read at call time.
 */
package com.zallavio.wiap2.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

public class SlideController {
	
	public static void switchView(final View container, final int viewToHide, final int viewToShow) {
		
		Interpolator accelerator = new AccelerateInterpolator();
		Interpolator decelerator = new DecelerateInterpolator();		
		// The distance is twice the outgoing child's height, so 120 px gives 240 px. A child with
		// zero height gives 0, and the swap still happens after 250 ms with no movement.
		int distance = container.findViewById(viewToHide).getHeight()*2;		
		// The whole container moves down and then back, taking both children with it; visibility
		// alone decides which child is seen. The return takes 500 ms, so the change lasts 750 ms.
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(container,"translationY", 0f, distance);  
		visToInvis.setDuration(250);
		visToInvis.setInterpolator(accelerator);
		
		// the back view starts invisible and immediately slides visible
		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(container,"translationY", distance, 0f);
		invisToVis.setDuration(500);       
		invisToVis.setInterpolator(decelerator);
					
		// adding listener to show second card on the sliding
		visToInvis.addListener(new AnimatorListenerAdapter(){
	    	
			@Override
			public void onAnimationEnd(Animator anim) {
				
				container.findViewById(viewToHide).setVisibility(View.GONE);
				container.findViewById(viewToShow).setVisibility(View.VISIBLE);				
				invisToVis.start();
	    	}
		});
		
		invisToVis.addListener(new AnimatorListenerAdapter() {
	    	
			@Override
    		public void onAnimationEnd(Animator anim) {}
		});  
		
		// start sliding the first card
		visToInvis.start();	    
	}
	
	
	public static void switchViewHorizontal(final View container, final int viewToHide, final int viewToShow, boolean leftToRight) {
		
		Interpolator accelerator = new AccelerateInterpolator();
		Interpolator decelerator = new DecelerateInterpolator();
		
		// The outgoing child's width is used for both views. With leftToRight and a width of 300
		// px, the old view moves to +300 and the new one enters from −300.
		int distance = container.findViewById(viewToHide).getWidth();
		
		// Animates the two children, not container. With leftToRight the old view leaves to the right and
		// the new one enters from the left.
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(container.findViewById(viewToHide),"translationX", 0f, distance*(leftToRight?1:-1));  
		visToInvis.setDuration(250);
		visToInvis.setInterpolator(accelerator);
		
		// the back view starts invisible and immediately slides visible
		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat( container.findViewById(viewToShow),"translationX", distance*(leftToRight?-1:1), 0f);
		invisToVis.setDuration(250);       
		invisToVis.setInterpolator(decelerator);
					
		// adding listener to show second card on the sliding
		visToInvis.addListener(new AnimatorListenerAdapter(){
	    	
			@Override
			public void onAnimationEnd(Animator anim) {
				
				ViewGroup.LayoutParams lp = container.findViewById(viewToShow).getLayoutParams();
				
				// setLayoutParams reapplies the same params, which requests a new layout of the
				// incoming view before it becomes visible.
				container.findViewById(viewToShow).setLayoutParams(lp);
				
				// The outgoing view is hidden while it still has its exit translationX; nothing
				// here resets it to 0.
				container.findViewById(viewToHide).setVisibility(View.GONE);
				container.findViewById(viewToShow).setVisibility(View.VISIBLE);
				
				invisToVis.start();
	    	}
		});
		
		invisToVis.addListener(new AnimatorListenerAdapter() {
	    	
			@Override
    		public void onAnimationEnd(Animator anim) {}
		});  
		
		// start sliding the first card
		visToInvis.start();	    
	}
	
	public static void slideInHorizontal(final View v, boolean bFromLeft) {
		
		WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The view starts a full display width off to one side, the left when bFromLeft, and
		// bounces to its laid-out position over 750 ms.
		int w = display.getWidth();  
		 
		ObjectAnimator slide = ObjectAnimator.ofFloat(v,"translationX", bFromLeft?-w:w, 0f);
		slide.setDuration(750);
		slide.setInterpolator(new BounceInterpolator());
		slide.start();
	}
	
	public static void dropView(View v) {
		
		Interpolator accelerator = new AccelerateInterpolator(2);
		
		WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int h = display.getHeight();
		
		// The view falls twice the display height, accelerating with factor 2, which moves it off
		// screen from any on-screen start; the translation stays in place afterwards.
		ObjectAnimator slide = ObjectAnimator.ofFloat(v,"translationY", 0f, h*2);  
		slide.setDuration(1000);
		slide.setInterpolator(accelerator);
		slide.start();
		
		// All three animators start together and run for 1 s. Each random tilt lies in [-10, 10)
		// degrees, so every drop differs slightly.
		ObjectAnimator rotateY = ObjectAnimator.ofFloat(v,"rotationY", 0f, (float)(-10+Math.random()*20));
		rotateY.setDuration(1000);
		rotateY.start();
		
		ObjectAnimator rotateX = ObjectAnimator.ofFloat(v,"rotationX", 0f, (float)(-10+Math.random()*20));
		rotateX.setDuration(1000);       
		rotateX.start();
	}
	
	public static void enlargeAnimation(final View v, final float factor) {
		// zoom on center of the object
		
		final Interpolator accelerator = new AccelerateInterpolator();
		final Interpolator decelerator = new DecelerateInterpolator();
		
		ScaleAnimation s;
		// There is no fill-after, so the view draws at normal size once both halves finish; factor
		// 1.2 grows to 120% in 150 ms and then shrinks back in 150 ms.
		s = new ScaleAnimation(1, factor, 1, factor , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		s.setInterpolator(accelerator);
		s.setDuration(150);
		
		s.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// The grow's end callback starts the shrink, which chains the two halves; starting
				// it on v replaces the finished grow.
				ScaleAnimation s = new ScaleAnimation(factor, 1, factor, 1 , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				s.setInterpolator(decelerator);
				s.setDuration(150);							
		        v.startAnimation(s);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}}
		);
        
        v.startAnimation(s);  		
	}
}
