// Stand-in for ZXing 1.6's Data Matrix BitMatrixParser; hands on to the served parser.
package com.google.zxing.b.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.decoder.ParserBridge;

final class BitMatrixParser {

    private final ParserBridge parser;

    BitMatrixParser(BitMatrix bits) throws FormatException {
        parser = new ParserBridge(bits);
    }

    // the version was read from these bits when the parser was made
    Version readVersion(BitMatrix bits) {
        return new Version(parser.getVersion());
    }

    byte[] readCodewords() throws FormatException {
        return parser.readCodewords();
    }
}
