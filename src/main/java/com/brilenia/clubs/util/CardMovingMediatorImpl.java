/*
 * Accepts a dragged card's drop only near the layout that holds the card, and takes no action when
 * a move is handled.
 */
package com.brilenia.clubs.util;

import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brilenia.clubs.log.LocalLog;

public class CardMovingMediatorImpl implements CardMovingMediator {

	private static final LocalLog log = new LocalLog(CardMovingMediatorImpl.class);
	
	@Override
	public boolean isValidMove(View cardView, DragEvent dragEvent) {

		log.debug("[isValidMove] " + "INIT");
		boolean result = false;
		try {
			
			// Expects the card's direct parent to be a LinearLayout; any exception, including a
			// failed cast, is caught below.
			LinearLayout owner = (LinearLayout) cardView.getParent();
			
			log.debug("[isValidMove] dragEvent.getX(): " + dragEvent.getX() + 
					" owner.getX(): " + owner.getX() + " view width: " + cardView.getWidth());

			log.debug("[isValidMove] " + "dragEvent.getX() > (owner.getX() - view.getWidth()): " +
					(dragEvent.getX() > (owner.getX() - cardView.getWidth())));
			
			log.debug("[isValidMove] dragEvent.getY(): " + dragEvent.getY() + 
					" owner.getY(): " + owner.getY() + " view height: " + cardView.getHeight());

			log.debug("[isValidMove] " + "dragEvent.getY() > (owner.getY() - view.getHeight()): " +
					(dragEvent.getY() > (owner.getY() - cardView.getHeight())));
			
			// Valid when the drop point lies within the owner's bounds widened by one card size
			if (dragEvent.getX() > (owner.getX() - cardView.getWidth()) 
				&& dragEvent.getY() > (owner.getY() - cardView.getHeight())
				&& dragEvent.getX() < (owner.getRight() + cardView.getWidth()) 
				&& dragEvent.getY() < (owner.getBottom() + cardView.getHeight())) {
				
				// Example: an owner spanning x 100 to right 400 with a card 60 wide accepts a drop
				// x strictly between 40 and 460; y is checked the same way with top, bottom and
				// card height.
				result = true;
			}
			
			return result;
			
		} catch (Throwable t) {
			
			// On any error the drop is accepted rather than refused, and the error is logged.
			result = true;
			log.error("[isValidMove] ", t);
			return result;
			
		} finally {
			log.debug("[isValidMove] " + "END with result: " + result);
		}
		
	}

	@Override
	public void handleMove(View cardView) {
		// Only logs; no action is taken on the move here.
		log.debug("[handleMove] " + "INIT");
		log.debug("[handleMove] " + "END");
	}

}
