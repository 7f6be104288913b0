/*
 * Turns a grid of QR modules into a decoded result. The parser reads the version, error-correction
 * level and raw codewords from the grid, and the codewords are split into blocks. Each block is
 * Reed-Solomon corrected, and the data codewords of all blocks are joined and passed to the
 * bit-stream parser. The boolean-array entry points build a BitMatrix first, and the overloads
 * without a hashtable pass null.
 */
package com.google.zxing.f.a;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Hashtable;

public final class Decoder {
    private final ReedSolomonDecoder rsDecoder;

    public Decoder() {
        // QR codes use Reed-Solomon over the 256-element field, the same field for every version.
        this.rsDecoder = new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);
    }

    public DecoderResult decode(boolean[][] image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    /**
     * image must be square, since image.length sets both sides. A true image[y][x] becomes bit (x,
     * y), and hashtable goes to the parser unchanged.
     */
    public DecoderResult decode(boolean[][] image, Hashtable hashtable) throws ChecksumException, FormatException, NotFoundException {
        int length = image.length;
        BitMatrix bits = new BitMatrix(length);
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < length; x++) {
                if (image[y][x]) {
                    bits.set(x, y);
                }
            }
        }
        return decode(bits, hashtable);
    }

    public DecoderResult decode(BitMatrix bits) throws ChecksumException, FormatException, NotFoundException {
        return decode(bits, null);
    }

    /**
     * The version and the level are read once. Both go to the block split and again to the
     * parser, so the blocks and the final step agree.
     */
    public DecoderResult decode(BitMatrix bits, Hashtable hashtable) throws FormatException, ChecksumException {
        BitMatrixParser qrParser = new BitMatrixParser(bits);
        Version version = qrParser.readVersion();
        ErrorCorrectionLevel ecLevel = qrParser.readFormatInformation().getErrorCorrectionLevel();
        // Splits the interleaved codewords into per-block arrays, each holding its data codewords
        // followed by its error-correction codewords.
        DataBlock[] dataBlocks = DataBlock.getDataBlocks(qrParser.readCodewords(), version, ecLevel);
        // resultBytes holds only the leading data codewords of each block, concatenated in block
        // order.
        int totalBytes = 0;
        for (DataBlock dataBlock : dataBlocks) {
            totalBytes += dataBlock.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[totalBytes];
        int resultOffset = 0;
        // Blocks are written back to back; two blocks of 15 data codewords fill indices 0..14 and
        // 15..29.
        for (int blockIndex = 0; blockIndex < dataBlocks.length; blockIndex++) {
            DataBlock dataBlock = dataBlocks[blockIndex];
            byte[] codewords = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getNumDataCodewords();
            // Correction happens in place before copying, so only corrected data reach the parser.
            correctErrors(codewords, numDataCodewords);
            int writeIndex = resultOffset;
            for (int j = 0; j < numDataCodewords; j++) {
                resultOffset = writeIndex + 1;
                resultBytes[writeIndex] = codewords[j];
                writeIndex = resultOffset;
            }
            resultOffset = writeIndex;
        }
        return DecodedBitStreamParser.decode(resultBytes, version, ecLevel, hashtable);
    }

    private void correctErrors(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int[] codewordInts = new int[codewordBytes.length];
        for (int k = 0; k < codewordInts.length; k++) {
            // & 255 turns the signed byte into its unsigned value, so byte -1 becomes 255.
            codewordInts[k] = codewordBytes[k] & 255;
        }
        try {
            // The second argument is the count of error-correction codewords; 26 codewords with 16
            // data gives 10.
            this.rsDecoder.decode(codewordInts, codewordBytes.length - numDataCodewords);
            for (int k = 0; k < numDataCodewords; k++) {
                codewordBytes[k] = (byte) codewordInts[k];
            }
        } catch (ReedSolomonException e) {
            // A block with too many errors to correct surfaces as ChecksumException.
            throw ChecksumException.getChecksumInstance();
        }
    }
}
