// Stand-in for ZXing 1.6's QR DecodedBitStreamParser; hands on to the served parser.
package com.google.zxing.f.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.ParserBridge;

import java.util.Hashtable;

final class DecodedBitStreamParser {

    static DecoderResult decode(byte[] bytes, Version version, ErrorCorrectionLevel ecLevel, Hashtable hints) throws FormatException {
        return ParserBridge.decode(bytes, version.version, ecLevel.level, hints);
    }
}
