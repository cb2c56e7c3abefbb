/*
 * Plays the platform over topic ws_node. Device frames must appear as messages tagged for crw
 * nodes or configured targets, and commands sent to this node's tag must reach devices. Each test
 * logs a device in on a configured port. It then either waits for the outgoing message with
 * awaitMessage, or publishes a command with sendToNode and reads the device socket. The tag on
 * each received message shows which node it went to.
 */
package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.com.protocol.ProtocolModbus;
import com.syviren.exception.ErrCode;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * Frames reach the platform over RocketMQ, platform commands reach devices.
 */
class PlatformJobsTest extends ComTestBase {
	/**
	 * A crw node name used as the source of commands and as the expected tag of the answers.
	 */
	static final String CRW = "inhe-iot-crw_7";

	/**
	 * The content of a command: the target device's addr and the hex data to write to it.
	 */
	static JSONObject content(String addr, String data) {
		JSONObject content = new JSONObject();
		content.put("addr", addr);
		content.put("data", data);
		return content;
	}

	@Test
	void dataUploadSends00B0ToTheCrwService() throws Exception {
		try (Device device = new Device(19003)) {
			device.send(login3761("1100", "0100"));
			String upload = frame3761("1100", "0100", "0E", "00000100");
			device.write(upload);
			// The upload is tagged with the service name inhe-iot-crw rather than a single node,
			// and its source is this node.
			JSONObject body = awaitMessage("inhe-iot-crw", "$00B0", b -> "001100001".equals(b.getJSONObject("content").getString("addr")));
			assertEquals(NODE, body.getString("source"));
			assertEquals("terminal", body.getJSONObject("content").getString("dev"));
			// data is the whole frame exactly as written, in upper-case hex.
			assertEquals(upload, body.getJSONObject("content").getString("data"));
		}
	}

	@Test
	void crwCommandIsWrittenToTheDeviceAndAssociationGoesBackTo00B2() throws Exception {
		try (Device device = new Device(19004)) {
			device.send("0C00121212121212AABBCCDD");
			String sid = sessionOf("19004", device);
			// A $00B3 from CRW writes data to the device with that address and records CRW as the
			// session's crw node.
			sendToNode("$00B3", CRW, System.currentTimeMillis(), content("121212121212", "A1B2"));
			assertEquals("A1B2", device.read());
			assertEquals(CRW, sessionManager.getDevInfo(sid).getCrwNo());

			String association = "7E00002100000000E6E70061";
			// A frame from the device after that goes back as $00B2, tagged with CRW and carrying
			// the session id.
			device.write(association);
			JSONObject content = awaitMessage(CRW, "$00B2", b -> sid.equals(b.getJSONObject("content").getString("sid")))
					.getJSONObject("content");
			assertEquals("meter", content.getString("dev"));
			assertEquals(association, content.getString("data"));
		}
	}

	@Test
	void passThroughGoesToTheCrwNodeOnlyWhileItIsOnline() throws Exception {
		try (Device device = new Device(19004)) {
			device.send("0C00131313131313AABBCCDD");
			String sid = sessionOf("19004", device);
			// Before any crw node has sent a command, pass-through data fails with
			// COM_CRW_OFFLINE.
			assertCode(ErrCode.COM_CRW_OFFLINE, () -> sessionManager.receiveDeviceData(sid, "0001AA"));

			// The frame written after crw_8's command must produce no $00B4 for crw_8, while the
			// frame written after CRW's command reaches CRW as $00B4 with the device address.
			sendToNode("$00B3", "inhe-iot-crw_8", System.currentTimeMillis(), content("131313131313", "01"));
			assertEquals("01", device.read());
			device.write("0001BB");
			sendToNode("$00B3", CRW, System.currentTimeMillis(), content("131313131313", "02"));
			assertEquals("02", device.read());
			device.write("0001CC");

			JSONObject content = awaitMessage(CRW, "$00B4", b -> "0001CC".equals(b.getJSONObject("content").getString("data")))
					.getJSONObject("content");
			assertEquals("131313131313", content.getString("addr"));
			// find is used instead of awaitMessage, so absence is checked without waiting, after
			// CRW's message has already arrived.
			assertNull(find("inhe-iot-crw_8", "$00B4", b -> true));
		}
	}

	@Test
	void modbusStatusSends0052ToEveryTarget() throws Exception {
		String frame = modbusFrame("MB0000000002");
		try (Device device = new Device(19009)) {
			device.write(frame);
			// test-web and test-app are the targets the status must reach, each as a separate
			// $0052.
			for (String target : new String[] { "test-web", "test-app" }) {
				JSONObject content = awaitMessage(target, "$0052",
						b -> "MB0000000002".equals(b.getJSONObject("content").getString("dev"))).getJSONObject("content");
				assertEquals(2048, content.getIntValue("type"));
				// data is a fixed prefix, the parsed heartbeat fields and then a suffix.
				assertEquals("00000003=" + ProtocolModbus.analysisHeartbeat(frame) + ";01", content.getString("data"));
			}
		}
	}

	@Test
	void onlineListRequestBrings0051WithTheGzippedAddresses() throws Exception {
		try (Device device = new Device(19005)) {
			device.send(hex("type01ID:C0000014"));
			String asker = "test-asker-" + START;
			// A $0050 from a source name unique to this run asks for the online list; the answer
			// is tagged with that source.
			sendToNode("$0050", asker, System.currentTimeMillis(), null);
			String zipped = awaitMessage(asker, "$0051", b -> true).getString("content");
			// The content is Base64 of a gzipped, comma-separated address list, the format
			// ZipUtil.gzip produces.
			try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zipped)))) {
				assertTrue(Arrays.asList(new String(in.readAllBytes()).split(",")).contains("C0000014"));
			}
		}
	}

	@Test
	void staleOrEmptyCommandsChangeNothing() throws Exception {
		// Eleven minutes old; commands stamped this far back must have no effect.
		long stale = System.currentTimeMillis() - 11 * 60 * 1000;
		try (Device device = new Device(19004)) {
			device.send("0C00151515151515AABBCCDD");
			sendToNode("$00B3", CRW, stale, content("151515151515", "0E0E"));
			sendToNode("$00B3", CRW, System.currentTimeMillis(), null);
			sendToNode("$0050", "stale-asker-" + START, stale, null);
			// Only this fresh command may reach the device. The device reads 0F0F and then nothing
			// more, and the stale $0050 gets no $0051.
			sendToNode("$00B3", CRW, System.currentTimeMillis(), content("151515151515", "0F0F"));
			assertEquals("0F0F", device.read());
			assertTrue(device.silent());
			assertNull(find("stale-asker-" + START, "$0051", b -> true));
		}
	}
}
