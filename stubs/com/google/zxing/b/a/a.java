// Stand-in for ZXing 1.6's obfuscated Data Matrix bit-matrix parser; hands on to the served parser.
package com.google.zxing.b.a;

import com.google.zxing.FormatException;
import com.google.zxing.datamatrix.decoder.ParserBridge;

final class a {

    private final ParserBridge parser;

    a(com.google.zxing.common.b bits) throws FormatException {
        parser = new ParserBridge(bits.a());
    }

    // the version was read from these bits when the parser was made
    e a(com.google.zxing.common.b bits) {
        return new e(parser.getVersion());
    }

    byte[] a() throws FormatException {
        return parser.readCodewords();
    }
}
