// Stand-in for ZXing 1.6's QR Version; holds the served Version.
package com.google.zxing.f.a;

final class Version {

    final com.google.zxing.qrcode.decoder.Version version;

    Version(com.google.zxing.qrcode.decoder.Version version) {
        this.version = version;
    }
}
