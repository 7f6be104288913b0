// Stand-in for ZXing 1.6's QR ErrorCorrectionLevel; holds the served ErrorCorrectionLevel.
package com.google.zxing.f.a;

final class ErrorCorrectionLevel {

    final com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level;

    ErrorCorrectionLevel(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level) {
        this.level = level;
    }
}
