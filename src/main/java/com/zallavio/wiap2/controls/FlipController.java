package com.zallavio.wiap2.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Card-style flip of a view whose children are swapped halfway through the turn.
 */
public class FlipController {
	
	/**
	 * Both ids must resolve under container. The whole flip takes 500 ms.
	 */
	public static void flipView(final View container, final int viewToHide, final int viewToShow) {
							
		Interpolator accelerator = new AccelerateInterpolator();
		Interpolator decelerator = new DecelerateInterpolator();
		
		// the front view starts visible and immediately flips invisible
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(container,"rotationY", 0f, 90f);
		// Accelerates into the edge-on position, 90 degrees.
		visToInvis.setDuration(250);
		visToInvis.setInterpolator(accelerator);
		
		// the back view starts invisible and immediately flips visible
		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(container,"rotationY", -90f, 0f);    
		// Starts at -90 so the new face continues the turn rather than snapping back.
		invisToVis.setDuration(250);       
		invisToVis.setInterpolator(decelerator);
						           
		// adding listener to show second card on the flipping
		visToInvis.addListener(new AnimatorListenerAdapter(){
	    	
			@Override
			public void onAnimationEnd(Animator anim) {
				
				// Swapped while the view is edge-on, where the change cannot be seen.
				container.findViewById(viewToHide).setVisibility(View.GONE);
				container.findViewById(viewToShow).setVisibility(View.VISIBLE);
				invisToVis.start();
	    	}
		});
		
		invisToVis.addListener(new AnimatorListenerAdapter() {
	    	
			@Override
    		public void onAnimationEnd(Animator anim) {
		    }
		});  
		
		// start flipping the first card
		visToInvis.start();
	    
	}
		
}
