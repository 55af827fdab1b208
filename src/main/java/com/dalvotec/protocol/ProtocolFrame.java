/*
 * Builds fixed 16-byte frames for a serial device protocol. Bytes 0-1 are a header, byte 2 is a
 * frame type, bytes 3-12 are the payload, byte 13 is a checksum and bytes 14-15 are a trailer.
 * buildQueryFrame fills the payload from the instance's int fields, while buildCommandFrame takes
 * it from its arguments. Both rely on checksum reading bytes 2..12, so every payload byte must be
 * written before byte 13.
 */
package com.dalvotec.protocol;

public final class ProtocolFrame {
	/**
	 * Only read through getVersion, and assigned only in the private setVersion, so it stays null
	 * unless setVersion runs.
	 */
	private String version;
    private int flag;
    private int address;
    private int channel;
    private int mode;
    private int speed;
    private int level;
    private int value;
    private int count;
    private int status;
    private int index;

    private int getChannel() {
		return this.channel;
	}

	private void setChannel(int value) {
		this.channel = value;
	}

	private int getMode() {
		return this.mode;
	}

	private void setMode(int value) {
		this.mode = value;
	}

	private int getSpeed() {
		return this.speed;
	}

	private void setSpeed(int value) {
		this.speed = value;
	}

	private int getLevel() {
		return this.level;
	}

	private void setLevel(int value) {
		this.level = value;
	}

	private int getValue() {
		return this.value;
	}

	private void setValue(int value) {
		this.value = value;
	}

	private int getFlag() {
		return this.flag;
	}

	private void setFlag(int value) {
		this.flag = value;
	}

	private int getCount() {
		return this.count;
	}

	private void setCount(int value) {
		this.count = value;
	}

	private int getAddress() {
		return this.address;
	}

	private void setAddress(int value) {
		this.address = value;
	}

	private int getStatus() {
		return this.status;
	}

	private void setStatus(int value) {
		this.status = value;
	}

	private int getIndex() {
		return this.index;
	}

	private void setIndex(int value) {
		this.index = value;
	}

	public final String getVersion() {
		return this.version;
	}

	private void setVersion(String value) {
		this.version = value;
	}

	/**
	 * status starts at zero and goes out as byte 8 of every query frame, like the other int fields
	 * that keep their default of zero.
	 */
	public ProtocolFrame() {
        status = 0x00;
    }
	
	public final byte[] buildQueryFrame(byte flag) {
		byte[] frame = new byte[16];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = (byte) 0xE0;

        // Each int is narrowed to its low 8 bits, so values above 255 wrap: an address of 300 is
        // sent as 44.
        frame[3] = ((byte) this.address);
        frame[4] = ((byte) this.channel);

        frame[5] = ((byte) this.mode);
        frame[6] = ((byte) this.speed);

        frame[7] = ((byte) this.level);
        frame[8] = ((byte) this.status);

        frame[9] = ((byte) this.value);
        frame[10] = ((byte) this.index);

        frame[11] = ((byte) this.count);
        // Byte 12 stays zero but still lies inside the checksum range.
        frame[12] = (byte) 0x00;

        // Written only after bytes 2..12 are filled. With every field at zero, the sum is just the
        // 0xE0 type byte, so the checksum is 0xE0.
        frame[13] = ((byte) checksum(frame));
        frame[14] = (byte) 0xC3;
        frame[15] = (byte) 0x3C;
        return frame;
	}
	
	private byte[] buildCommandFrame(byte flag, int frameIndex, int totalFrames, int channel) {
		byte[] frame = new byte[16];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = flag;
        frame[3] = (byte) 0x00;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0xFF;
        // Index, total and channel are narrowed to one byte each. For example, flag 0x01, index 1,
        // total 3 and channel 2 give a checksum of (1 + 255 + 1 + 3 + 2) % 256 = 6.
        frame[9] = (byte) frameIndex;
        frame[10] = (byte) totalFrames;
        frame[11] = (byte) channel;
        frame[12] = (byte) 0x00;
        frame[13] = (byte) checksum(frame);
        frame[14] = (byte) 0xC3;
        frame[15] = (byte) 0x3C;
        return frame;
	}
	
	/* Sum of bytes 2..12, modulo 256 */
	private static int checksum(byte[] data) {
		int checksum = 0;
        for (int i = 2; i < 13; i++) {
            // Masking with 0xFF reads each byte as 0..255, since Java bytes are signed and 0xE0
            // would otherwise add -32.
            checksum += (data[i] & 0xFF);
        }
        // Eleven bytes of at most 255 sum to at most 2805, so the int cannot overflow, and the
        // modulo keeps only the low byte.
        return checksum % 256;
	}
    
}
