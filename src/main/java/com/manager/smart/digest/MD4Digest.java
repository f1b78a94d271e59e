/*
 * Computes the 16-byte MD4 digest as a MessageDigest engine. Updates collect input in a 64-byte
 * buffer and compress each full block into four running state words. byteCount tracks the total
 * length and, through it, how full the buffer is. engineDigest pads the message, appends its bit
 * length, emits the state bytes and resets; clone copies the running state so that a computation
 * can fork.
 */
package com.manager.smart.digest;

import java.security.MessageDigest;

public class MD4Digest extends MessageDigest implements Cloneable {
    private int[] state = new int[4];
    private byte[] buffer = new byte[64];
    private int[] words = new int[16];
    private long byteCount;

    public MD4Digest() {
        super("MD4");
        engineReset();
    }

    /**
     * words is not copied because processBlock rewrites all 16 entries before reading any.
     */
    private MD4Digest(MD4Digest source) {
        this();
        this.state = source.state.clone();
        this.buffer = source.buffer.clone();
        this.byteCount = source.byteCount;
    }

    @Override
    public Object clone() {
        return new MD4Digest(this);
    }

    @Override
    public void engineReset() {
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.byteCount = 0L;

        for (int i = 0; i < 64; ++i) {
            this.buffer[i] = 0;
        }

    }

    @Override
    public void engineUpdate(byte singleByte) {
        // The slot is chosen before the count grows, so writing slot 63 completes a block.
        int index = (int)(this.byteCount % 64L);
        ++this.byteCount;
        this.buffer[index] = singleByte;
        if (index == 63) {
            this.processBlock(this.buffer, 0);
        }

    }

    @Override
    public void engineUpdate(byte[] input, int offset, int length) {
        if (offset < 0 || length < 0 || (long)offset + (long)length > (long)input.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Example: with 10 bytes buffered and length 100, 54 bytes complete the buffered block, no
        // whole block fits in the remaining 46, and those 46 go to buffer offset 0; byteCount
        // becomes 110, which is 46 mod 64.
        int bufferOffset = (int)(this.byteCount % 64L);
        this.byteCount += (long)length;
        int needed = 64 - bufferOffset;
        int i;
        if (length >= needed) {
            System.arraycopy(input, offset, this.buffer, bufferOffset, needed);
            this.processBlock(this.buffer, 0);

            // Whole blocks are hashed straight from input, without copying into the buffer.
            for(i = needed; i + 64 - 1 < length; i += 64) {
                this.processBlock(input, offset + i);
            }

            bufferOffset = 0;
        } else {
            i = 0;
        }

        if (i < length) {
            System.arraycopy(input, offset + i, this.buffer, bufferOffset, length - i);
        }

    }

    @Override
    public byte[] engineDigest() {
        int bufferIndex = (int)(this.byteCount % 64L);
        // Padding stops 8 bytes short of a block boundary. From 10 buffered bytes the tail is 46
        // pad bytes plus 8 length bytes, reaching 64. From 60 it is 60 plus 8, reaching 128,
        // because at 56 or more the length no longer fits.
        int padLen = bufferIndex < 56 ? 56 - bufferIndex : 120 - bufferIndex;
        byte[] tail = new byte[padLen + 8];
        // -128 is the byte 0x80: a single 1 bit followed by zeros.
        tail[0] = -128;

        // Message length in bits, little-endian
        for (int i = 0; i < 8; ++i) {
            // byteCount is read before the tail is fed in, so the length covers only the message.
            tail[padLen + i] = (byte)(this.byteCount * 8L >>> (i * 8));
        }

        this.engineUpdate(tail, 0, tail.length);
        byte[] digest = new byte[16];


        for(int i = 0; i < 4; ++i) {

            for (int j=0;j<4;j++){
                // Each state word is written low byte first.
                digest[i * 4 + j] = (byte)(state[i] >>> (j * 8));
            }
        }

        engineReset();
        return digest;
    }

    private void processBlock(byte[] block, int offset) {
        int k;
        for(k = 0; k < 16; ++k) {

            // Decodes little-endian; & 255 stops a negative byte's sign extension from spilling
            // into the higher bits.
            this.words[k] = (block[offset++] & 255) | (block[offset++] & 255) << 8 | (block[offset++] & 255) << 16 | (block[offset++] & 255) << 24;
        }

        k = this.state[0];
        int l = this.state[1];
        int m = this.state[2];
        int n = this.state[3];
        k = this.ff(k, l, m, n, this.words[0], 3);
        n = this.ff(n, k, l, m, this.words[1], 7);
        m = this.ff(m, n, k, l, this.words[2], 11);
        l = this.ff(l, m, n, k, this.words[3], 19);
        k = this.ff(k, l, m, n, this.words[4], 3);
        n = this.ff(n, k, l, m, this.words[5], 7);
        m = this.ff(m, n, k, l, this.words[6], 11);
        l = this.ff(l, m, n, k, this.words[7], 19);
        k = this.ff(k, l, m, n, this.words[8], 3);
        n = this.ff(n, k, l, m, this.words[9], 7);
        m = this.ff(m, n, k, l, this.words[10], 11);
        l = this.ff(l, m, n, k, this.words[11], 19);
        k = this.ff(k, l, m, n, this.words[12], 3);
        n = this.ff(n, k, l, m, this.words[13], 7);
        m = this.ff(m, n, k, l, this.words[14], 11);
        l = this.ff(l, m, n, k, this.words[15], 19);
        // The second round takes the words column-wise: 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
        k = this.gg(k, l, m, n, this.words[0], 3);
        n = this.gg(n, k, l, m, this.words[4], 5);
        m = this.gg(m, n, k, l, this.words[8], 9);
        l = this.gg(l, m, n, k, this.words[12], 13);
        k = this.gg(k, l, m, n, this.words[1], 3);
        n = this.gg(n, k, l, m, this.words[5], 5);
        m = this.gg(m, n, k, l, this.words[9], 9);
        l = this.gg(l, m, n, k, this.words[13], 13);
        k = this.gg(k, l, m, n, this.words[2], 3);
        n = this.gg(n, k, l, m, this.words[6], 5);
        m = this.gg(m, n, k, l, this.words[10], 9);
        l = this.gg(l, m, n, k, this.words[14], 13);
        k = this.gg(k, l, m, n, this.words[3], 3);
        n = this.gg(n, k, l, m, this.words[7], 5);
        m = this.gg(m, n, k, l, this.words[11], 9);
        l = this.gg(l, m, n, k, this.words[15], 13);
        k = this.hh(k, l, m, n, this.words[0], 3);
        n = this.hh(n, k, l, m, this.words[8], 9);
        m = this.hh(m, n, k, l, this.words[4], 11);
        l = this.hh(l, m, n, k, this.words[12], 15);
        k = this.hh(k, l, m, n, this.words[2], 3);
        n = this.hh(n, k, l, m, this.words[10], 9);
        m = this.hh(m, n, k, l, this.words[6], 11);
        l = this.hh(l, m, n, k, this.words[14], 15);
        k = this.hh(k, l, m, n, this.words[1], 3);
        n = this.hh(n, k, l, m, this.words[9], 9);
        m = this.hh(m, n, k, l, this.words[5], 11);
        l = this.hh(l, m, n, k, this.words[13], 15);
        k = this.hh(k, l, m, n, this.words[3], 3);
        n = this.hh(n, k, l, m, this.words[11], 9);
        m = this.hh(m, n, k, l, this.words[7], 11);
        l = this.hh(l, m, n, k, this.words[15], 15);
        // Adding the block's result back onto the previous state chains the blocks together.
        this.state[0] += k;
        this.state[1] += l;
        this.state[2] += m;
        this.state[3] += n;
    }

    /**
     * Per bit, picks c where b is 1 and d where b is 0, then rotates left by s; for s = 3, t >>>
     * 29 moves the top 3 bits to the bottom.
     */
    private int ff(int a, int b, int c, int d, int x, int s) {
        int t = a + (b & c | ~b & d) + x;
        return t >>> 32 - s | t << s;
    }

    /**
     * Per bit, takes the majority value of b, c and d.
     */
    private int gg(int a, int b, int c, int d, int x, int s) {
        int t = a + ((b | c) & d | b & c) + x + 1518500249;
        return t >>> 32 - s | t << s;
    }

    /**
     * Per bit, takes the parity of b, c and d.
     */
    private int hh(int a, int b, int c, int d, int x, int s) {
        int t = a + (b ^ c ^ d) + x + 1859775393;
        return t >>> 32 - s | t << s;
    }
}
