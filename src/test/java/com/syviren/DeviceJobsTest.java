/*
 * Runs devices over real sockets against the program's configured ports. It checks what each
 * protocol replies, which address a session gets bound to, and how sessions end. Each test opens
 * Device sockets, writes hex frames, and then either reads the reply or asserts silence. It then
 * queries sessionManager, whose entries read sid/addr(ip:port). Each test logs in with its own
 * addresses, so sessions left over from other tests do not match.
 */
package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syviren.com.socket.ComServer;
import com.syviren.exception.ErrCode;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Devices over real sockets: logins, heartbeats, idle links and unknown frames.
 */
class DeviceJobsTest extends ComTestBase {
	@Autowired
	ComServer comServer;

	/**
	 * True when some session on the port shows addr between the slash and the parenthesis, meaning
	 * the address was bound at login; addr is also passed as the query filter.
	 */
	boolean bound(String port, String addr) {
		return sessionManager.getOnlineDevices(port, addr).stream().anyMatch(s -> s.contains("/" + addr + "("));
	}

	@Test
	void startOpensEveryActivePort() throws Exception {
		List<Map<String, String>> ports = comServer.getPortList();
		// Nine ports are configured. A port marked active Y must accept a connection, and any
		// other port must refuse one.
		assertEquals(9, ports.size());
		for (Map<String, String> item : ports) {
			int port = Integer.parseInt(item.get("port"));
			if ("Y".equals(item.get("active"))) {
				new Device(port).close();
			} else {
				assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
			}
		}
	}

	@Test
	void loginOfEachProtocolBindsTheAddressAndGetsItsReply() throws Exception {
		try (Device d3 = new Device(19003); Device d4 = new Device(19004); Device d5 = new Device(19005);
				Device d8 = new Device(19008); Device d9 = new Device(19009); Device d13 = new Device(19013)) {
			// 376.1: A1 3412 -> 1234, A2 0x0139 -> 00313; the reply confirms AFN 02 F1 with checksum F2
			String reply = "684A004A00680B3412390100006000000400020000010000F216";
			assertEquals(reply, d3.send(login3761("3412", "3901")));
			assertTrue(bound("19003", "123400313"));
			// Repeating the same login gets the same confirmation again, which is how a heartbeat
			// is answered.
			assertEquals(reply, d3.send(login3761("3412", "3901")), "heartbeat");

			// Each remaining port runs its own protocol; each step checks the login reply bytes
			// and the address the session then holds.
			assertEquals("0C000102030405060080CC04", d4.send("0C00010203040506AABBCC04"));
			assertTrue(bound("19004", "504030201"));

			assertEquals("014532023132382E32353028454E41424C45290354", d5.send(hex("type01ID:C0000001")));
			assertTrue(bound("19005", "C0000001"));

			String xml = "<h:rt><h:r>1</h:r><h:fc>1</h:fc><h:addr> ZT0001 </h:addr><h:e>0</h:e><h:dir>up</h:dir></h:rt>";
			assertEquals(hex("<h:rt><h:r></h:r><h:fc>2</h:fc><h:addr> ZT0001 </h:addr><h:e>00</h:e>"
					+ "<h:dir>down</h:dir><h:sg></h:sg></h:rt>"), d8.send(hex(xml)));
			assertTrue(bound("19008", "ZT0001"));

			// The Modbus status frame gets no reply, yet the session is bound to the address
			// carried in the frame; a later heartbeat is not answered either.
			d9.write(modbusFrame("MB0000000001"));
			assertTrue(d9.silent());
			assertTrue(bound("19009", "MB0000000001"));
			d9.write(hex("heart"));
			assertTrue(d9.silent());

			// A frame of the same shape as the one on 19004 binds a twelve-character address here.
			assertEquals("0C001122334455660080CCDD", d13.send("0C00112233445566AABBCCDD"));
			assertTrue(bound("19013", "665544332211"));
		}
	}

	@Test
	void collectorCommandRequestGets7372() throws Exception {
		try (Device device = new Device(19005)) {
			assertEquals("7372", device.send(hex("IH")));
		}
	}

	@Test
	void silentLinkIsClosedAndClosedLinkLosesItsSession() throws Exception {
		// The idle device logs in on 19103, whose timeout closes the link; the leaving device logs
		// in on 19003 and then disconnects itself.
		try (Device idle = new Device(19103); Device leaving = new Device(19003)) {
			idle.send(login3761("0100", "0100"));
			leaving.send(login3761("0200", "0100"));
			assertTrue(bound("19103", "000100001"));
			leaving.close();
			// the port's timeout is 1000 ms
			assertEquals("", idle.read());
			// Gives the server time to drop both sessions before the queries below.
			Thread.sleep(300);
			assertEquals(List.of(), sessionManager.getOnlineDevices("19103", "000100001"));
			assertEquals(List.of(), sessionManager.getOnlineDevices(null, "000200001"));
			// After the session is gone, sending to its address fails with COM_SESSION_NULL.
			assertCode(ErrCode.COM_SESSION_NULL, () -> sessionManager.receiveCrwData("000200001", "00", "x"));
		}
		// Two links log in with the same address. Closing the older one must not unbind the
		// address from the newer one.
		try (Device old = new Device(19003); Device renewed = new Device(19003)) {
			old.send(login3761("0500", "0100"));
			renewed.send(login3761("0500", "0100"));
			old.close();
			Thread.sleep(300);
			// The data must reach the renewed link, which shows the address now belongs to it.
			sessionManager.receiveCrwData("000500001", "AABB", "x");
			assertEquals("AABB", renewed.read(), "the reconnected link keeps the address");
		}
	}

	@Test
	void callerQueries() throws Exception {
		try (Device device = new Device(19003)) {
			device.send(login3761("0300", "0100"));
			String sid = sessionOf("19003", device);
			String local = "127.0.0.1:" + device.socket.getLocalPort();
			// Port and address together narrow the list to exactly this session.
			assertEquals(List.of(sid + "/000300001(" + local + ")"), sessionManager.getOnlineDevices("19003", "000300001"));
			// An empty port with the session id as the filter also finds the session.
			assertEquals(1, sessionManager.getOnlineDevices("", sid).size());
			assertTrue(sessionManager.getOnlineDevices(null, null).contains(sid + "/000300001(" + local + ")"));
			// Filtering port 19004 by this device's endpoint finds nothing, because the device is
			// connected on 19003.
			assertEquals(List.of(), sessionManager.getOnlineDevices("19004", local));
			assertEquals("000300001", sessionManager.getDevInfo(sid).getAddr());

			// exec returns the hex it writes, and the device then reads those same bytes.
			assertEquals("AABBCC", sessionManager.exec(sid, "AABBCC"));
			assertEquals("AABBCC", device.read());
		}
	}

	@Test
	void unknownProtocolPacketOrSessionSendsNothing() throws Exception {
		// The frame on 19007 gets no reply. Feeding it to receiveDeviceData directly shows the
		// cause, CRW_DEV_UNKNOW_PROTOCOL.
		try (Device unknownDevp = new Device(19007); Device garbage = new Device(19003)) {
			unknownDevp.write(login3761("0400", "0100"));
			assertTrue(unknownDevp.silent());
			String sid = sessionOf("19007", unknownDevp);
			assertCode(ErrCode.CRW_DEV_UNKNOW_PROTOCOL, () -> sessionManager.receiveDeviceData(sid, login3761("0400", "0100")));

			// Two bytes are not a valid frame: there is no reply, the error is
			// CRW_3761_UNKNOW_TYPE, and the address stays empty.
			garbage.write("0102");
			assertTrue(garbage.silent());
			String garbageSid = sessionOf("19003", garbage);
			assertCode(ErrCode.CRW_3761_UNKNOW_TYPE, () -> sessionManager.receiveDeviceData(garbageSid, "0102"));
			assertEquals("", sessionManager.getDevInfo(garbageSid).getAddr());
		}
		// An unknown session id fails with COM_SESSION_NULL for both incoming data and exec.
		assertCode(ErrCode.COM_SESSION_NULL, () -> sessionManager.receiveDeviceData("none", "0102"));
		assertCode(ErrCode.COM_SESSION_NULL, () -> sessionManager.exec("none", "0102"));
	}
}
