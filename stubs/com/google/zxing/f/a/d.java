// Stand-in for ZXing 1.6's obfuscated QR bit-stream parser; hands on to the served parser.
package com.google.zxing.f.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.g;
import com.google.zxing.qrcode.decoder.ParserBridge;

import java.util.Hashtable;

final class d {

    static g a(byte[] bytes, i version, f ecLevel, Hashtable hints) throws FormatException {
        return new g(ParserBridge.decode(bytes, version.version, ecLevel.level, hints));
    }
}
