package com.google.zxing.f.a;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Hashtable;

public final class e {
    private final com.google.zxing.common.reedsolomon.c a_3;

    public e() {
        this.a_3 = new com.google.zxing.common.reedsolomon.c(com.google.zxing.common.reedsolomon.a.a);
    }

    /**
     * Same as the two-argument form with a null hashtable.
     */
    public com.google.zxing.common.g a(boolean[][] image) throws ChecksumException, FormatException, NotFoundException {
        return a(image, null);
    }

    /**
     * image must be square, since image.length sets both sides. A true image[y][x] becomes bit (x,
     * y), and hashtable goes to d.a unchanged.
     */
    public com.google.zxing.common.g a(boolean[][] image, Hashtable hashtable) throws ChecksumException, FormatException, NotFoundException {
        int length = image.length;
        com.google.zxing.common.b bits = new com.google.zxing.common.b(length);
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < length; x++) {
                if (image[y][x]) {
                    bits.b(x, y);
                }
            }
        }
        return a(bits, hashtable);
    }

    public com.google.zxing.common.g a(com.google.zxing.common.b bits) throws ChecksumException, FormatException, NotFoundException {
        return a(bits, null);
    }

    /**
     * The values from qrParser.b() and qrParser.a().a() are read once. Both go to b.a for
     * splitting and again to d.a, so the blocks and the final step agree.
     */
    public com.google.zxing.common.g a(com.google.zxing.common.b bits, Hashtable hashtable) throws FormatException, ChecksumException {
        a qrParser = new a(bits);
        i readEcLevel = qrParser.b();
        f version = qrParser.a().a();
        b[] dataBlocks = b.a(qrParser.c(), readEcLevel, version);
        // resultBytes holds only the leading a() codewords of each block, concatenated in block
        // order.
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
            // One byte per step. Two blocks of 4 data codewords fill indices 0-3, then 4-7,
            // leaving resultOffset at 8.
            int writeIndex = resultOffset;
            for (int j = 0; j < numDataCodewords; j++) {
                resultOffset = writeIndex + 1;
                resultBytes[writeIndex] = codewords[j];
                writeIndex = resultOffset;
            }
            resultOffset = writeIndex;
        }
        return d.a(resultBytes, readEcLevel, version, hashtable);
    }

    /**
     * Bytes are masked to 0..255 so that negative Java bytes are not passed on. The second
     * argument is codewords minus data, e.g. 44 with 34 data gives 10. Only data bytes are written
     * back, and ReedSolomonException becomes ChecksumException.
     */
    private void a(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int[] codewordInts = new int[codewordBytes.length];
        for (int k = 0; k < codewordInts.length; k++) {
            codewordInts[k] = codewordBytes[k] & 255;
        }
        try {
            this.a_3.a(codewordInts, codewordBytes.length - numDataCodewords);
            for (int k = 0; k < numDataCodewords; k++) {
                codewordBytes[k] = (byte) codewordInts[k];
            }
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }
}
