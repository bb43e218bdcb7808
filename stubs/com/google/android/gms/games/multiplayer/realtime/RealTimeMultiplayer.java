// Stand-in for Google Play Games services' real-time multiplayer API: rooms live in GamesService.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;

/**
 * Forwards room creation, joining, declining, leaving and reliable sends to GamesService, and
 * builds the opponent-selection and waiting-room intents locally after a GamesService.player call
 * on the client.
 */
public final class RealTimeMultiplayer {

	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	public void create(GoogleApiClient client, RoomConfig config) {
		GamesService.createRoom(client, config);
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		GamesService.joinRoom(client, config);
	}

	public void declineInvitation(GoogleApiClient client, String invitationId) {
		GamesService.declineInvitation(client, invitationId);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		GamesService.leaveRoom(client, listener, roomId);
	}

	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId) {
		return GamesService.sendReliableMessage(client, callback, messageData, roomId, recipientParticipantId);
	}

	// Play Games' own screens: they answer through the caller's onActivityResult.
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		GamesService.player(client);
		return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS")
				.putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
	}

	public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
		GamesService.player(client);
		return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM")
				.putExtra("room_id", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
	}
}
