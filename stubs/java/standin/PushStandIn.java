/*
 * Stand-in for the push server that SocketClientThread talks to (TCP, little-endian 8-byte header:
 * int16 length, int16 action, int32 counter, then the body). It answers the login (action 0) with
 * the user's reminder counts, echoes each heartbeat (9998), and pushes {"type":"ry"|"at"|"fs"}
 * (action 201), once a second all that are waiting, when another user replies to, mentions or follows
 * the user.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class PushStandIn implements Runnable {

	private final Socket socket;
	private volatile Store.User user;

	private PushStandIn(Socket socket) {
		this.socket = socket;
	}

	static void start(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(() -> {
			while (true) {
				try {
					daemon(new PushStandIn(server.accept()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "push stand-in");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		daemon(this::pushes);
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] head = new byte[8];
				in.readFully(head);
				int length = (head[0] & 0xff) | (head[1] << 8), action = (short) ((head[2] & 0xff) | (head[3] << 8));
				int counter = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16 | head[7] << 24;
				byte[] body = new byte[Math.max(0, length - 8)];
				in.readFully(body);
				if (action == 0) {
					Map<String, String> q = query(new String(body, StandardCharsets.UTF_8));
					String reply;
					synchronized (Store.class) {
						user = Store.auth(q.get("__API__[username]"), q.get("__API__[password]"));
						reply = HttpStandIn.json(user == null ? HttpStandIn.obj("status", false)
								: HttpStandIn.obj("status", true, "result", TopicHandlers.counts(user)));
					}
					send(0, counter, reply);
				} else if (action == 9998) {
					send(9998, counter, "");
				} else if (action == 9999) {
					break;
				}
			}
		} catch (IOException e) {
			// 连接断开
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** 每秒把登录用户所有待推送的消息发出去。 */
	private void pushes() {
		while (!socket.isClosed()) {
			try {
				Thread.sleep(1000);
				String type = user == null ? null : Store.nextPush(user);
				for (; type != null; type = Store.nextPush(user)) {
					send(201, 0, HttpStandIn.json(HttpStandIn.obj("type", type)));
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private synchronized void send(int action, int counter, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		int length = 8 + b.length;
		byte[] packet = new byte[length];
		packet[0] = (byte) length;
		packet[1] = (byte) (length >> 8);
		packet[2] = (byte) action;
		packet[3] = (byte) (action >> 8);
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (counter >> (8 * i));
		}
		System.arraycopy(b, 0, packet, 8, b.length);
		OutputStream out = socket.getOutputStream();
		out.write(packet);
		out.flush();
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				try {
					m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					m.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
		return m;
	}
}
