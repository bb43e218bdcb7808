// Stand-in for Google Play Games services: the one in-process service (players, leaderboards, achievements, invitations, rooms) behind every GoogleApiClient; tests read it and reset() it.
package com.google.android.gms.games.internal;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamesService {

	private static final int OK = GamesCallbackStatusCodes.OK;

	private static int lastId;
	private static final Map<GoogleApiClient, PlayerImpl> players = new HashMap<>();
	private static final Map<String, PlayerImpl> playersById = new HashMap<>();
	// leaderboard id -> player id -> best score
	private static final Map<String, Map<String, Long>> scores = new HashMap<>();
	// player id -> achievement id -> steps
	private static final Map<String, Map<String, Integer>> achievementSteps = new HashMap<>();
	private static final Map<String, Set<String>> unlockedAchievements = new HashMap<>();
	private static final Map<String, OnInvitationReceivedListener> invitationListeners = new HashMap<>();
	private static final Map<String, RoomImpl> rooms = new HashMap<>();
	private static final Map<String, InvitationImpl> invitations = new HashMap<>();
	private static RoomImpl autoMatchingRoom;

	private GamesService() {
	}

	public static void reset() {
		lastId = 0;
		players.clear();
		playersById.clear();
		scores.clear();
		achievementSteps.clear();
		unlockedAchievements.clear();
		invitationListeners.clear();
		rooms.clear();
		invitations.clear();
		autoMatchingRoom = null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// Sign-in: each client is its own player, kept for the client's life.

	public static void signIn(GoogleApiClient client, String accountName) {
		// In this stub players are keyed by client object, not by account, so two clients signed
		// in with the same account get separate player ids; in the real service the account
		// decides the player.
		PlayerImpl p = players.get(client);
		if (p == null) {
			// In this stub the display name is the account name passed in, whereas the real
			// service shows the player's own profile name.
			p = new PlayerImpl("player_" + ++lastId, accountName);
			players.put(client, p);
			playersById.put(p.id, p);
		}
		p.signedIn = true;
	}

	public static void signOut(GoogleApiClient client) {
		PlayerImpl p = players.get(client);
		if (p != null) {
			p.signedIn = false;
		}
	}

	public static boolean isSignedIn(GoogleApiClient client) {
		PlayerImpl p = players.get(client);
		return p != null && p.signedIn;
	}

	public static Player player(GoogleApiClient client) {
		if (!isSignedIn(client)) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return players.get(client);
	}

	// Leaderboards and achievements.

	public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		String playerId = player(client).getPlayerId();
		// In this stub the highest score is always kept, whatever the leaderboard's sort order;
		// the real service follows the order configured for the leaderboard.
		scores.computeIfAbsent(leaderboardId, k -> new HashMap<>()).merge(playerId, score, Math::max);
	}

	public static Long getBestScore(String leaderboardId, String playerId) {
		return scores.getOrDefault(leaderboardId, Collections.emptyMap()).get(playerId);
	}

	public static PendingResult<Leaderboards.LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
			int maxResults) {
		player(client);
		List<Map.Entry<String, Long>> best = new ArrayList<>(scores.getOrDefault(leaderboardId, Collections.emptyMap()).entrySet());
		best.sort(Map.Entry.<String, Long>comparingByValue().reversed());
		final List<LeaderboardScore> top = new ArrayList<>();
		for (Map.Entry<String, Long> e : best.subList(0, Math.min(maxResults, best.size()))) {
			top.add(new ScoreImpl(playersById.get(e.getKey()).name, e.getValue()));
		}
		return new PendingResult<>(new Leaderboards.LoadScoresResult() {
			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}

			@Override
			public LeaderboardScoreBuffer getScores() {
				return new LeaderboardScoreBuffer(top);
			}
		});
	}

	public static void incrementAchievement(GoogleApiClient client, String id, int numSteps) {
		String playerId = player(client).getPlayerId();
		// In this stub steps add up without limit and never unlock the achievement, while the real
		// service caps them at the achievement's total and unlocks it there.
		achievementSteps.computeIfAbsent(playerId, k -> new HashMap<>()).merge(id, numSteps, Integer::sum);
	}

	public static void unlockAchievement(GoogleApiClient client, String id) {
		String playerId = player(client).getPlayerId();
		unlockedAchievements.computeIfAbsent(playerId, k -> new HashSet<>()).add(id);
	}

	public static int getAchievementSteps(String playerId, String id) {
		return achievementSteps.getOrDefault(playerId, Collections.emptyMap()).getOrDefault(id, 0);
	}

	public static boolean isAchievementUnlocked(String playerId, String id) {
		return unlockedAchievements.getOrDefault(playerId, Collections.emptySet()).contains(id);
	}

	// Invitations and real-time rooms.

	public static void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		invitationListeners.put(player(client).getPlayerId(), listener);
	}

	public static List<Invitation> getPendingInvitations(String playerId) {
		List<Invitation> pending = new ArrayList<>();
		for (InvitationImpl inv : invitations.values()) {
			if (inv.pending && inv.invitee.player.id.equals(playerId)) {
				pending.add(inv);
			}
		}
		return pending;
	}

	// With invitees the room waits for them; with auto-match criteria only, two such calls share one room.
	public static void createRoom(GoogleApiClient client, final RoomConfig config) {
		PlayerImpl p = (PlayerImpl) player(client);
		List<String> invitees = config.getInvitedPlayerIds();
		boolean autoMatch = invitees.isEmpty() && config.getAutoMatchCriteria() != null;
		// In this stub any request with auto-match criteria and no invitees takes the one waiting
		// room, whatever its player counts or variant; a room that also has invitees is never
		// auto-matched. The real matcher follows those criteria.
		if (autoMatch && autoMatchingRoom != null && autoMatchingRoom.member(p) == null) {
			final RoomImpl room = autoMatchingRoom;
			autoMatchingRoom = null;
			Member m = room.add(p, Participant.STATUS_JOINED, config);
			post(() -> config.getRoomUpdateListener().onRoomCreated(OK, room));
			peerJoined(room, m);
			return;
		}
		final RoomImpl room = new RoomImpl("room_" + ++lastId);
		rooms.put(room.id, room);
		Member creator = room.add(p, Participant.STATUS_JOINED, config);
		room.creatorId = creator.id;
		post(() -> config.getRoomUpdateListener().onRoomCreated(OK, room));
		final List<String> invited = new ArrayList<>();
		for (String playerId : invitees) {
			PlayerImpl invitee = playersById.get(playerId);
			if (invitee == null) {
				continue;
			}
			final InvitationImpl inv = new InvitationImpl("inv_" + ++lastId, room, creator,
					room.add(invitee, Participant.STATUS_INVITED, null));
			invitations.put(inv.id, inv);
			invited.add(inv.invitee.id);
			final OnInvitationReceivedListener l = invitationListeners.get(playerId);
			if (l != null) {
				post(() -> l.onInvitationReceived(inv));
			}
		}
		if (!invited.isEmpty()) {
			post(() -> config.getRoomStatusUpdateListener().onPeerInvitedToRoom(room, invited));
		}
		if (autoMatch) {
			autoMatchingRoom = room;
			post(() -> config.getRoomStatusUpdateListener().onRoomAutoMatching(room));
		}
	}

	public static void joinRoom(GoogleApiClient client, final RoomConfig config) {
		final InvitationImpl inv = pendingInvitation(client, config.getInvitationId());
		if (inv == null) {
			post(() -> config.getRoomUpdateListener().onJoinedRoom(GamesCallbackStatusCodes.INVALID_INVITATION, null));
			return;
		}
		inv.pending = false;
		inv.invitee.player = (PlayerImpl) player(client);
		inv.invitee.status = Participant.STATUS_JOINED;
		inv.invitee.config = config;
		post(() -> config.getRoomUpdateListener().onJoinedRoom(OK, inv.room));
		peerJoined(inv.room, inv.invitee);
	}

	public static void declineInvitation(GoogleApiClient client, String invitationId) {
		InvitationImpl inv = pendingInvitation(client, invitationId);
		if (inv == null) {
			return;
		}
		inv.pending = false;
		inv.invitee.status = Participant.STATUS_DECLINED;
		final RoomImpl room = inv.room;
		final List<String> ids = Collections.singletonList(inv.invitee.id);
		for (final Member o : room.joined()) {
			post(() -> o.config.getRoomStatusUpdateListener().onPeerDeclined(room, ids));
		}
		connectIfReady(room);
	}

	public static void leaveRoom(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
		PlayerImpl p = (PlayerImpl) player(client);
		post(() -> listener.onLeftRoom(OK, roomId));
		final RoomImpl room = rooms.get(roomId);
		Member m = room == null ? null : room.member(p);
		if (m == null || m.status != Participant.STATUS_JOINED) {
			return;
		}
		m.status = Participant.STATUS_LEFT;
		m.connected = false;
		m.config = null;
		if (autoMatchingRoom == room) {
			autoMatchingRoom = null;
		}
		List<Member> others = room.joined();
		final List<String> ids = Collections.singletonList(m.id);
		for (final Member o : others) {
			post(() -> o.config.getRoomStatusUpdateListener().onPeerLeft(room, ids));
		}
		if (others.isEmpty()) {
			rooms.remove(roomId);
			for (final InvitationImpl inv : invitations.values()) {
				if (inv.room == room && inv.pending) {
					inv.pending = false;
					final OnInvitationReceivedListener l = invitationListeners.get(inv.invitee.player.id);
					if (l != null) {
						post(() -> l.onInvitationRemoved(inv.id));
					}
				}
			}
		}
	}

	public static int sendReliableMessage(GoogleApiClient client, final RealTimeMultiplayer.ReliableMessageSentCallback callback,
			byte[] data, String roomId, final String recipientId) {
		PlayerImpl p = (PlayerImpl) player(client);
		final int token = ++lastId;
		RoomImpl room = rooms.get(roomId);
		Member from = room == null ? null : room.member(p);
		final Member to = room == null ? null : room.member(recipientId);
		if (from == null || to == null || !from.connected || !to.connected) {
			// In this stub a failed send still returns a fresh token and reports the failure
			// through the callback; the real call returns REAL_TIME_MESSAGE_FAILED instead.
			post(() -> callback.onRealTimeMessageSent(GamesCallbackStatusCodes.REAL_TIME_MESSAGE_SEND_FAILED, token, recipientId));
			return token;
		}
		final RealTimeMessage message = new RealTimeMessage(from.id, data.clone());
		post(() -> {
			to.config.getMessageReceivedListener().onRealTimeMessageReceived(message);
			callback.onRealTimeMessageSent(OK, token, recipientId);
		});
		return token;
	}

	// Any client signed in with the invitee's account answers the invitation.
	private static InvitationImpl pendingInvitation(GoogleApiClient client, String invitationId) {
		PlayerImpl p = (PlayerImpl) player(client);
		InvitationImpl inv = invitations.get(invitationId);
		return inv != null && inv.pending && inv.invitee.player.name.equals(p.name) ? inv : null;
	}

	private static void peerJoined(final RoomImpl room, Member joiner) {
		final List<String> ids = Collections.singletonList(joiner.id);
		for (final Member o : room.joined()) {
			if (o != joiner) {
				post(() -> o.config.getRoomStatusUpdateListener().onPeerJoined(room, ids));
			}
		}
		connectIfReady(room);
	}

	// The room connects once no invitee is left to answer and at least two members have joined.
	private static void connectIfReady(final RoomImpl room) {
		List<Member> joined = room.joined();
		for (Member m : room.members) {
			if (m.status == Participant.STATUS_INVITED) {
				return;
			}
		}
		// In this stub two joined members always suffice to connect, whatever minimum player count
		// the auto-match criteria ask for.
		if (room.connected || joined.size() < 2) {
			return;
		}
		room.connected = true;
		for (Member m : joined) {
			m.connected = true;
		}
		for (final Member m : joined) {
			final List<String> peers = new ArrayList<>();
			for (Member o : joined) {
				if (o != m) {
					peers.add(o.id);
				}
			}
			post(() -> {
				m.config.getRoomStatusUpdateListener().onConnectedToRoom(room);
				m.config.getRoomStatusUpdateListener().onPeersConnected(room, peers);
				m.config.getRoomUpdateListener().onRoomConnected(OK, room);
			});
		}
	}

	static final class PlayerImpl implements Player {
		final String id;
		final String name;
		boolean signedIn;

		PlayerImpl(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getPlayerId() {
			return id;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public Uri getIconImageUri() {
			return null;
		}
	}

	static final class ScoreImpl implements LeaderboardScore {
		final String holder;
		final long score;

		ScoreImpl(String holder, long score) {
			this.holder = holder;
			this.score = score;
		}

		@Override
		public String getScoreHolderDisplayName() {
			return holder;
		}

		@Override
		public String getDisplayScore() {
			return Long.toString(score);
		}

		@Override
		public Uri getScoreHolderHiResImageUri() {
			return null;
		}
	}

	static final class Member implements Participant {
		final String id;
		PlayerImpl player;
		int status;
		boolean connected;
		RoomConfig config;

		Member(String id, PlayerImpl player, int status, RoomConfig config) {
			this.id = id;
			this.player = player;
			this.status = status;
			this.config = config;
		}

		@Override
		public String getParticipantId() {
			return id;
		}

		@Override
		public String getDisplayName() {
			return player.name;
		}

		@Override
		public Uri getIconImageUri() {
			return null;
		}

		@Override
		public int getStatus() {
			return status;
		}

		@Override
		public boolean isConnectedToRoom() {
			return connected;
		}

		@Override
		public String toString() {
			return id + "(" + player.name + ", status " + status + (connected ? ", connected)" : ")");
		}
	}

	static final class RoomImpl implements Room {
		final String id;
		String creatorId;
		boolean connected;
		final List<Member> members = new ArrayList<>();

		RoomImpl(String id) {
			this.id = id;
		}

		Member add(PlayerImpl player, int status, RoomConfig config) {
			Member m = new Member("p_" + ++lastId, player, status, config);
			members.add(m);
			return m;
		}

		Member member(PlayerImpl player) {
			for (Member m : members) {
				if (m.player == player) {
					return m;
				}
			}
			return null;
		}

		Member member(String participantId) {
			for (Member m : members) {
				if (m.id.equals(participantId)) {
					return m;
				}
			}
			return null;
		}

		List<Member> joined() {
			List<Member> joined = new ArrayList<>();
			for (Member m : members) {
				if (m.status == Participant.STATUS_JOINED) {
					joined.add(m);
				}
			}
			return joined;
		}

		@Override
		public String getRoomId() {
			return id;
		}

		@Override
		public String getCreatorId() {
			return creatorId;
		}

		@Override
		public ArrayList<Participant> getParticipants() {
			return new ArrayList<>(members);
		}

		@Override
		public String getParticipantId(String playerId) {
			for (Member m : members) {
				if (m.player.id.equals(playerId)) {
					return m.id;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return id + members;
		}
	}

	// Parcelled by its id: unparcelling gives back the service's own invitation.
	public static final class InvitationImpl implements Invitation {
		final String id;
		final RoomImpl room;
		final Member inviter;
		final Member invitee;
		boolean pending = true;

		InvitationImpl(String id, RoomImpl room, Member inviter, Member invitee) {
			this.id = id;
			this.room = room;
			this.inviter = inviter;
			this.invitee = invitee;
		}

		@Override
		public String getInvitationId() {
			return id;
		}

		@Override
		public Participant getInviter() {
			return inviter;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
		}

		public static final Parcelable.Creator<InvitationImpl> CREATOR = new Parcelable.Creator<InvitationImpl>() {
			@Override
			public InvitationImpl createFromParcel(Parcel in) {
				// In this stub an id that is no longer in the map, for example after reset(),
				// gives null, while a real invitation rebuilds itself from the parcel's data.
				return invitations.get(in.readString());
			}

			@Override
			public InvitationImpl[] newArray(int size) {
				return new InvitationImpl[size];
			}
		};
	}
}
