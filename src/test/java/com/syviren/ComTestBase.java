package com.syviren;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.com.session.SessionManager;
import com.syviren.exception.ErrCode;
import com.syviren.utils.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The running program (ports from application-test.yml) against the broker of stubs/rocketmq; the
 * test plays the devices over TCP and the platform over topic ws_node.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class ComTestBase {
	/**
	 * Must equal spring.application.name, '_' and the test instance id, because ConsumerNode
	 * subscribes only to that tag.
	 */
	static final String NODE = "inhe-iot-com_test";
	/**
	 * Messages born before this moment come from earlier runs and are skipped.
	 */
	static final long START = System.currentTimeMillis();
	/**
	 * The consumer thread appends while tests iterate, so a copy-on-write list avoids concurrent
	 * modification errors.
	 */
	static final List<MessageExt> received = new CopyOnWriteArrayList<MessageExt>();
	static DefaultMQPushConsumer reader;

	@Autowired
	protected SessionManager sessionManager;
	@Autowired
	ProducerNode producerNode;

	@BeforeAll
	static void startReader() throws Exception {
		// @BeforeAll runs once per test class, so the static reader is started only by the first
		// class.
		if (reader != null) {
			return;
		}
		// A group unique to this run keeps no offsets from earlier runs and reads from START
		// onwards.
		reader = new DefaultMQPushConsumer("test_reader_" + START);
		reader.setNamesrvAddr("127.0.0.1:9876");
		reader.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
		reader.setConsumeTimestamp(UtilAll.timeMillisToHumanString3(START));
		// Subscribes to every tag so tests can see messages to any node, including untagged ones.
		reader.subscribe("ws_node", "*");
		reader.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
			received.addAll(msgs);
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		reader.start();
	}

	/** A message of this run on the tag, or null. */
	static JSONObject find(String tag, String cmd, Predicate<JSONObject> match) {
		for (MessageExt msg : received) {
			JSONObject body = JSON.parseObject(new String(msg.getBody()));
			// A null tag matches only messages sent without a tag.
			if (msg.getBornTimestamp() >= START && Objects.equals(tag, msg.getTags())
					&& cmd.equals(body.getString("cmd")) && match.test(body)) {
				return body;
			}
		}
		return null;
	}

	static JSONObject awaitMessage(String tag, String cmd, Predicate<JSONObject> match) throws InterruptedException {
		// Polls up to 300 times, 100 ms apart, for about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			JSONObject body = find(tag, cmd, match);
			if (body != null) {
				return body;
			}
			Thread.sleep(100);
		}
		// fail always throws. The return only lets it stand as the method's value.
		return fail("no " + cmd + " on " + tag);
	}

	/** Sends a platform command to this node. */
	void sendToNode(String cmd, String source, long timestamp, JSONObject content) throws Exception {
		JSONObject body = new JSONObject();
		body.put("cmd", cmd);
		body.put("source", source);
		body.put("timestamp", timestamp);
		body.put("content", content);
		// Tag NODE routes the message to this node's ConsumerNode.
		producerNode.send(new Message("ws_node", NODE, body.toString().getBytes()));
	}

	/** The session of a device connected from this local port. */
	String sessionOf(String port, Device device) throws InterruptedException {
		// Waits about 5 seconds for the server to register the session.
		for (int i = 0; i < 50; i++) {
			List<String> sessions = sessionManager.getOnlineDevices(port, "127.0.0.1:" + device.socket.getLocalPort());
			if (!sessions.isEmpty()) {
				// Entries look like sid/addr(ip:port), so the part before '/' is the session id.
				return sessions.get(0).split("/")[0];
			}
			Thread.sleep(100);
		}
		return fail("no session");
	}

	/** A 376.1 frame from the terminal with address bytes a1 a2 (A3 = 0), the given AFN and data units. */
	static String frame3761(String a1, String a2, String afn, String units) {
		// User data is control C9, A1 and A2 of two bytes each, A3 00, the AFN, 70, then the data
		// units.
		String user = "C9" + a1 + a2 + "00" + afn + "70" + units;
		int sum = 0;
		for (byte b : StringUtil.hexStringToBytes(user, 0)) {
			sum += b & 0xFF;
		}
		// User byte count shifted left 2 with low bits 10. A login has 12 user bytes: 12 << 2 | 2
		// = 50 = 0x32, written low byte first as "3200".
		int l = user.length() / 2 << 2 | 2;
		String len = String.format("%02X%02X", l & 0xFF, l >> 8);
		// The checksum is the low byte of the sum of the user bytes. It sits between the user data
		// and the closing 16.
		return "68" + len + len + "68" + user + String.format("%02X", sum & 0xFF) + "16";
	}

	/** A 376.1 login (AFN 02, F1). */
	static String login3761(String a1, String a2) {
		return frame3761(a1, a2, "02", "00000100");
	}

	/** A Modbus status frame: header 0103B8 and a 248-byte body whose field 85 is addr. */
	static String modbusFrame(String addr) {
		// Body is FFFF0001, then 210 zero bytes, then addr at body offset 214, which
		// analysisHeartbeat reads as field 85. addr must be at most 12 bytes to stay within that
		// field.
		StringBuilder body = new StringBuilder("0103B8FFFF0001" + "00".repeat(210) + hex(addr));
		// Pads to 502 hex characters, the only length ProtocolModbus accepts.
		while (body.length() < 502) {
			body.append("00");
		}
		return body.toString();
	}

	static String hex(String text) {
		// Uses the platform default charset.
		return StringUtil.bytesToHexString(text.getBytes(), 0);
	}

	static void assertCode(ErrCode code, Executable call) {
		InheExceptionBase e = assertThrows(InheExceptionBase.class, call);
		// Relies on InheExceptionBase starting its message with the code and ':'.
		assertTrue(e.getMessage().startsWith(code + ":"), e.getMessage());
	}

	/** A device on a socket: writes hex frames and reads what comes back as hex. */
	static class Device implements Closeable {
		final Socket socket;

		Device(Socket socket) throws IOException {
			this.socket = socket;
			// Reads fail with SocketTimeoutException after 5 seconds.
			socket.setSoTimeout(5000);
		}

		/** Connects, waiting up to five seconds for the port to open. */
		Device(int port) throws Exception {
			this(connect(port));
		}

		static Socket connect(int port) throws Exception {
			// Up to 51 attempts, 100 ms apart, before the last ConnectException is rethrown.
			for (int i = 0;; i++) {
				try {
					return new Socket("127.0.0.1", port);
				} catch (ConnectException e) {
					if (i == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}

		void write(String hex) throws IOException {
			socket.getOutputStream().write(StringUtil.hexStringToBytes(hex, 0));
			socket.getOutputStream().flush();
		}

		/** What arrives next, as upper-case hex; "" when the other side closed. */
		String read() throws IOException {
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[4096];
			// Returns whatever has arrived, up to 4096 bytes, so a reply split across segments can
			// come back in parts.
			int n = in.read(buf);
			if (n < 0) {
				return "";
			}
			return StringUtil.bytesToHexString(Arrays.copyOf(buf, n), 0);
		}

		String send(String hex) throws IOException {
			write(hex);
			return read();
		}

		/** True when nothing arrives within a second. */
		boolean silent() throws IOException {
			socket.setSoTimeout(1000);
			try {
				read();
				return false;
			} catch (SocketTimeoutException e) {
				return true;
			} finally {
				socket.setSoTimeout(5000);
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
