/*
 * Stand-in for the game's multiplayer server, which can't be had. It speaks what the client library in
 * com/dranevel/mserver/jci sends and parses: the JCIMp socket (one line per message) and the JCI HTTP RPC.
 * It relays between the clients connected to it and keeps what they set in memory while it runs.
 *
 * java -cp target/classes mserver.MServer [socketPort [httpPort]]   (defaults 8766 and 8765, on 127.0.0.1 only)
 */
package mserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MServer implements Runnable, HttpHandler {
	// rooms room_1 .. room_ROOMS of each game, announced as R<count>; s<id>:<names> tells who is in one
	static final int ROOMS = 20;

	private final Vector clients = new Vector();
	private final Hashtable nicks = new Hashtable();  // device id -> nick
	private final Hashtable scores = new Hashtable(); // level + "|" + device id -> Integer
	private ServerSocket listener;

	public static void main(String[] args) throws IOException {
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		new MServer().start(socketPort, httpPort);
		System.out.println("MServer: socket://127.0.0.1:" + socketPort + " http://127.0.0.1:" + httpPort + "/");
	}

	public final void start(int socketPort, int httpPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		listener = new ServerSocket(socketPort, 50, local);
		HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", this);
		http.start();
		new Thread(this).start();
		// JCIMp drops a link that brings no line for 10 s, so every client gets a '.' every 3 s
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				keepAlive();
			}
		}, 3000, 3000);
	}

	/* ********************** socket: one line per message ********************* */
	public final void run() {
		try {
			while (true) {
				Socket socket = listener.accept();
				Client c = new Client(socket, socket.getOutputStream());
				synchronized (this) {
					clients.addElement(c);
				}
				new Thread(c).start();
			}
		} catch (IOException e) {
			System.out.println("MServer: " + e);
		}
	}

	private class Client implements Runnable {
		final Socket socket;
		final OutputStream out;
		String user, game, place;

		Client(Socket socket, OutputStream out) {
			this.socket = socket;
			this.out = out;
		}

		public void run() {
			try {
				// JCIMp writes and reads single bytes, so lines pass through byte for byte
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String line;
				while ((line = in.readLine()) != null && command(this, line)) {
				}
			} catch (IOException e) {
			}
			leave(this);
		}

		void send(String line) {
			try {
				out.write((line + "\n").getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Handles one line from a client; false ends its connection.
	 */
	private synchronized boolean command(Client c, String line) {
		int sp = line.indexOf(' ');
		String arg = sp < 0 ? "" : line.substring(sp + 1);
		if (line.startsWith("connect0 ") && c.user == null && arg.indexOf(' ') > 0) {
			c.user = arg.substring(0, arg.indexOf(' '));
			c.send("W" + c.user);
			c.send("R" + ROOMS);
			String game = arg.substring(arg.indexOf(' ') + 1);
			for (int id = 1; id <= ROOMS; id++) {
				String names = names(game, "room_" + id);
				if (names.length() > 0)
					c.send("s" + id + ":" + names);
			}
			move(c, game, "game_" + game);
		} else if (c.user == null) {
			// nothing counts before connect0
		} else if (line.startsWith("go game_")) {
			move(c, line.substring(8), line.substring(3));
		} else if (line.startsWith("go ")) {
			if (arg.equals("hall")) {
				Vector games = new Vector();
				for (int i = 0; i < clients.size(); i++) {
					Client o = (Client) clients.elementAt(i);
					if (o.game != null && !games.contains(o.game))
						games.addElement(o.game);
				}
				c.send("G" + join(games));
			} else if (arg.equals("lobby")) {
				Vector lobbies = new Vector();
				for (int i = 0; i < clients.size(); i++) {
					Client o = (Client) clients.elementAt(i);
					if (c.game.equals(o.game) && o.place != null && o.place.startsWith("lobby_")
							&& !lobbies.contains(o.place))
						lobbies.addElement(o.place);
				}
				c.send("L" + join(lobbies));
			}
			move(c, c.game, arg);
		} else if (line.startsWith("page ") && arg.indexOf(' ') > 0) {
			toUser(arg.substring(0, arg.indexOf(' ')), ">" + c.user + "," + arg.substring(arg.indexOf(' ') + 1));
		} else if (line.startsWith("invite ")) {
			toUser(arg, ">" + c.user + ",invite");
		} else if (line.startsWith("@play ")) {
			tell(c.game, c.place, c, "M" + c.user + ":" + arg, null);
		} else if (line.equals("@quit")) {
			return false;
		}
		return true;
	}

	/**
	 * Takes c out of its place, telling the others there, and puts it into place of game: the others
	 * there get +user and yuser, c gets the whole list (P, and y with a trailing comma so that one name
	 * still reads as a list).
	 */
	private void move(Client c, String game, String place) {
		String old = c.place;
		c.place = null;
		if (old != null) {
			tell(c.game, old, c, "-" + c.user, "Y" + c.user);
			roomChanged(c.game, old);
		}
		tell(game, place, c, "+" + c.user, "y" + c.user);
		c.game = game;
		c.place = place;
		String names = names(game, place);
		c.send("P" + names);
		c.send("y" + names + ",");
		roomChanged(game, place);
	}

	private synchronized void leave(Client c) {
		if (c.place != null) {
			String old = c.place;
			c.place = null;
			tell(c.game, old, c, "-" + c.user, "Y" + c.user);
			roomChanged(c.game, old);
		}
		clients.removeElement(c);
		c.close();
	}

	// a room's players go to every client of its game, as s<id>:<names> (s<id>: when it is empty)
	private void roomChanged(String game, String place) {
		if (!place.startsWith("room_"))
			return;
		try {
			String line = "s" + Integer.parseInt(place.substring(5)) + ":" + names(game, place);
			for (int i = 0; i < clients.size(); i++) {
				Client o = (Client) clients.elementAt(i);
				if (game.equals(o.game))
					o.send(line);
			}
		} catch (NumberFormatException e) {
			// only numbered rooms are announced
		}
	}

	private void tell(String game, String place, Client except, String line, String line2) {
		for (int i = 0; i < clients.size(); i++) {
			Client o = (Client) clients.elementAt(i);
			if (o != except && place.equals(o.place) && game.equals(o.game)) {
				o.send(line);
				if (line2 != null)
					o.send(line2);
			}
		}
	}

	private void toUser(String user, String line) {
		for (int i = 0; i < clients.size(); i++) {
			Client o = (Client) clients.elementAt(i);
			if (user.equals(o.user))
				o.send(line);
		}
	}

	private String names(String game, String place) {
		Vector names = new Vector();
		for (int i = 0; i < clients.size(); i++) {
			Client o = (Client) clients.elementAt(i);
			if (place.equals(o.place) && game.equals(o.game))
				names.addElement(o.user);
		}
		return join(names);
	}

	private static String join(Vector v) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append(i > 0 ? "," : "").append(v.elementAt(i));
		return sb.toString();
	}

	private synchronized void keepAlive() {
		for (int i = 0; i < clients.size(); i++) {
			Client o = (Client) clients.elementAt(i);
			if (o.user != null)
				o.send(".");
		}
	}

	/* ********************** HTTP RPC: GET ?...&Q=... ********************* */
	public final void handle(HttpExchange ex) throws IOException {
		Hashtable q = new Hashtable();
		String query = ex.getRequestURI().getRawQuery();
		String[] pairs = (query == null ? "" : query).split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				q.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		int status = 200;
		String reply;
		try {
			reply = rpc(q);
		} catch (IllegalArgumentException e) {
			// JCI throws the body of a 203 reply as JCIEx
			status = 203;
			reply = e.getMessage();
		}
		byte[] body = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private synchronized String rpc(Hashtable q) {
		String device = (String) q.get("SU");
		String call = (String) q.get("Q");
		if (device == null)
			throw new IllegalArgumentException("No device id");
		String level = q.get("L") == null ? "" : (String) q.get("L");
		Integer score = (Integer) scores.get(level + "|" + device);
		if ("Ng".equals(call)) {
			String nick = (String) nicks.get(device);
			return nick == null ? "" : nick;
		} else if ("Ns".equals(call)) {
			String nick = q.get("n") == null ? "" : (String) q.get("n");
			if (nick.length() == 0)
				throw new IllegalArgumentException("Empty nick");
			for (Enumeration e = nicks.keys(); e.hasMoreElements();) {
				Object other = e.nextElement();
				if (!other.equals(device) && nick.equals(nicks.get(other)))
					throw new IllegalArgumentException("Nick taken");
			}
			nicks.put(device, nick);
			return nick;
		} else if ("Ss".equals(call)) {
			scores.put(level + "|" + device, new Integer(Integer.parseInt((String) q.get("s"))));
			return "";
		} else if ("Sg".equals(call)) {
			if (score == null)
				throw new IllegalArgumentException("not found");
			return score.toString();
		} else if ("Sh".equals(call)) {
			return score != null && score.intValue() == Integer.parseInt((String) q.get("s")) ? "t" : "f";
		}
		// the level's table, highest score first
		Vector table = new Vector();
		for (Enumeration e = scores.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.startsWith(level + "|"))
				continue;
			int value = ((Integer) scores.get(key)).intValue();
			int at = 0;
			while (at < table.size() && ((Integer) scores.get(table.elementAt(at))).intValue() >= value)
				at++;
			table.insertElementAt(key, at);
		}
		if ("Sr".equals(call)) {
			if (score == null)
				return "not found";
			int rank = 1;
			for (int i = 0; i < table.size(); i++)
				if (((Integer) scores.get(table.elementAt(i))).intValue() > score.intValue())
					rank++;
			return rank + "/" + table.size() + ";" + score;
		} else if ("Sl".equals(call)) {
			StringBuffer rows = new StringBuffer();
			int n = Integer.parseInt((String) q.get("n"));
			for (int i = 0; i < table.size() && i < n; i++) {
				String id = ((String) table.elementAt(i)).substring(level.length() + 1);
				String nick = (String) nicks.get(id);
				rows.append(scores.get(table.elementAt(i))).append(';').append(nick == null ? id : nick).append('\n');
			}
			return rows.toString();
		}
		throw new IllegalArgumentException("Unknown query " + call);
	}
}
