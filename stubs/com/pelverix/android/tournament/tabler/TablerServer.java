package com.pelverix.android.tournament.tabler;

import com.google.gson.JsonObject;
import com.pelverix.android.Nextpeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import standin.GameServer;

/**
 * STAND-IN for the tabler server, the real-time tournament server (the real one can't be had). A plain TCP
 * server on 127.0.0.1 that speaks the SDK's own tabler framing and codec (it reuses MessageCodec and
 * TablerMessageSigner, which is why it sits in their package): it admits the players of a room, sends the
 * room details and updates, the seed, the lock with its countdown and the start; it turns score reports into
 * pulses ranked by score, relays reliable custom messages, registers and fires sync events for every player,
 * answers recording controls with a pulse and, once every player has finished, sends the results, records
 * the scores (of a match, or of a quick-play game) on the stand-in game server and closes with error code 200. Sessions are checked
 * against the game server's. A test may add bot players (a bot plays a fixed score, echoes what it is sent
 * over TCP and UDP, joins every sync event and finishes with the last human).
 */
public final class TablerServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int LOCK_MS = 2000;

	final class Player {
		final String userId;
		final JsonObject details;
		final int type, magic;
		final Socket socket;
		final DatagramSocket udp;
		TablerMessageSigner signer;
		boolean magicSent;
		Room room;
		Float score;
		int state = 4;

		Player(String userId, int type, Socket socket, DatagramSocket udp) {
			this.userId = userId;
			this.details = game.userDetails(userId);
			this.type = type;
			this.magic = 1000 + nextMagic++;
			this.socket = socket;
			this.udp = udp;
		}

		Map<String, Object> toMap() {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("userId", userId);
			m.put("displayName", details.get("name").getAsString());
			m.put("imageUrl", details.get("imageUrl").isJsonNull() ? null : details.get("imageUrl").getAsString());
			m.put("countryCode", details.get("countryCode").getAsString());
			m.put("level", details.get("level").getAsInt());
			m.put("xp", details.get("gameExperience").getAsInt());
			m.put("type", type);
			m.put("magic", magic);
			InetSocketAddress udpAddress = udp != null ? (InetSocketAddress) udp.getLocalSocketAddress()
					: (InetSocketAddress) socket.getRemoteSocketAddress();
			m.put("publicUdpHost", udpAddress.getAddress().getHostAddress());
			m.put("publicUdpPort", udpAddress.getPort());
			return m;
		}
	}

	final class Room {
		final String id = "R" + (nextMagic++);
		final int tournamentId;
		final Integer matchId;
		final List<Player> players = new ArrayList<Player>();
		final Map<String, Set<String>> syncEvents = new HashMap<String, Set<String>>();
		final Set<String> fired = new HashSet<String>();
		boolean locked, started, over;

		Room(int tournamentId, Integer matchId) {
			this.tournamentId = tournamentId;
			this.matchId = matchId;
		}
	}

	private final GameServer game;
	private final ServerSocket server;
	private final String productKey = Nextpeer.getNextpeerVersion();
	private final List<Room> rooms = new ArrayList<Room>();
	private final List<String[]> bots = new ArrayList<String[]>();
	private final List<String> heard = new ArrayList<String>();
	private final Timer timer = new Timer(true);
	private int nextMagic = 1;

	/** Binds a free port on 127.0.0.1; sessions are looked up on the given game server. */
	public TablerServer(GameServer game) throws IOException {
		this.game = game;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Accepts players from now on and tells the game server's multiplayer/connect where to send them. */
	public void start() {
		game.setTabler("127.0.0.1", server.getLocalPort());
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "TablerServer-player").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "TablerServer").start();
	}

	public void stop() {
		timer.cancel();
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
	}

	/** A bot (type 0 Human ... 2 Ghost) for the user, who joins the next room a player opens, playing score. */
	public synchronized void addBot(String userId, int type, float score) {
		bots.add(new String[] { userId, String.valueOf(type), String.valueOf(score) });
	}

	/** Sends a message, as it is, to every connected player (for tests of the client's rules). */
	public synchronized void send(MessageType type, Map<String, Object> payload) {
		for (Room room : rooms) {
			for (Player p : room.players) {
				send(p, type, payload);
			}
		}
	}

	/** What the stand-in was told and what its bots received, in order. */
	public synchronized List<String> getHeard() {
		return new ArrayList<String>(heard);
	}

	private void serve(Socket socket) {
		Player player = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				byte[] data = new byte[body.length - 32];
				byte[] signature = new byte[32];
				System.arraycopy(body, 0, data, 0, data.length);
				System.arraycopy(body, data.length, signature, 0, 32);
				TablerMessage message = MessageCodec.decode(data);
				if (player == null) {
					player = admit(socket, message, data, signature);
					if (player == null) {
						socket.close();
						return;
					}
				} else if (!MessageDigest.isEqual(signature, player.signer.sign(0, data))
						&& !MessageDigest.isEqual(signature, player.signer.sign(player.magic, data))) {
					socket.close();
					return;
				} else {
					receive(player, message.getType(), message.getPayload());
				}
			}
		} catch (Exception e) {
			if (player != null) {
				left(player);
			}
		}
	}

	/** The first message must be a Connect signed with one of the user's sessions. */
	private Player admit(Socket socket, TablerMessage message, byte[] data, byte[] signature) throws Exception {
		if (message.getType() != MessageType.Connect) {
			return null;
		}
		Map<String, Object> payload = message.getPayload();
		String userId = (String) payload.get("userId");
		for (String token : game.sessionTokens(userId)) {
			TablerMessageSigner signer = new TablerMessageSigner(userId, token, productKey);
			if (MessageDigest.isEqual(signature, signer.sign(0, data))) {
				synchronized (this) {
					Player player = new Player(userId, 0, socket, null);
					player.signer = signer;
					join(player, (Integer) payload.get("tournamentId"), (Integer) payload.get("matchId"));
					return player;
				}
			}
		}
		return null;
	}

	private void join(Player player, int tournamentId, Integer matchId) throws IOException {
		Room room = null;
		for (Room r : rooms) {
			if (!r.locked && r.tournamentId == tournamentId && (matchId == null ? r.matchId == null : matchId.equals(r.matchId))) {
				room = r;
			}
		}
		if (room == null) {
			room = new Room(tournamentId, matchId);
			rooms.add(room);
		}
		heard.add("Connect " + player.userId + " " + tournamentId + " " + matchId);
		List<Object> others = new ArrayList<Object>();
		for (Player p : room.players) {
			others.add(p.toMap());
		}
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("magic", player.magic);
		details.put("roomGuId", room.id);
		details.put("players", others);
		send(player, MessageType.RoomDetails, details);
		player.magicSent = true;
		enter(room, player);
		for (String[] bot : bots) {
			DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			Player b = new Player(bot[0], Integer.parseInt(bot[1]), null, udp);
			b.score = Float.valueOf(bot[2]);
			enter(room, b);
			listen(b);
		}
		bots.clear();
		if (room.players.size() >= 2) {
			lock(room);
		}
	}

	private void enter(Room room, Player player) {
		Map<String, Object> update = new HashMap<String, Object>();
		update.put("updateType", RoomUpdateType.Joined.ordinal());
		update.put("player", player.toMap());
		for (Player p : room.players) {
			send(p, MessageType.RoomUpdate, update);
		}
		player.room = room;
		room.players.add(player);
	}

	private void lock(final Room room) {
		room.locked = true;
		Map<String, Object> lock = new HashMap<String, Object>();
		lock.put("timeLeftMs", LOCK_MS);
		Map<String, Object> seed = new HashMap<String, Object>();
		seed.put("seed", room.id.hashCode());
		heard.add("Seed " + room.id.hashCode());
		for (Player p : room.players) {
			send(p, MessageType.RoomLocked, lock);
			send(p, MessageType.RandomSeedSet, seed);
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (TablerServer.this) {
					room.started = true;
					for (Player p : room.players) {
						send(p, MessageType.GameStarted, new HashMap<String, Object>());
						if (p.socket == null) {
							p.state = 0;
						}
					}
					pulse(room);
				}
			}
		}, LOCK_MS);
	}

	private synchronized void receive(Player player, MessageType type, Map<String, Object> payload) throws IOException {
		Room room = player.room;
		if (type == MessageType.HeartBeat) {
			send(player, MessageType.HeartBeat, new HashMap<String, Object>());
		} else if (type == MessageType.ScoreUpdate && room.started) {
			player.score = (Float) payload.get("score");
			player.state = 0;
			pulse(room);
		} else if (type == MessageType.UserFinishedPlaying && room.started) {
			player.state = (Integer) payload.get("reason");
			heard.add("UserFinishedPlaying " + player.userId + " " + player.state);
			finished(room);
		} else if (type == MessageType.UserTCPBroadcast) {
			relay(player, (byte[]) payload.get("buffer"));
		} else if (type == MessageType.SyncEventRegister) {
			final String name = (String) payload.get("eventName");
			Set<String> registered = room.syncEvents.get(name);
			if (room.fired.contains(name)) {
				fire(Collections.singletonList(player), name, 2);
				return;
			} else if (registered == null) {
				registered = new HashSet<String>();
				room.syncEvents.put(name, registered);
				final Room r = room;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (TablerServer.this) {
							if (!r.fired.contains(name)) {
								fire(r, name, 1);
							}
						}
					}
				}, (Integer) payload.get("timeoutMs"));
			}
			for (Player p : room.players) {
				if (p == player || p.socket == null) {
					registered.add(p.userId);
				}
			}
			if (registered.size() == room.players.size()) {
				fire(room, name, 0);
			}
		} else if (type == MessageType.SyncEventAck) {
			heard.add("SyncEventAck " + player.userId + " " + payload.get("eventName"));
		} else if (type == MessageType.RecordingControl) {
			int action = (Integer) payload.get("type");
			String target = (String) payload.get("recordingUserId");
			heard.add("RecordingControl " + RecordingAction.values()[action] + " " + target + " " + payload.get("delta"));
			for (Player p : room.players) {
				if (p.userId.equals(target) && p.type == 2 && action == RecordingAction.ScoreModifier.getValue()) {
					p.score = (p.score == null ? 0f : p.score) + (Float) payload.get("delta");
				}
			}
			pulse(room);
		}
	}

	/** A player who closes the connection leaves the room: forfeits a started game, or leaves before it. */
	private synchronized void left(Player player) {
		Room room = player.room;
		heard.add("Left " + player.userId);
		if (room == null || room.over) {
			return;
		}
		if (room.started) {
			player.state = 2;
			finished(room);
		} else {
			room.players.remove(player);
			Map<String, Object> update = new HashMap<String, Object>();
			update.put("updateType", RoomUpdateType.Left.ordinal());
			update.put("player", player.toMap());
			for (Player p : room.players) {
				send(p, MessageType.RoomUpdate, update);
			}
		}
	}

	/** When no human plays any more, the bots finish too, and the results and GAME_OVER go out. */
	private void finished(Room room) {
		for (Player p : room.players) {
			if (p.socket != null && p.state == 0) {
				pulse(room);
				return;
			}
		}
		room.over = true;
		List<Object> results = new ArrayList<Object>();
		for (Player p : ranked(room)) {
			if (p.socket == null) {
				p.state = 1;
			}
			if (room.matchId != null && p.state == 1 && p.score != null) {
				game.recordScore(room.matchId, p.userId, p.score);
			} else if (p.state == 1 && p.score != null) {
				game.recordQuickPlayScore(room.tournamentId, p.userId, p.score);
			}
			results.add(p.toMap());
		}
		pulse(room);
		Map<String, Object> finished = new HashMap<String, Object>();
		finished.put("results", results);
		Map<String, Object> over = new HashMap<String, Object>();
		over.put("errorCode", 200);
		for (Player p : room.players) {
			send(p, MessageType.GameFinished, finished);
			send(p, MessageType.Error, over);
		}
		rooms.remove(room);
	}

	private List<Player> ranked(Room room) {
		List<Player> ranked = new ArrayList<Player>(room.players);
		Collections.sort(ranked, new Comparator<Player>() {
			@Override
			public int compare(Player a, Player b) {
				return Float.compare(b.score == null ? -1 : b.score, a.score == null ? -1 : a.score);
			}
		});
		return ranked;
	}

	/** Every player's state and score, best score first. */
	private void pulse(Room room) {
		List<Object> states = new ArrayList<Object>();
		for (Player p : ranked(room)) {
			Map<String, Object> s = new LinkedHashMap<String, Object>();
			s.put("userId", p.userId);
			s.put("state", p.state);
			s.put("score", p.score);
			states.add(s);
		}
		Map<String, Object> pulse = new HashMap<String, Object>();
		pulse.put("playerState", states);
		for (Player p : room.players) {
			send(p, MessageType.RoomPulse, pulse);
		}
	}

	private void relay(Player from, byte[] buffer) {
		Map<String, Object> relay = new HashMap<String, Object>();
		relay.put("buffer", buffer);
		relay.put("userId", from.userId);
		for (Player p : from.room.players) {
			if (p != from) {
				send(p, MessageType.UserTCPBroadcast, relay);
				if (p.socket == null && from.socket != null) {
					heard.add(p.userId + " got tcp " + new String(buffer, UTF8));
					relay(p, buffer);
				}
			}
		}
	}

	private void fire(Room room, String name, int reason) {
		room.fired.add(name);
		fire(room.players, name, reason);
	}

	private void fire(List<Player> players, String name, int reason) {
		Map<String, Object> fired = new HashMap<String, Object>();
		fired.put("eventName", name);
		fired.put("reason", reason);
		for (Player p : players) {
			send(p, MessageType.SyncEventFired, fired);
		}
	}

	/** A bot's UDP socket: what a player sends it is noted and sent back to that player. */
	private void listen(final Player bot) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[65507];
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						bot.udp.receive(packet);
					} catch (IOException e) {
						return;
					}
					ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
					in.getInt();
					byte[] room = new byte[in.getShort()];
					in.get(room);
					byte[] data = new byte[in.remaining()];
					in.get(data);
					synchronized (TablerServer.this) {
						heard.add(bot.userId + " got udp " + new String(data, UTF8));
					}
					byte[] echo = ByteBuffer.allocate(6 + room.length + data.length).putInt(bot.magic).putShort((short) room.length).put(room).put(data).array();
					try {
						bot.udp.send(new DatagramPacket(echo, echo.length, packet.getSocketAddress()));
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "TablerServer-bot").start();
	}

	/** Frames, signs (magic 0 up to and including RoomDetails) and writes a message to a player; bots read nothing. */
	private void send(Player player, MessageType type, Map<String, Object> payload) {
		if (player.socket == null) {
			return;
		}
		try {
			byte[] data = MessageCodec.encode(new TablerMessage(type, payload));
			byte[] signature = player.signer.sign(type == MessageType.RoomDetails || !player.magicSent ? 0 : player.magic, data);
			DataOutputStream out = new DataOutputStream(player.socket.getOutputStream());
			out.writeInt(data.length + signature.length);
			out.write(data);
			out.write(signature);
			out.flush();
		} catch (Exception e) {
			// the player is gone; its reader notes that
		}
	}
}
