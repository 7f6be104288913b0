// Stand-in for ZXing 1.6's QR FormatInformation (only its error-correction level is read).
package com.google.zxing.f.a;

final class FormatInformation {

    private final ErrorCorrectionLevel level;

    FormatInformation(ErrorCorrectionLevel level) {
        this.level = level;
    }

    ErrorCorrectionLevel getErrorCorrectionLevel() {
        return level;
    }
}
