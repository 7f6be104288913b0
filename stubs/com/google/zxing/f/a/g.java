// Stand-in for ZXing 1.6's obfuscated QR format information (only its error-correction level is read).
package com.google.zxing.f.a;

final class g {

    private final f level;

    g(f level) {
        this.level = level;
    }

    f a() {
        return level;
    }
}
