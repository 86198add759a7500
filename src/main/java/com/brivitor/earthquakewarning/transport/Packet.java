/*
 * Holds one wire packet: a 16-byte big-endian header (header, protocol version, length, type,
 * packet ID), a payload and a trailing checksum byte. Senders set the payload, then call
 * setLength() and then setChecksum(), and encode() lays the fields out as bytes; receivers fill
 * the fields through the setters.
 */
package com.brivitor.earthquakewarning.transport;

import java.nio.ByteBuffer;

public class Packet {
    public static final int HEADER_REQEUST = -1;
    public static final int HEADER_RESPONSE = 0xeeeeeeee;
    public static final short PACKET_TYPE_AUTH = 1;
    private byte checksum;
    private int header;
    private int length;
    private byte[] payload;
    private int packetID;
    public static final short PROTOCOL_VERSION = 1;
    private short protocolVersion;
    private short type;
    public int getHeader() {
        return this.header;
    }
    public void setHeader(int header) {
        this.header = header;
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }
    public void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
    public int getLength() {
        return this.length;
    }
    public void setLength(int length) {
        this.length = length;
    }
    /**
     * Total size on the wire is 16 header bytes plus the payload plus 1 checksum byte, so an
     * 80-byte payload gives 97; the payload must already be set.
     */
    public void setLength() {
        this.length = this.payload.length + 17;
    }
    public short getType() {
        return this.type;
    }
    public void setType(short type) {
        this.type = type;
    }
    public int getPacketID() {
        return this.packetID;
    }
    public void setPacketID(int packetID) {
        this.packetID = packetID;
    }
    public byte[] getPayload() {
        return this.payload;
    }
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    public byte getChecksum() {
        return this.checksum;
    }
    public void setChecksum(byte checksum) {
        this.checksum = checksum;
    }
    /**
     * Adds every header byte and payload byte into one byte, wrapping modulo 256, without the
     * checksum itself; because the length is summed, setLength() must run first.
     */
    public void setChecksum() {
        this.checksum = 0;
        addChecksum(this.header);
        addChecksum(this.protocolVersion);
        addChecksum(this.length);
        addChecksum(this.type);
        addChecksum(this.packetID);
        byte[] payload = this.payload;
        for (byte b : payload) {
            this.checksum = (byte) (this.checksum + b);
        }
    }

    /**
     * Adds the four bytes of val, most significant first; 0x01020304 adds 1+2+3+4 = 10.
     */
    private void addChecksum(int val) {
        this.checksum = (byte) (this.checksum + (byte) (val >> 24));
        this.checksum = (byte) (this.checksum + (byte) (val >> 16));
        this.checksum = (byte) (this.checksum + (byte) (val >> 8));
        this.checksum = (byte) (this.checksum + (byte) val);
    }

    private void addChecksum(short val) {
        this.checksum = (byte) (this.checksum + (byte) (val >> 8));
        this.checksum = (byte) (this.checksum + (byte) val);
    }

    /**
     * Returns null unless length is between 1 and 1023, and length must equal the payload size +
     * 17 so the puts exactly fill the buffer. A buffer from allocate has a backing array, so that
     * whole array is returned.
     */
    public byte[] encode() {
        byte[] ret = null;
        if (this.length <= 0 || this.length >= 1024) return ret;
        ByteBuffer bb = ByteBuffer.allocate(this.length);
        bb.putInt(this.header);
        bb.putShort(this.protocolVersion);
        bb.putInt(this.length);
        bb.putShort(this.type);
        bb.putInt(this.packetID);
        bb.put(this.payload);
        bb.put(this.checksum);
        if (bb.hasArray()) {
            ret = bb.array();
        } else {
            ret = new byte[this.length];
            bb.get(ret);
        }
        return ret;
    }

}
