// Public door into the package-private parts of the served ZXing Data Matrix decoder (split package),
// for the stand-ins in com.google.zxing.b.a.
package com.google.zxing.datamatrix.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

public final class ParserBridge {

    private final BitMatrixParser parser;

    public ParserBridge(BitMatrix bits) throws FormatException {
        parser = new BitMatrixParser(bits);
    }

    public Version getVersion() {
        return parser.getVersion();
    }

    public byte[] readCodewords() throws FormatException {
        return parser.readCodewords();
    }

    public static Object[] getDataBlocks(byte[] rawCodewords, Version version) {
        return DataBlock.getDataBlocks(rawCodewords, version);
    }

    public static int getNumDataCodewords(Object block) {
        return ((DataBlock) block).getNumDataCodewords();
    }

    public static byte[] getCodewords(Object block) {
        return ((DataBlock) block).getCodewords();
    }

    public static DecoderResult decode(byte[] bytes) throws FormatException {
        return DecodedBitStreamParser.decode(bytes);
    }
}
