/*
 * Compound view that shows a player level as a tier mark plus up to three digit images, with
 * drawables looked up by names such as silver_mark and silver_7. The constructor inflates the
 * layout and waits for the first non-zero height to pad the digits row. SetLevel picks the tier,
 * loads the drawables by name and pads the row again.
 */
package com.zallavio.wiap2.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.wiap2.R;

public class LevelNumberView extends RelativeLayout{

	public LevelNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.level_number_view, null, false);
		this.addView(contentView);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// A layout pass that leaves the view at zero height keeps the listener attached
				// until a real size arrives.
				if (LevelNumberView.this.getHeight() == 0) return;
				
				// fall back to the old method name on platforms that lack the new one
				try {
					contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				catch (NoSuchMethodError e) {
					contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
	            
	            setDigitPadding();
			}
	    });
	}
	
	private void setDigitPadding()
	{
		if (this.getHeight() == 0) return;
		
        LinearLayout digitsContainer = (LinearLayout) findViewById(R.id.levelNumber_digitsContainer);
        // Padding scales with height: a height of 200 gives 50 px above the digits and 84 px
        // below.
        float topPadding = this.getHeight() * 0.25f;
        float bottomPadding = this.getHeight() * 0.42f;
        digitsContainer.setPadding(0, (int)topPadding, 0, (int)bottomPadding);		
	}
	
	public void SetLevel(int level)
	{
		String type = "";
		// Tiers are 0–2 wood, 3–9 bronze, 10–49 silver, and 50 and up gold; negative levels also
		// fall into wood.
		if (level < 3){
			type = "wood";
		}
		else if (level < 10){
			type = "bronze";
		}
		else if (level < 50){
			type = "silver";
		}
		else{
			type = "gold";
		}
		
		String levelString = "" + level;
		
		//Set level mark
		int resId = this.getContext().getResources().getIdentifier( type + "_mark", "drawable", this.getContext().getPackageName() );
		// getIdentifier returns 0 when no drawable has that name, and then the mark keeps its
		// previous background.
		if (resId != 0)
		{
			findViewById(R.id.levelNumber_mark).setBackgroundResource(resId);
		}
		findViewById(R.id.levelNumber_mark).setVisibility(View.VISIBLE);
		
        // Before the first layout this returns early, and the constructor's listener applies the
        // padding later.
        setDigitPadding();
		
		// A shorter level than the one shown before leaves no old digits behind
		findViewById(R.id.levelNumber_digit2).setVisibility(View.GONE);
		findViewById(R.id.levelNumber_digit3).setVisibility(View.GONE);
		
		//Set all digits
		for (int i = 0; i < levelString.length(); i++){
			String thisNum = levelString.substring(i, i + 1);
			ImageView digitView = null;
			// Only the first three characters get a view, so levels of four or more digits show
			// just their leading three. For example, 27 sets silver_2 and silver_7 and leaves
			// digit3 hidden.
			if (i == 0){
				digitView = (ImageView) findViewById(R.id.levelNumber_digit1);
			}
			else if (i == 1){
				digitView = (ImageView) findViewById(R.id.levelNumber_digit2);				
			}
			else if (i == 2){
				digitView = (ImageView) findViewById(R.id.levelNumber_digit3);
			}
			
			if (digitView != null)
			{
				resId = this.getContext().getResources().getIdentifier( type + "_" + thisNum, "drawable", this.getContext().getPackageName() );
				if (resId != 0){
					digitView.setImageResource(resId);
					digitView.setVisibility(View.VISIBLE);
				}
				else{
					// A character with no matching drawable, such as a minus sign, hides its slot.
					digitView.setVisibility(View.GONE);
				}
			}
		}		
		
	    this.invalidate();
	 
	}
}
