// Stand-in for Google Play Games services' room configuration.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the builder itself rather than copying its fields, so every getter reads the builder's
 * current values and later builder calls still show through an already built config.
 */
public final class RoomConfig {

	private final Builder b;

	private RoomConfig(Builder b) {
		this.b = b;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public RoomUpdateListener getRoomUpdateListener() {
		return b.roomUpdateListener;
	}

	public RoomStatusUpdateListener getRoomStatusUpdateListener() {
		return b.statusListener;
	}

	public RealTimeMessageReceivedListener getMessageReceivedListener() {
		return b.messageListener;
	}

	public Bundle getAutoMatchCriteria() {
		return b.autoMatchCriteria;
	}

	public List<String> getInvitedPlayerIds() {
		return b.invitees;
	}

	public String getInvitationId() {
		return b.invitationId;
	}

	public static final class Builder {
		final RoomUpdateListener roomUpdateListener;
		RoomStatusUpdateListener statusListener;
		RealTimeMessageReceivedListener messageListener;
		Bundle autoMatchCriteria;
		final List<String> invitees = new ArrayList<>();
		String invitationId;

		Builder(RoomUpdateListener roomUpdateListener) {
			this.roomUpdateListener = roomUpdateListener;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			statusListener = listener;
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageListener = listener;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			invitees.addAll(playerIds);
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
