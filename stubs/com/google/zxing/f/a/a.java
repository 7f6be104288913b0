// Stand-in for ZXing 1.6's obfuscated QR bit-matrix parser; hands on to the served parser.
package com.google.zxing.f.a;

import com.google.zxing.FormatException;
import com.google.zxing.qrcode.decoder.ParserBridge;

final class a {

    private final ParserBridge parser;

    a(com.google.zxing.common.b bits) throws FormatException {
        parser = new ParserBridge(bits.a());
    }

    // format information
    g a() throws FormatException {
        return new g(new f(parser.readErrorCorrectionLevel()));
    }

    // version
    i b() throws FormatException {
        return new i(parser.readVersion());
    }

    byte[] c() throws FormatException {
        return parser.readCodewords();
    }
}
