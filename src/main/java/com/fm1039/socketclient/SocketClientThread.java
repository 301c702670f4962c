/*
 * Runs an Android service that keeps a TCP connection to one server and exchanges framed packets
 * on a background SocketThread. Each packet starts with an 8-byte little-endian header holding a
 * 2-byte total length, a 2-byte action and a 4-byte counter, followed by the body. Callers queue
 * requests through sendCommandInfo. Once a second the thread sends the queued commands, reads the
 * bytes that are available, parses them in getInfo, and reports parsed messages, timed-out
 * commands or commands failed offline through handlerServerInfo. The queues and counters are
 * static and shared; onCreate must run before onStart so the callbacks exist.
 */
package com.fm1039.socketclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fm1039.assistant.zb.Api;
import com.fm1039.assistant.zb.Security;
import com.fm1039.assistant.zb.TaskCheckNewRemind;
import com.bramelia.MmsPlayerActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SocketClientThread extends Service {

	/**
	 * Pause between loop passes, so the heartbeat counts below are roughly seconds.
	 */
	private static final long THREAD_SLEEP = 1000;
	public static boolean SocketRunning = true;
	/**
	 * Loop passes counted in currentChecked while logged in: exactly 30 sends one line check, and
	 * more than 40 with nothing read forces a reconnect.
	 */
	final static int MAX_CHECKLINK = 30; // 心跳包

	/**
	 * Last counter written into a header; packetTop increments it before each packet, so the first
	 * packet carries 2.
	 */
	private static int currentCounter = 1;
	/**
	 * Server host, which can be overridden through the socketclient.address system property.
	 */
	static String address = System.getProperty("socketclient.address", "203.0.113.10");
	static int port = 5000;
	static int currentChecked = 0;

	/**
	 * Action codes go in the header's second field and come back in replies, so getInfo and
	 * handler can dispatch on them.
	 */
	public static final short ACTION_LOGIN = 0;
	private static final short ACTION_LINECHECK = 9998;
	private static final short ACTION_DISCONNECT = 9999;
	public static final short ACTION_GET_OFFLINE = 9997;
	//服务器推送消息范围
	public static final short SERVER_ACTION_START = 200;
	/**
	 * The bounds are exclusive in getInfo, so only actions 201 to 299 count as pushes.
	 */
	public static final short SERVER_ACTION_END = 300;

	/**
	 * Also the smallest valid packet length; a smaller length makes getInfo drop the rest of the
	 * read.
	 */
	private static final short HEAD_SIZE = 8;

	/**
	 * Synchronized because sendCommandInfo adds to it from callers while SocketThread drains it;
	 * the other three queues are filled and drained inside SocketThread's loop.
	 */
	private static List<ServerInfoBean> commandQueue = Collections.synchronizedList(new ArrayList<ServerInfoBean>());
	/**
	 * Commands already written that await a reply with the same counter; entries older than
	 * RECEIVER_TIMEOUT move to timeOutQueue.
	 */
	private static List<ServerInfoBean> sendingQueue = new ArrayList<ServerInfoBean>();
	private static List<ServerInfoBean> timeOutQueue = new ArrayList<ServerInfoBean>();
	/**
	 * Cleared at the start of each getInfo call, and this same list object is handed to the
	 * callback.
	 */
	private static List<ServerInfoBean> messageQueue = new ArrayList<ServerInfoBean>();
	/**
	 * Raised when a login reply is parsed.
	 */
	public static boolean isNeedGetOffline = false;

	/**
	 * Gates heartbeat counting; it is cleared on every reconnect in the loop.
	 */
	private static boolean isLogin = false;

	private static SocketClientThread instance;

	private Socket socket = null;
	private DataInputStream dis = null;
	private DataOutputStream dos = null;

	/**
	 * Leftover bytes of a read that lacked a full header or a full packet; they are prepended to
	 * the next read.
	 */
	private static byte[] dataBuffer;

	/**
	 * Result of the last getServerInfo: 0 if at least one packet was parsed, -1 otherwise.
	 */
	private static int receiverStatus;
	private static long receiverTime;
	/**
	 * Milliseconds a sent command may wait for its reply before it is reported with result -1.
	 */
	static final int RECEIVER_TIMEOUT = 15000;

	private UserInfoBean userInfoBean;
	private HandlerServerInfo handlerServerInfo;
	private NetWorkInfo netWorkInfo;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published so that getInstance callers and SocketThread's calls through instance reach
		// this service.
		instance = this;

		// Results of -1 are dropped; each message in a successful batch is posted to handler with
		// its action as msg.what, so it is processed on the main thread.
		this.handlerServerInfo = new HandlerServerInfo() {

			@Override
			public void handlerServerMessage(int result,
											 List<ServerInfoBean> message) {
				if(result == 0){
					// 逐条分发消息
					Iterator<ServerInfoBean> iterator = message.iterator();
					while (iterator.hasNext()) {
						ServerInfoBean infoBean = iterator.next();
						Message msg = Message.obtain();
						msg.what = infoBean.getAction();
						msg.obj = infoBean;
						handler.sendMessage(msg);
					}
				}
			}
		};

		this.netWorkInfo = new NetWorkInfo() {
			@Override
			public int getNetWorkInfo() {
				// Any active network counts as available; only its absence gives -1.
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				return info == null ? -1 : 0;
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The connection thread starts only while a user is logged in on MmsPlayerActivity;
		// otherwise the service stays idle.
		if (MmsPlayerActivity.ONLINE_USER != null) {
			Toast.makeText(instance, "服务开启了", Toast.LENGTH_SHORT).show();
			userInfoBean = new UserInfoBean(
					MmsPlayerActivity.ONLINE_USER.getUsername(),
					MmsPlayerActivity.ONLINE_USER.getPassword(),
					MmsPlayerActivity.ONLINE_USER.getUid());
			socketThread = new SocketThread();
			SocketRunning = true;
			socketThread.start();
		}
	}

	public static SocketClientThread getInstance() {
		return instance;
	}

	@Override
	public void onDestroy() {
		// Clearing the flag ends the SocketThread loop after its current pass, and the thread then
		// releases the socket.
		SocketRunning = false;
		stopSelf();
		super.onDestroy();
	}

	public void setUserInfoBean(UserInfoBean userInfoBean) {
		this.userInfoBean = userInfoBean;
	}

	/**
	 * Retries once a second until the socket opens and the login packet is written, or until
	 * SocketRunning turns false; a failed login write counts as a failed attempt.
	 */
	private void connectAndLogin() {
		boolean connected = false;
		while (!connected && SocketRunning) try {
			socket = new Socket(address, port);
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
			// Without user details the socket connects but no login is sent, so isLogin stays
			// false and no heartbeat is counted.
			if (userInfoBean != null){
				serviceLogin(userInfoBean.getUserName(),
						userInfoBean.getPassWord(), userInfoBean.getUid());
			}
			Log.e("connectAndLogin", "connectAndLogin");
			connected = true;
		} catch (Exception e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			// 重连
		}
	}

	public boolean isConnect() {
		// Socket.isConnected stays true after the peer closes, so a dropped link is caught by the
		// heartbeat counter rather than here.
		return (socket == null) ? false : socket.isConnected();
	}
	/**
	 * Nulling the streams makes the dos != null checks in the send methods treat the connection as
	 * gone.
	 */
	public void release() {
		try {
			dis.close();
			dis = null;
			dos.close();
			dos = null;
			socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling loop until a new connection is made or the service stops.
	 */
	public void reConnectSocket() {
		release();
		connectAndLogin();
	}

	/**
	 * Writes a 32-byte packet: the header, two int fields (both 0 here), then longitude and
	 * latitude as little-endian doubles; 8 + 4 + 4 + 8 + 8 = 32 matches the length field.
	 */
	public void getOfflineData(double lon, double lat) throws IOException{
		if(dos != null){
			int nn = 0;
			short s = 32;
			packetTop(s, ACTION_GET_OFFLINE);
			Log.println(Log.ASSERT, "nnnnn", "@ "+ nn + "$$ " + s);
			Log.println(Log.ASSERT, "LLLALO ", "@ "+ lon + "$$ " + lat);
			byte[] bytes2 = ByteUtil.putInt(nn);
			dos.write(bytes2, 0, bytes2.length);
			bytes2 = ByteUtil.putInt(0);
			dos.write(bytes2, 0, bytes2.length);
			bytes2 = ByteUtil.putDouble(lon);
			dos.write(bytes2, 0, bytes2.length);
			bytes2 = ByteUtil.putDouble(lat);
			dos.write(bytes2, 0, bytes2.length);
			dos.flush();
		}
	}
	/**
	 * Header-only packet of length 8; its reply resets currentChecked in getInfo.
	 */
	public void linecheck() throws IOException {
		if (dos != null) {
			short packetLength = 8;
			packetTop(packetLength, ACTION_LINECHECK);
			dos.flush();
		}
	}

	public ServerInfoBean disconnect() throws IOException {
		if (dos != null) {
			short packetLength = 8;
			packetTop(packetLength, ACTION_DISCONNECT);
			dos.flush();

		}
		return null;
	}

	// 获取服务器返回消息数据
	public int getServerInfo() {
		// Reads only what available() reports, so one call may hold a partial packet or several
		// packets; getInfo handles both through dataBuffer.
		if (dis != null) {
			try {
				if (dis.available() > 0) {
					int length = dis.available();
					byte[] bs = new byte[length];
					dis.read(bs, 0, bs.length);
					return getInfo(bs);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	// 解析返回的字符串
	public int getInfo(byte[] bs) throws IOException {
		if (bs == null)
			return -1;

		messageQueue.clear();
		System.out.println("服务器总包长：" + bs.length);
		if (bs.length > 0) {
			boolean hasMore = true;
			int index = 0;
			byte[] tmp;

			// 拼接上次未接收完整的数据
			if (dataBuffer != null) {
				tmp = new byte[dataBuffer.length + bs.length];
				System.arraycopy(dataBuffer, 0, tmp, 0,
						dataBuffer.length);
				System.arraycopy(bs, 0, tmp, dataBuffer.length, bs.length);
			} else {
				tmp = bs;
			}
			while (hasMore) {
				// For example, 5 bytes left cannot hold the 8-byte header and are kept in
				// dataBuffer; 0 bytes left clears the buffer.
				if (tmp.length - index < HEAD_SIZE) {
					// 包头不完整，缓存起来等待下次拼接
					if (tmp.length > index) {
						dataBuffer = new byte[tmp.length - index];
						System.arraycopy(tmp, index, dataBuffer, 0, tmp.length
								- index);
					} else {
						dataBuffer = null;
					}
					break;
				}
				ServerInfoBean infoBean = new ServerInfoBean();
				short len;

				byte[] field = new byte[2];

				System.arraycopy(tmp, index, field, 0, field.length);
				len = ByteUtil.getShort(field);
				Log.e("该条数据长度: ", "@" + len + "## " + tmp.length);
				if (len < HEAD_SIZE) {
					// 包长度无效，丢弃剩余数据
					dataBuffer = null;
					break;
				}
				short action;
				field = new byte[2];
				System.arraycopy(tmp, index + 2, field, 0, field.length);
				action = ByteUtil.getShort(field);
				infoBean.setAction(action);
				System.out.println("服务器action：" + action);
				int counter;

				field = new byte[4];
				System.arraycopy(tmp, index + 4, field, 0, field.length);
				counter = ByteUtil.getInt(field);
				System.out.println("服务器返回计数器：" + counter);
				infoBean.setCounter(counter);
				Log.e("该条数据长度: ", "@" + len + "## " + tmp.length);
				// An exact fit ends the loop after this packet; more bytes than len means another
				// packet starts at index + len.
				if (tmp.length - index == len) {
					hasMore = false;
				} else if (tmp.length - index < len) {
					// 数据不完整，缓存起来等待下次拼接
					dataBuffer = new byte[tmp.length - index];
					System.arraycopy(tmp, index, dataBuffer, 0, tmp.length
							- index);
					break;
				}
				// The body is len - 8 bytes, so len 20 gives 12 bytes, decoded with the platform
				// default charset.
				byte[] body = new byte[len - HEAD_SIZE];
				System.arraycopy(tmp, index + HEAD_SIZE, body, 0, body.length);
				// 跳到下一条数据
				index += len;
				infoBean.setInfo(new String(body));
				System.out.println("服务器返回数据：" + infoBean.getInfo());
				messageQueue.add(infoBean);
				// A reply carrying a sent command's counter removes that command from
				// sendingQueue, so it is not reported as timed out.
				completeSendingCommand(counter);
				// The old leftover is already inside tmp, so it is cleared to keep it from being
				// prepended again.
				dataBuffer = null;
				// Push messages are still queued for the callback; only the counter check and the
				// login and line-check handling below are skipped.
				if (action > SERVER_ACTION_START && action < SERVER_ACTION_END) {
					// 服务器推送消息，不参与计数器检查
					continue;
				}
				// 服务器返回计数器比现有计数器小 服务器超时
				if (counter < currentCounter) {
					System.out.println("前一请求超时:" + counter + "当前请求:"
							+ currentCounter);
				}
				// A login reply enables heartbeat counting; a line-check reply resets the counter
				// so no reconnect is triggered.
				switch (action) {
				case ACTION_LOGIN:
					isLogin = true;
					isNeedGetOffline = true;
					break;
				case ACTION_LINECHECK:
					currentChecked = 0;
					break;
				}
			}
			if (messageQueue != null && messageQueue.size() > 0) {
				handlerServerInfo.handlerServerMessage(0, messageQueue);
				return 0;
			} else {
				return -1;
			}
		}

		return -1;
	}

	/**
	 * 完成已发送服务器的命令
	 */
	private void completeSendingCommand(int counter) {
		// Removes the first entry with a matching counter; breaking right after removal keeps the
		// for-each iterator from stepping over the changed list.
		for (ServerInfoBean infoBean : sendingQueue) {
			Log.e("eeee  ", "@ " + infoBean.getCounter() + "# " + counter);
			if (infoBean.getCounter() == counter) {
				sendingQueue.remove(infoBean);
				break;
			}
		}
	}

	/**
	 * Pre-increments so each header gets the next number.
	 */
	private int getCounter() {
		currentCounter++;
		if (currentCounter > Integer.MAX_VALUE)
			currentCounter = 1;
		return currentCounter;
	}

	// 登录函数
	@SuppressWarnings("deprecation")
	private void serviceLogin(String username, String password, String uid)
			throws IOException {
		// Builds a form-encoded query with the app key and secret from Api, the URL-encoded user
		// name, the password hashed by Security.toMD5 and the uid, and sends it in UTF-8 as the
		// login packet body.
		String pass = Security.toMD5(username, password, false);
		byte[] loginStr = String
				.format("mod=topic&code=weibo_count&__API__[charset]=utf-8&__API__[output]=json&__API__[app_key]=%s&__API__[app_secret]=%s&__API__[username]=%s&__API__[password]=%s&uid=%s",
						Api.KEY_SECRET[0], Api.KEY_SECRET[1],
						URLEncoder.encode(username), pass, uid).getBytes(
						"UTF-8");

		sendInfo(ACTION_LOGIN, loginStr);
	}

	/**
	 * Only queues the command; the next loop pass stamps its send time and writes it. The add is
	 * synchronized by the list wrapper.
	 */
	public static void sendCommandInfo(ServerInfoBean infoBean) {
		if (commandQueue == null) {
			commandQueue = new ArrayList<ServerInfoBean>();
		}
		commandQueue.add(infoBean);
		Log.println(Log.ASSERT, "snedccc ", "@ "+ commandQueue.size() + infoBean.getCounter());
	}

	/**
	 * The length field counts the header plus the body, so a 24-byte body gives 32.
	 */
	private void sendInfo(short action, byte[] infoByte) throws IOException {
		packetTop((short) (HEAD_SIZE + infoByte.length), action);
		dos.write(infoByte, 0, infoByte.length);
	}

	// 标记连接异常，促使下次循环重连
	private void socketError() {
		// 41 exceeds MAX_CHECKLINK + 10 = 40, so the next pass that reads nothing reconnects.
		currentChecked = MAX_CHECKLINK + 11;
	}

	/**
	 * The counter is stored after sendInfo, when packetTop has already advanced currentCounter to
	 * the value written in this header, so completeSendingCommand can match the reply.
	 */
	public void sendInfo2Server(ServerInfoBean infoBean) {
		if (dos != null) {
			try {
				byte[] info = infoBean.getInfo().getBytes("UTF-8");
				sendInfo(infoBean.getAction(), info);
				infoBean.setCounter(currentCounter);
			} catch (IOException e) {
				socketError();
				e.printStackTrace();
			}
		}
	}

	// 数据包头部
	private void packetTop(short packetLength, short action) throws IOException {
		System.out.println("客户端发送包总长:" + packetLength + "命令字;"
				+ action);
		byte[] shortBytes = ByteUtil.putShort(packetLength);
		dos.write(shortBytes, 0, shortBytes.length);
		shortBytes = ByteUtil.putShort(action);
		dos.write(shortBytes, 0, shortBytes.length);
		byte[] counterBytes = ByteUtil.putInt(getCounter());
		System.out.println("计数器:" + currentCounter);
		dos.write(counterBytes, 0, counterBytes.length);
	}

	private SocketThread socketThread;

	class SocketThread extends Thread {
		@Override
		public void run() {
			// The first connect blocks until it succeeds or the service stops.
			connectAndLogin();
			while (SocketRunning) {
				// With a network, each pass reconnects if needed, sends queued commands, reads
				// replies, checks timeouts and counts the heartbeat; without one, it fails all
				// queued commands.
				if (netWorkInfo.getNetWorkInfo() != -1) {
					if (!isConnect()) {
						currentChecked = 0;
						isLogin = false;
						reConnectSocket();
					}
					Log.println(Log.ASSERT, "SocketClient", "run");
					// Holding the list lock keeps sendCommandInfo from adding during iteration; a
					// command whose write fails still joins sendingQueue and is later reported
					// through the timeout path.
					if (commandQueue != null && commandQueue.size() > 0) synchronized (commandQueue) {
						for (ServerInfoBean infoBean : commandQueue) {
							infoBean.setTime(System.currentTimeMillis());
							instance.sendInfo2Server(infoBean);
							sendingQueue.add(infoBean);
						}
						commandQueue.clear();
					}
					// 获取服务器返回值 分析添加计数器属性
					receiverStatus = instance.getServerInfo();
					// Reconnect and timeout checks run only on passes that parsed nothing.
					if (receiverStatus == -1) {
						if (currentChecked > MAX_CHECKLINK + 10) {
							currentChecked = 0;
							isLogin = false;
							reConnectSocket();
						}
						// 判断sendingQueue中是否存在过时消息 存在则返回异常
						timeOutQueue.clear();
						if (sendingQueue != null && sendingQueue.size() > 0) {
							receiverTime = System.currentTimeMillis();
							// i-- makes up for the removal so the element shifted into slot i is
							// still checked; a command sent at t and checked at t + 15000 ms is
							// reported with empty info and result -1.
							for (int i = 0; i < sendingQueue.size(); i++) {
								ServerInfoBean infoBean = sendingQueue.get(i);
								if (receiverTime - infoBean.getTime() >= RECEIVER_TIMEOUT) {
									infoBean.setInfo("");
									timeOutQueue.add(infoBean);
									sendingQueue.remove(infoBean);
									i--;
								}
							}
							if (timeOutQueue != null && timeOutQueue.size() > 0) {
								handlerServerInfo.handlerServerMessage(-1,
										timeOutQueue);
							}
						}

					}

					// currentChecked grows once per pass, so with a 1 s sleep a line check goes
					// out on the 30th pass after the last reset, and after more than 40 passes
					// without a reply the next empty read reconnects.
					if (isLogin) {
						currentChecked++;
						if (currentChecked == MAX_CHECKLINK) {
							try {
								instance.linecheck();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					if (commandQueue != null && commandQueue.size() > 0) synchronized (commandQueue) {
						// 断网时将待发送的命令作为失败返回
						List<ServerInfoBean> tmp = new ArrayList<ServerInfoBean>();
						for (ServerInfoBean infoBean : commandQueue) {
							// The copies carry only the action with empty info, so a listener can
							// tell which request failed.
							ServerInfoBean tmpInfo = new ServerInfoBean("",
									infoBean.getAction());
							tmp.add(tmpInfo);
						}
						handlerServerInfo.handlerServerMessage(-1, tmp);
						commandQueue.clear();
					}
				}
				try {
					Thread.sleep(THREAD_SLEEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The socket is released on this thread once the loop ends, if the input stream is
			// still set.
			if (dis != null) {
				release();
			}
		}
	}

	/**
	 * Created with the service on the main thread, so it runs there; it passes login replies and
	 * push action 201 to TaskCheckNewRemind and ignores other actions.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTION_LOGIN:
					//处理登录信息
					ServerInfoBean info = (ServerInfoBean) msg.obj;
					TaskCheckNewRemind.parserAndNotify(instance, info.getInfo());
					break;
				case SERVER_ACTION_START + 1:
					//处理推送消息
					ServerInfoBean pushInfo = (ServerInfoBean) msg.obj;
					TaskCheckNewRemind.pushMsgNotify(instance, pushInfo.getInfo());
					break;
			}
		}
	};
}
