/*
 * Unit checks of the protocol parsers, built directly from hex strings. They cover the address
 * each parser derives and the type code it assigns, where -1 marks a frame the parser rejects.
 * They also check how a Modbus heartbeat is split into fields and how event bits become event
 * numbers.
 */
package com.syviren.com.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syviren.utils.StringUtil;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * The parsers' rules that the device jobs rest on.
 */
class ProtocolTest {

	/**
	 * Only the two A2 bytes vary; every other byte is the same on each call.
	 */
	static String login3761(String a2) {
		return "683200320068C93412" + a2 + "000270000001000016";
	}

	@Test
	void protocol3761() {
		// A2 little-endian: above 9999 as is, from 1000 with a leading 0 (under 1000: the login test)
		assertEquals("123410000", new Protocol376_1(login3761("1027")).getAddr());
		// A2 1027 is 0x2710 = 10000 and is kept as is; D204 is 0x04D2 = 1234 and gets a leading 0,
		// giving 01234.
		assertEquals("123401234", new Protocol376_1(login3761("D204")).getAddr());
		assertEquals(0, new Protocol376_1(login3761("D204")).getType());
		assertEquals(2, new Protocol376_1("683200320068C934120100000E70000001000016").getType());
		assertEquals(99, new Protocol376_1("683200320068C934120100000C70000001000016").getType());
		// Lower-case hex is rejected: this is the login with A2 0100, but written with c9.
		assertEquals(-1, new Protocol376_1("683200320068c934120100000270000001000016").getType());
		// A frame cut short also gives -1.
		assertEquals(-1, new Protocol376_1("683200320068C93412010000027000000100").getType());
	}

	@Test
	void protocolDlmsGprs() {

		assertEquals(2, new ProtocolDlmsGprs("0001000100ABCDEFC2AA").getType());
		assertEquals(2, new ProtocolDlmsGprs("C20000010100600507FF01").getType());
		assertEquals(98, new ProtocolDlmsGprs("7E00002100000000E6E700C400000009").getType());
		assertEquals(98, new ProtocolDlmsGprs("0001AAAA0010BBBB6101").getType());
		assertEquals(98, new ProtocolDlmsGprs("0001AAAA0010BBBBC4018100090A").getType());
		assertEquals(99, new ProtocolDlmsGprs("7E0011227E").getType());
		// The 19004 login shape with 0D in place of 0C is rejected.
		assertEquals(-1, new ProtocolDlmsGprs("0D00010203040506AABBCCDD").getType());
	}

	@Test
	void protocol645Gprs() {
		// unlike DLMS, a frame ending in 04 keeps the whole address
		assertEquals("060504030201", new Protocol645Gprs("0C00010203040506AABBCC04").getAddr());
		assertEquals(2, new Protocol645Gprs("0001000100ABCDEF0F").getType());
		// The frame above with its last byte DB instead of 0F gives -1.
		assertEquals(-1, new Protocol645Gprs("0001000100ABCDEFDB").getType());
		assertEquals(99, new Protocol645Gprs("FEFEFEFE6811223344556668110416").getType());
		// Changing the byte after the second 68 from 11 to AA gives -1.
		assertEquals(-1, new Protocol645Gprs("FEFEFEFE68AA223344556668110416").getType());
	}

	@Test
	void protocolCollector() {
		ProtocolInheCollector login = new ProtocolInheCollector(hex("type01ID:AB12    "));
		assertEquals(0, login.getType());
		// The trailing spaces after ID: are trimmed from the address.
		assertEquals("AB12", login.getAddr());
		assertEquals(99, new ProtocolInheCollector("494849").getType());
	}

	@Test
	void protocolDlmsZtXml() {
		// XML without the enclosing h:rt element gives -1; fc values 5 and 3 map to different
		// types.
		assertEquals(-1, new ProtocolDlmsZtXmlU2(hex("<h:fc>1</h:fc>")).getType());
		assertEquals(2, new ProtocolDlmsZtXmlU2(hex("<h:rt><h:fc>5</h:fc></h:rt>")).getType());
		assertEquals(99, new ProtocolDlmsZtXmlU2(hex("<h:rt><h:fc>3</h:fc></h:rt>")).getType());
	}

	@Test
	void modbusFieldsAndEvents() {
		// A 248-byte body: two shorts of -2 at the start, event words from offset 104, the IMEI
		// text from offset 186, and zero bytes elsewhere.
		ByteBuffer body = ByteBuffer.allocate(248);
		body.putShort((short) -2).putShort((short) -2);
		body.position(104);
		body.putInt(0x80000001).putShort((short) 0x8000).putShort((short) 0).putShort((short) 0).putShort((short) 5);
		body.position(186);
		body.put("IMEI\0\0\0\0\0\0\0\0".getBytes());
		String packet = "0103B8" + StringUtil.bytesToHexString(body.array(), 0);
		String[] fields = ProtocolModbus.analysisHeartbeat(packet).split(";", -1);
		// split with limit -1 keeps trailing empty fields, so the count of 87 includes them.
		assertEquals(87, fields.length);
		// The same two bytes read unsigned as 65534 in field 0 and signed as -2 in field 1.
		assertEquals("65534", fields[0]);
		assertEquals("-2", fields[1]);
		// The int 0x80000001 has bits 0 and 31 set, which gives events 2000 and 2031.
		assertEquals("2000,2031", fields[44]);
		assertEquals("2047", fields[45]);
		assertEquals("2085", fields[48]);
		// The trailing NUL bytes are dropped from the text field.
		assertEquals("IMEI", fields[83]);

		// 5 has bits 0 and 2 set, so with base 2000 the events are 2000 and 2002.
		assertEquals("2000,2002", ProtocolModbus.getEvent(5L, 16, 2000));
		// 0x10000 sets only bit 16, outside the 16 bits scanned, so there is no event.
		assertEquals("", ProtocolModbus.getEvent(0x10000L, 16, 2000));
		// One byte short of the full 502 hex characters (3 header bytes plus 248 body bytes), the
		// packet still gets type 99.
		assertEquals(99, new ProtocolModbus(packet.substring(0, 500)).getType());
	}

	static String hex(String text) {
		return StringUtil.bytesToHexString(text.getBytes(), 0);
	}
}
