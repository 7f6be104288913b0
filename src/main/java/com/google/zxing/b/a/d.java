package com.google.zxing.b.a;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.g;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class d {

    private final com.google.zxing.common.reedsolomon.c a_3;

    public d() {
        this.a_3 = new com.google.zxing.common.reedsolomon.c(com.google.zxing.common.reedsolomon.a.b);
    }

    /**
     * Treats image as square, with image.length used for both sides. A true image[y][x] becomes
     * bit (x, y).
     */
    public g a(boolean[][] image) throws FormatException, ChecksumException {
        int length = image.length;
        com.google.zxing.common.b bits = new com.google.zxing.common.b(length);
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < length; x++) {
                if (image[y][x]) {
                    bits.b(x, y);
                }
            }
        }
        return a(bits);
    }

    public g a(com.google.zxing.common.b bits) throws FormatException, ChecksumException {
        a matrixParser = new a(bits);
        e readFormatInformation = matrixParser.a(bits);
        b[] dataBlocks = b.a(matrixParser.a(), readFormatInformation);
        // resultBytes is sized to the sum of every block's a() count. Only that many leading
        // codewords of each block are kept, in block order.
        int totalBytes = 0;
        for (b dataBlock : dataBlocks) {
            totalBytes += dataBlock.a();
        }
        byte[] resultBytes = new byte[totalBytes];
        int resultOffset = 0;
        for (int blockIndex = 0; blockIndex < dataBlocks.length; blockIndex++) {
            b dataBlock2 = dataBlocks[blockIndex];
            byte[] codewords = dataBlock2.b();
            int numDataCodewords = dataBlock2.a();
            a(codewords, numDataCodewords);
            // Writes one byte per step and leaves resultOffset just past this block. For example,
            // two blocks of 3 fill indices 0-2, then 3-5.
            int writeIndex = resultOffset;
            for (int j = 0; j < numDataCodewords; j++) {
                resultOffset = writeIndex + 1;
                resultBytes[writeIndex] = codewords[j];
                writeIndex = resultOffset;
            }
            resultOffset = writeIndex;
        }
        return c.a(resultBytes);
    }

    /**
     * Bytes are masked to 0..255 before a_3.a. The second argument is the trailing count, e.g. 26
     * codewords with 16 data gives 10. Only the first numDataCodewords are written back, and
     * ReedSolomonException is rethrown as ChecksumException.
     */
    private void a(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int[] codewordInts = new int[codewordBytes.length];
        for (int i = 0; i < codewordInts.length; i++) {
            codewordInts[i] = codewordBytes[i] & 255;
        }
        try {
            this.a_3.a(codewordInts, codewordBytes.length - numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                codewordBytes[i] = (byte) codewordInts[i];
            }
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }
}
