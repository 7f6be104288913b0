// Public door into the package-private parts of the served ZXing QR decoder (split package),
// for the stand-ins in com.google.zxing.f.a.
package com.google.zxing.qrcode.decoder;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import java.util.Map;

public final class ParserBridge {

    private final BitMatrixParser parser;

    public ParserBridge(BitMatrix bits) throws FormatException {
        parser = new BitMatrixParser(bits);
    }

    public Version readVersion() throws FormatException {
        return parser.readVersion();
    }

    public ErrorCorrectionLevel readErrorCorrectionLevel() throws FormatException {
        return parser.readFormatInformation().getErrorCorrectionLevel();
    }

    public byte[] readCodewords() throws FormatException {
        return parser.readCodewords();
    }

    public static Object[] getDataBlocks(byte[] rawCodewords, Version version, ErrorCorrectionLevel ecLevel) {
        return DataBlock.getDataBlocks(rawCodewords, version, ecLevel);
    }

    public static int getNumDataCodewords(Object block) {
        return ((DataBlock) block).getNumDataCodewords();
    }

    public static byte[] getCodewords(Object block) {
        return ((DataBlock) block).getCodewords();
    }

    public static DecoderResult decode(byte[] bytes, Version version, ErrorCorrectionLevel ecLevel,
                                       Map<DecodeHintType, ?> hints) throws FormatException {
        return DecodedBitStreamParser.decode(bytes, version, ecLevel, hints);
    }
}
