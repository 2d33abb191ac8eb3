/*
 * Gives an ImageView press feedback and click detection from raw touches. ACTION_DOWN plays the
 * app's click sound, tints the background with semi-transparent black and shrinks the view to
 * 92.5% around its centre. ACTION_UP and ACTION_CANCEL undo both with a 100 ms scale back. Only
 * ACTION_UP can fire the click, and only when the finger moved under 30 px on each axis since the
 * down position recorded in pressPoint.
 */
package com.zallavio.wiap2.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.zallavio.wiap2.application.WordsInAPic2;

public class ImageViewPressTouchListener implements View.OnTouchListener {
	
	/**
	 * Down position in view-local pixels, held per listener instance, so a listener shared by
	 * several views keeps only the latest press.
	 */
	private Point pressPoint;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
        
			case MotionEvent.ACTION_DOWN:
				
				// The view must be an ImageView and its application context a WordsInAPic2, or the
				// casts here throw ClassCastException.
				final ImageView image =(ImageView)v;
								
				//play button click sound
				((WordsInAPic2)image.getContext().getApplicationContext()).playButtonClick(); 
				
        		// The background drawable must be non-null here; the filter tints only the
        		// background, not the image drawable the ImageView shows.
        		image.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        		image.invalidate();
        		
        		ScaleAnimation scale;
        				        		
        		scale = new ScaleAnimation(1,0.925f,1,0.925f ,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(100);       
                scale.setFillAfter(true); // Needed to keep the result of the animation
                image.startAnimation(scale);  
                
                pressPoint = new Point((int)event.getX(), (int)event.getY());
                
        		break;
        		
			case MotionEvent.ACTION_UP:
											
				final ImageView img = (ImageView)v;
				
				// check whether the user is performing click or not
				Point releasePoint = new Point((int)event.getX(), (int)event.getY());
				int click=0;
				try{ 
					// Example: down at (10,10) and up at (35,20) give 25 and 10, both under 30, so
					// the click fires; up at (45,10) gives 35 and no click.
					click = (Math.abs(releasePoint.x-pressPoint.x) < 30 &&
							Math.abs(releasePoint.y-pressPoint.y) < 30 ? 1 : 0);
				}
				catch (Exception e) {}
				
				// The listener returns true for every event, so the view's own click handling
				// never runs and the click has to be fired here.
				if (click==1) img.performClick();
				
				img.getBackground().clearColorFilter();				
				img.invalidate();
				        		
        		ScaleAnimation releaseScale = new ScaleAnimation(0.925f,1,0.925f,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                releaseScale.setDuration(100);
                releaseScale.setFillAfter(true); // Needed to keep the result of the animation     
                
                // This listener is for ScaleAnimation
                releaseScale.setAnimationListener(new Animation.AnimationListener(){
        			@Override
           			public void onAnimationEnd(Animation animation){
        				img.getBackground().clearColorFilter();	
        				img.invalidate();
        			}    		
        			@Override
           			public void onAnimationRepeat(Animation animation){}      
	           		@Override
    	       		public void onAnimationStart(Animation animation){}
        		});
                
                img.startAnimation(releaseScale); 
        			
        		break;
        		
			// A cancelled touch, e.g. taken over by a scrolling parent, only restores the look.
			case MotionEvent.ACTION_CANCEL:
				
				final ImageView cancelledImage = (ImageView)v;
				            		        		
				cancelledImage.getBackground().clearColorFilter();
        		cancelledImage.invalidate();
        		
        		ScaleAnimation cancelScale = new ScaleAnimation(0.925f,1,0.925f,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                cancelScale.setDuration(100);
                cancelScale.setFillAfter(true); // Needed to keep the result of the animation  
                cancelScale.setAnimationListener(new Animation.AnimationListener(){
        			@Override
           			public void onAnimationEnd(Animation animation){
        				cancelledImage.getBackground().clearColorFilter();	
        				cancelledImage.invalidate();
        			}    		
        			@Override
           			public void onAnimationRepeat(Animation animation){}      
	           		@Override
    	       		public void onAnimationStart(Animation animation){}
        		});
                
        		cancelledImage.startAnimation(cancelScale);
        		
        		break;
		}
		
		// Consuming every event keeps this listener receiving the rest of the gesture after
		// ACTION_DOWN; moves and other actions pass through the switch unchanged.
		return true;	
	}
}
