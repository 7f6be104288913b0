/*
 * Decodes a Data Matrix symbol from a square module grid. The version and codewords are read,
 * split into data blocks, and each block is error-corrected with Reed-Solomon over the Data Matrix
 * 256-element field. The data codewords of all blocks are then joined and passed to
 * DecodedBitStreamParser. An uncorrectable block surfaces as ChecksumException.
 */
package com.google.zxing.b.a;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class Decoder {

    private final ReedSolomonDecoder rsDecoder;

    public Decoder() {
        // One Reed-Solomon decoder is reused across decode calls, and its field limits symbols to
        // 8-bit values.
        this.rsDecoder = new ReedSolomonDecoder(GenericGF.DATA_MATRIX_FIELD_256);
    }

    public DecoderResult decode(boolean[][] image) throws FormatException, ChecksumException {
        // Only image.length is read, so the array must be square. image[y][x] is row y, column x,
        // and true sets the module at (x, y).
        int length = image.length;
        BitMatrix bits = new BitMatrix(length);
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < length; x++) {
                if (image[y][x]) {
                    bits.set(x, y);
                }
            }
        }
        return decode(bits);
    }

    public DecoderResult decode(BitMatrix bits) throws FormatException, ChecksumException {
        BitMatrixParser matrixParser = new BitMatrixParser(bits);
        Version version = matrixParser.readVersion(bits);
        DataBlock[] dataBlocks = DataBlock.getDataBlocks(matrixParser.readCodewords(), version);
        // resultBytes is sized to the sum of every block's getNumDataCodewords() count. Only that many leading
        // codewords of each block are kept, in block order.
        int totalBytes = 0;
        for (DataBlock dataBlock : dataBlocks) {
            totalBytes += dataBlock.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[totalBytes];
        int resultOffset = 0;
        for (int blockIndex = 0; blockIndex < dataBlocks.length; blockIndex++) {
            DataBlock dataBlock = dataBlocks[blockIndex];
            byte[] codewords = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getNumDataCodewords();
            // Corrects the block's codeword array in place, so the copy below reads the fixed
            // values.
            correctErrors(codewords, numDataCodewords);
            // Appends each block's data codewords after the previous block's; e.g. blocks with 5
            // and 3 data codewords fill indexes 0-4, then 5-7, of an 8-byte result.
            int writeIndex = resultOffset;
            for (int j = 0; j < numDataCodewords; j++) {
                resultOffset = writeIndex + 1;
                resultBytes[writeIndex] = codewords[j];
                writeIndex = resultOffset;
            }
            resultOffset = writeIndex;
        }
        return DecodedBitStreamParser.decode(resultBytes);
    }

    /**
     * Bytes are masked to 0..255 before rsDecoder.decode. The second argument is the trailing count, e.g. 26
     * codewords with 16 data gives 10. Only the first numDataCodewords are written back, and
     * ReedSolomonException is rethrown as ChecksumException.
     */
    private void correctErrors(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int[] codewordInts = new int[codewordBytes.length];
        for (int i = 0; i < codewordInts.length; i++) {
            // Masking turns signed bytes into field elements, e.g. (byte) 0xC8, which reads as
            // -56, becomes 200.
            codewordInts[i] = codewordBytes[i] & 255;
        }
        try {
            this.rsDecoder.decode(codewordInts, codewordBytes.length - numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                codewordBytes[i] = (byte) codewordInts[i];
            }
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }
}
