/*
 * Static helpers that build card animations: a staggered fade-and-slide for every child of a card
 * row, and a single fade that keeps its end state.
 */
package com.brilenia.clubs.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brilenia.clubs.log.LocalLog;

public class AnimationsUtil {
	
	private static final LocalLog log = new LocalLog(AnimationsUtil.class);
	
	public static void addCardsLayoutAnimation(LinearLayout linearLayout, 
			boolean direction) {
		
		log.debug("[addCardsLayoutAnimation] " + "INIT");
		try {

            // true makes the fade and the slide share one interpolator; both last 500 ms.
            AnimationSet set = new AnimationSet(true);

	        Animation animation = new AlphaAnimation(0.0f, 1.0f);
	        animation.setDuration(500);
	        set.addAnimation(animation);

	        // RELATIVE_TO_SELF values are fractions of each card's own size, so -1.0 starts a card
	        // one full height above its place (direction true) or one full width to its left,
	        // ending at its layout position.
	        if (direction) {
	        	// Above to down
		        animation = new TranslateAnimation(
			    	Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
			    );
	        } else {
	        	// Left to right
		        animation = new TranslateAnimation(
				    	Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
				    );
	        }
	        
	        animation.setDuration(500);
	        set.addAnimation(animation);
	        
			// The 0.5 delay staggers the children: each starts half of the set's 500 ms, so 250
			// ms, after the one before it.
			LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);

	        linearLayout.setLayoutAnimation(controller);
			
		} finally {
			log.debug("[addCardsLayoutAnimation] " + "END");
		}
		
	}

	public static void doAlphaAnimation(View view, float fromAlpha, float toAlpha) {

		log.debug("[doAlphaAnimation] " + "INIT");
		try {

			AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
			animation.setDuration(500);
			animation.setStartOffset(0);
			// fillAfter keeps the view drawn at toAlpha after the 500 ms, though this animation
			// does not change the view's own alpha property.
			animation.setFillAfter(true);
			view.startAnimation(animation);
			
		} finally {
			log.debug("[doAlphaAnimation] " + "END");
		}
		
	}

}
