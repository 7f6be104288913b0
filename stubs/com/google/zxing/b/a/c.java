// Stand-in for ZXing 1.6's obfuscated Data Matrix bit-stream parser; hands on to the served parser.
package com.google.zxing.b.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.g;
import com.google.zxing.datamatrix.decoder.ParserBridge;

final class c {

    static g a(byte[] bytes) throws FormatException {
        return new g(ParserBridge.decode(bytes));
    }
}
