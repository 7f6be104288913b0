// Stand-in for ZXing 1.6's obfuscated QR error-correction level; holds the served ErrorCorrectionLevel.
package com.google.zxing.f.a;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

final class f {

    final ErrorCorrectionLevel level;

    f(ErrorCorrectionLevel level) {
        this.level = level;
    }
}
