/*
 * Contract for deciding whether a dragged card's drop is acceptable and then acting on the move.
 */
package com.brilenia.clubs.util;

import android.view.DragEvent;
import android.view.View;

public interface CardMovingMediator {

	boolean isValidMove(View cardView, DragEvent dragEvent);
	
	void handleMove(View cardView);
	
}
