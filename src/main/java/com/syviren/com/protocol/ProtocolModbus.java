/*
 * Detects a fixed-size Modbus status frame by prefix and exact length, decodes it into 87
 * semicolon-separated fields and takes field 85 as the terminal address. It then forwards the
 * decoded text through the sendCmdProxy bean. A fixed keep-alive text gets its own type, and
 * anything else is type 99. The sending happens inside the constructor, so each construction from
 * such a frame sends once. analysisHeartbeat reads the binary payload field by field in fixed
 * order, using helpers for unsigned values, bit lists and ASCII text.
 */
package com.syviren.com.protocol;

import com.google.common.base.Joiner;
import com.syviren.build.utils.SpringUtil;
import com.syviren.com.send.SendCmdProxy;
import com.syviren.utils.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 协议解析
 *
 */
public class ProtocolModbus implements IProtocol {
    // 协议类型
    private Integer type = -1;
    // 终端地址
    private String addr = null;
    // 回复报文
    private String reply = null;

    private Boolean requestCmd = false;

    public ProtocolModbus(String packet) {

        // 502 hex characters are 251 bytes. Dropping the 6-character prefix leaves the 248 bytes
        // the decoder reads.
        if (Pattern.matches("^(0103B8)(.{0,})", packet) && packet.length() == 502) {
            // 心跳包
            String data = analysisHeartbeat(packet);
            // The -1 limit keeps trailing empty fields, so all 87 indexes exist even when the last
            // text fields are empty.
            String[] tmp = data.split(";", -1);
            // [85]终端地址
            String addCon = tmp[85];
            // The first byte of the frame, as two hex characters, is appended after the decoded
            // fields.
            String addReal = packet.substring(0, 2);
            this.type = 0;// 心跳包
            this.addr = addCon;
            this.reply = "";
            this.requestCmd = true;
            // 调用远程请求命令
            SendCmdProxy sendCmd = SpringUtil.getBean("sendCmdProxy", SendCmdProxy.class);
            sendCmd.send0052(addCon, 2048, "00000003=" + data + ";" + addReal);
        } else if ("6865617274".equals(packet)) {// 心跳包为heart
            this.type = 3;// modbus协议心跳包heart
        } else {
            this.type = 99;
        }
    }

    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public String getAddr() {
        return addr;
    }

    @Override
    public String replyHeartBeat() {
        return reply;
    }

    @Override
    public Boolean requestCmd() {
        return requestCmd;
    }

    /**
     * Reads the payload big-endian, which is ByteBuffer's default order, and consumes exactly 248
     * bytes. A shorter payload throws BufferUnderflowException, and more than 251 bytes overflows
     * put. flip limits reading to the bytes that were put.
     */
    public static String analysisHeartbeat(String packet) {
        byte[] bytes = StringUtil.hexStringToBytes(packet.substring(6), 0);
        ByteBuffer buffer = ByteBuffer.allocate(251);
        buffer.put(bytes);
        buffer.flip();

        // Each entry is a decimal number, a comma list of codes or text, stored in fixed order;
        // callers rely on these indexes, such as 85 for the address.
        String[] result = new String[87];
        // Signed and unsigned reads are chosen per field: getUShort and getUInt give 0 to 65535
        // and 0 to 4294967295 instead of negatives.
        result[0] = getUShort(buffer) + "";
        result[1] = buffer.getShort() + "";
        result[2] = buffer.getShort() + "";
        result[3] = buffer.getShort() + "";
        result[4] = buffer.getShort() + "";
        result[5] = buffer.getShort() + "";
        result[6] = buffer.getShort() + "";
        result[7] = buffer.getShort() + "";
        result[8] = buffer.getShort() + "";
        result[9] = buffer.getShort() + "";
        result[10] = buffer.getShort() + "";
        result[11] = buffer.getShort() + "";
        result[12] = buffer.getShort() + "";
        result[13] = getUShort(buffer) + "";
        result[14] = getUShort(buffer) + "";
        result[15] = getUShort(buffer) + "";
        result[16] = getUShort(buffer) + "";
        result[17] = getUShort(buffer) + "";
        result[18] = getUShort(buffer) + "";
        result[19] = getUInt(buffer) + "";
        result[20] = getUShort(buffer) + "";
        result[21] = buffer.getShort() + "";
        result[22] = buffer.getShort() + "";
        result[23] = buffer.getShort() + "";
        result[24] = buffer.getShort() + "";
        result[25] = buffer.getShort() + "";
        result[26] = buffer.getShort() + "";
        result[27] = buffer.getShort() + "";
        result[28] = buffer.getShort() + "";
        result[29] = buffer.getShort() + "";
        result[30] = buffer.getShort() + "";
        result[31] = buffer.getShort() + "";
        result[32] = buffer.getInt() + "";
        result[33] = buffer.getInt() + "";
        result[34] = getUInt(buffer) + "";
        result[35] = buffer.getShort() + "";
        result[36] = buffer.getShort() + "";
        result[37] = buffer.getShort() + "";
        result[38] = buffer.getShort() + "";
        result[39] = getUInt(buffer) + "";
        result[40] = getUInt(buffer) + "";
        result[41] = getUInt(buffer) + "";
        result[42] = getUInt(buffer) + "";
        // GPS状态
        result[43] = getUShort(buffer) + "";
        // 故障状态ID,长度,起始分段
        result[44] = getEvent((long) buffer.getInt(), 32, 2000);
        // Fields 44 to 47 map bits to consecutive code ranges: 32 bits from 2000 cover 2000 to
        // 2031, then 2032 to 2047, 2048 to 2063 and 2064 to 2079.
        result[45] = getEvent((long) buffer.getShort(), 16, 2032);
        result[46] = getEvent((long) buffer.getShort(), 16, 2048);
        result[47] = getEvent((long) buffer.getShort(), 16, 2064);
        // A single value, not a bit list, that continues the code sequence; a raw value of 3 gives
        // "2083".
        result[48] = (2080 + buffer.getShort()) + "";
        result[49] = buffer.getShort() + "";

        result[50] = getUShort(buffer) + "";
        result[51] = getUShort(buffer) + "";
        result[52] = getUShort(buffer) + "";
        result[53] = getUShort(buffer) + "";
        result[54] = getUShort(buffer) + "";
        result[55] = getUShort(buffer) + "";
        result[56] = getUShort(buffer) + "";
        result[57] = getUShort(buffer) + "";
        result[58] = getUShort(buffer) + "";
        result[59] = buffer.getShort() + "";
        result[60] = buffer.getShort() + "";
        result[61] = buffer.getShort() + "";
        result[62] = buffer.getShort() + "";
        result[63] = buffer.getShort() + "";
        result[64] = buffer.getShort() + "";
        result[65] = buffer.getShort() + "";
        result[66] = buffer.getShort() + "";
        result[67] = buffer.getShort() + "";
        result[68] = buffer.getShort() + "";
        result[69] = buffer.getShort() + "";
        result[70] = buffer.getShort() + "";
        result[71] = buffer.getShort() + "";
        result[72] = buffer.getShort() + "";
        result[73] = buffer.getShort() + "";
        result[74] = buffer.getShort() + "";
        result[75] = buffer.getShort() + "";
        result[76] = buffer.getShort() + "";
        result[77] = buffer.getShort() + "";
        result[78] = buffer.getShort() + "";
        result[79] = buffer.getShort() + "";
        result[80] = buffer.getShort() + "";
        result[81] = buffer.getShort() + "";

        result[82] = getUShort(buffer) + "";
        // These two bytes are read only to advance the position, which keeps the text fields
        // aligned.
        buffer.getShort();

        // Fixed-width ASCII fields of 12, 16, 12 and 20 bytes follow; field 85 is the one the
        // constructor uses as the address.
        result[83] = asciiToChar(buffer, 12);
        result[84] = asciiToChar(buffer, 16);

        result[85] = asciiToChar(buffer, 12);

        result[86] = asciiToChar(buffer, 20);
        // Skipping the final two bytes brings the total read to 248.
        buffer.getShort();

        // 87 fields give 86 semicolons.
        return StringUtils.join(result, ";");
    }

    /**
     * Always consumes len bytes so the next field starts in the right place. Zero bytes are
     * dropped wherever they occur, and a byte of 0x80 or more is sign-extended into a char from
     * U+FF80 upward.
     */
    public static String asciiToChar(ByteBuffer buffer, Integer len) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < len; i++) {
            byte tmp = buffer.get();
            if (tmp != 0) {
                result.append((char) tmp);
            }
        }
        return result.toString();
    }

    /**
     * Masks num to its low length bits, which also removes sign extension from a negative short.
     * It then left-pads to length and reverses, so index i is bit i. Example: 5 with length 16 and
     * start 2032 gives "2032,2034"; -1 gives every code from 2032 to 2047; 0 gives an empty
     * string.
     */
    public static String getEvent(Long num, Integer length, Integer start) {

        // 只保留低length位,左侧补0
        String bits = Long.toBinaryString(num & ((1L << length) - 1));
        char[] fault01 = StringUtils.reverse(StringUtils.leftPad(bits, length, '0'))
                .toCharArray();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            if (fault01[i] == '1') {
                list.add((start + i) + "");
            }
        }

        return Joiner.on(",").join(list);
    }

    /**
     * Example: bytes FF FE read as -2 and become 65534.
     */
    public static int getUShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }

    /**
     * Example: bytes FF FF FF FF read as -1 and become 4294967295.
     */
    public static long getUInt(ByteBuffer buffer) {
        return buffer.getInt() & 0xffffffffL;
    }
}
