// Stand-in for ZXing 1.6's Data Matrix DecodedBitStreamParser; hands on to the served parser.
package com.google.zxing.b.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.datamatrix.decoder.ParserBridge;

final class DecodedBitStreamParser {

    static DecoderResult decode(byte[] bytes) throws FormatException {
        return ParserBridge.decode(bytes);
    }
}
