/*
 * Turns a hex packet into text and sorts it by XML-style tags. For a login frame it extracts the
 * address and builds the reply by editing the received text and hex-encoding it again.
 */
package com.syviren.com.protocol;

import com.syviren.utils.StringUtil;

/**
 * 
 * 协议解析
 *
 */
public class ProtocolDlmsZtXmlU2 implements IProtocol {

    // 协议类型
    private Integer type = -1;
    // 终端地址
    private String addr = null;
    // 回复报文
    private String reply = null;

    private Boolean requestCmd = false;

    public ProtocolDlmsZtXmlU2(String packet) {
        packet = StringUtil.hexStringToString(packet);
        if (!packet.contains("</h:rt>")) {
            this.type = -1;
        } else if (packet.contains("<h:fc>1</h:fc>")) {
            this.type = 0;// 登陆
            this.addr = createAddr(packet);
            this.reply = createHeartBeat(packet);
            this.requestCmd = true;
        } else if (packet.contains("<h:fc>5</h:fc>")) {
            type = 2;// 数据上传
        } else {
            this.type = 99;
        }

    }

    /**
     * 8 is the length of "<h:addr>", and both tags must be present because indexOf returns -1
     * otherwise. Example: "<h:addr> 123 </h:addr>" gives "123".
     */
    private String createAddr(String packet) {
        int start = packet.indexOf("<h:addr>");
        int end = packet.indexOf("</h:addr>");
        return packet.substring(start + 8, end).trim();
    }

    /**
     * Empties the r element ("<h:r>abc</h:r>" becomes "<h:r></h:r>"; 5 is the opening tag's
     * length). It also changes fc from 1 to 2, e from 0 to 00 and dir from up to down, and adds an
     * empty sg element before the closing rt tag. replace changes every occurrence.
     */
    private String createHeartBeat(String packet) {
        int start = packet.indexOf("<h:r>");
        int end = packet.indexOf("</h:r>");
        String hr = packet.substring(start + 5, end);
        String result = packet.replace("<h:r>" + hr + "</h:r>", "<h:r></h:r>");
        result = result.replace("<h:fc>1</h:fc>", "<h:fc>2</h:fc>");
        result = result.replace("<h:e>0</h:e>", "<h:e>00</h:e>");
        result = result.replace("<h:dir>up</h:dir>", "<h:dir>down</h:dir>");
        result = result.replace("</h:rt>", "<h:sg></h:sg></h:rt>");
        // getBytes here uses the platform default charset.
        return StringUtil.bytesToHexString(result.getBytes(), 0);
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

}
