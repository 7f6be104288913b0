// Stand-in for ZXing 1.6's obfuscated QR version; holds the served Version.
package com.google.zxing.f.a;

import com.google.zxing.qrcode.decoder.Version;

final class i {

    final Version version;

    i(Version version) {
        this.version = version;
    }
}
