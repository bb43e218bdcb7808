package com.brilenia.clubs.multipl.util.paint;

import android.content.Context;
import android.view.View;

/**
 * Small round view of the multiplayer turn timer.
 */
public class RoundView extends View {

	public RoundView(Context context) {
		super(context);
	}
}
