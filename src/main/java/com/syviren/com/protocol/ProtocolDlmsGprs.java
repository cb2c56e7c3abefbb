/*
 * Classifies a hex-text packet from its first two little-endian bytes and then a chain of prefix
 * patterns. Only the length-matched case sets the address, reply and request flag. The checks run
 * in order and the first match wins, so the specific 0001 and 7E patterns must stay ahead of the
 * catch-all rules that give type 99.
 */
package com.syviren.com.protocol;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 协议解析
 *
 */
public class ProtocolDlmsGprs implements IProtocol {
    // 协议类型
    private Integer type = -1;
    // 终端地址
    private String addr = null;
    // 回复报文
    private String reply = null;

    private Boolean requestCmd = false;

    public ProtocolDlmsGprs(String packet) {
        // 固定长度和长度包纠正位置
        int length = Integer.parseInt(packet.substring(2, 4) + packet.substring(0, 2), 16);
        // "1000…" means 16 bytes, so the packet must be 32 hex characters long. This branch reads
        // up to character 24.
        if (length == packet.length() / 2) {// 校正报文
            this.type = 0;// 校正报文长度
            this.addr = packet.substring(14, 16) + packet.substring(12, 14) + packet.substring(10, 12) + packet.substring(8, 10)
                    + packet.substring(6, 8) + packet.substring(4, 6);// 地址域
            // Example: the address "060504030201" becomes "504030201".
            if (StringUtils.endsWith(packet, "04")) {// 以04结尾时去掉地址前三位
                this.addr = addr.substring(3, addr.length());
            }
            this.reply = "0C00" + packet.substring(4, 16) + "0080" + packet.substring(20, 24);
            this.requestCmd = true;
        } else if (Pattern.matches("^(0001000100)(.{6})(C2|0F|DB)(.{0,})", packet)
                || Pattern.matches("^(C20000010100600507FF)(.{0,})", packet)) {
            // This test must precede the broad "0001" rule below, which would otherwise classify
            // these packets as 99.
            this.type = 2;
        } else if (Pattern.matches("^(7E)(.{4})(21)(.{8})(E6E70061)(.{0,})", packet)
                || Pattern.matches("^(7E)(.{4})(21)(.{8})(E6E700C4)(.{6})(09|0A)(.{0,})", packet)) {
            // A 7E packet that matches here would also fit the 7E…7E catch-all if it ends in 7E,
            // so this test must come first.
            this.type = 98;
        } else if (Pattern.matches("^(0001)(.{4})(0010)(.{4})(61)(.{0,})", packet)
                || Pattern.matches("^(0001)(.{4})(0010)(.{4})(C4)(01)(81|C1)(00)(09|0A)(.{0,})", packet)) {
            this.type = 98;
        } else if (Pattern.matches("^(0001)(.{0,})", packet) || Pattern.matches("^(7E)(.{0,})(7E)$", packet)) {
            // Catch-all for any remaining packet that starts with 0001, or that starts and ends
            // with 7E.
            this.type = 99;// 透传报警数据
        } else {
            this.type = -1;// 未知数据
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

}
