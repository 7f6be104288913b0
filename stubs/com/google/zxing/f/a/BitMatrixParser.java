// Stand-in for ZXing 1.6's QR BitMatrixParser; hands on to the served parser.
package com.google.zxing.f.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ParserBridge;

final class BitMatrixParser {

    private final ParserBridge parser;

    BitMatrixParser(BitMatrix bits) throws FormatException {
        parser = new ParserBridge(bits);
    }

    FormatInformation readFormatInformation() throws FormatException {
        // The FormatInformation built here carries only the error-correction level, unlike
        // ZXing's, which also holds the data mask.
        return new FormatInformation(new ErrorCorrectionLevel(parser.readErrorCorrectionLevel()));
    }

    Version readVersion() throws FormatException {
        return new Version(parser.readVersion());
    }

    byte[] readCodewords() throws FormatException {
        return parser.readCodewords();
    }
}
