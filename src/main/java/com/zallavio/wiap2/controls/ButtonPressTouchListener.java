package com.zallavio.wiap2.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.zallavio.wiap2.application.WordsInAPic2;

/**
 * Press feedback for a Button: darkens and shrinks it on press, and restores it on release or
 * cancel. It fires the click itself only on release, and only if the finger ended less than 30 px
 * from the press point on both axes.
 */
public class ButtonPressTouchListener implements View.OnTouchListener {

	/**
	 * Set on ACTION_DOWN and null until the first press. If UP arrives first, the distance test
	 * throws and the catch skips the click.
	 */
	private Point pressPoint;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// getAction() is not masked, so secondary-pointer events match no case. Those and
		// ACTION_MOVE are consumed and ignored.
		switch (event.getAction()) {
        
			case MotionEvent.ACTION_DOWN:
				
				final Button button =(Button)v;
				
				//play button click sound
				((WordsInAPic2)button.getContext().getApplicationContext()).playButtonClick(); 
				
        		// 0x77000000 is black at alpha 0x77 (about 47%), drawn atop the background to
        		// darken it.
        		button.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        		button.invalidate();
        		
        		ScaleAnimation scale;
        				        		
        		// Shrinks to 92.5% around the center. Fill-after holds that size until the release
        		// animation replaces it.
        		scale = new ScaleAnimation(1,0.925f,1,0.925f ,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(100);       
                scale.setFillAfter(true); // Needed to keep the result of the animation
                button.startAnimation(scale);  
                
                pressPoint = new Point((int)event.getX(), (int)event.getY());
                
        		break;
        		
			case MotionEvent.ACTION_UP:
								
				final Button btn = (Button)v;
				
				// check whether the user is performing click or not
				Point releasePoint = new Point((int)event.getX(), (int)event.getY());
				int click=0;
				try{ 
					// Example: press at (100,40) and release at (125,60) clicks. Release at
					// (130,40) does not, since 30 is not below 30.
					click = (Math.abs(releasePoint.x-pressPoint.x) < 30 &&
						 Math.abs(releasePoint.y-pressPoint.y) < 30 ? 1 : 0);
				}
				catch (Exception e) {}
				
				if (click==1) btn.performClick();
				
				btn.getBackground().clearColorFilter();				
				btn.invalidate();
				        		
        		// Starts at 0.925 to match where the press animation stopped, so the size does not
        		// jump.
        		ScaleAnimation releaseScale = new ScaleAnimation(0.925f,1,0.925f,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                releaseScale.setDuration(100);
                releaseScale.setFillAfter(true); // Needed to keep the result of the animation     
                
                // This listener is for ScaleAnimation
                releaseScale.setAnimationListener(new Animation.AnimationListener(){
        			@Override
           			public void onAnimationEnd(Animation animation){
        				btn.getBackground().clearColorFilter();	
        				btn.invalidate();
        			}    		
        			@Override
           			public void onAnimationRepeat(Animation animation){}      
	           		@Override
    	       		public void onAnimationStart(Animation animation){}
        		});
                
                btn.startAnimation(releaseScale); 
        			
        		break;
        		
			// A cancel, e.g. a parent taking over to scroll, only restores the look: no click.
			case MotionEvent.ACTION_CANCEL:
				
				final Button cancelledButton = (Button)v;
				            		        		
				cancelledButton.getBackground().clearColorFilter();
        		cancelledButton.invalidate();
        		
        		ScaleAnimation cancelScale = new ScaleAnimation(0.925f,1,0.925f,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                cancelScale.setDuration(100);
                cancelScale.setFillAfter(true); // Needed to keep the result of the animation  
                cancelScale.setAnimationListener(new Animation.AnimationListener(){
        			@Override
           			public void onAnimationEnd(Animation animation){
        				cancelledButton.getBackground().clearColorFilter();	
        				cancelledButton.invalidate();
        			}    		
        			@Override
           			public void onAnimationRepeat(Animation animation){}      
	           		@Override
    	       		public void onAnimationStart(Animation animation){}
        		});
                
        		cancelledButton.startAnimation(cancelScale);
        		
        		break;
		}
		
		// Consuming every event keeps the view's own click handling from running. Clicks come only
		// from performClick here.
		return true;
		
	}

}
