// Stand-in for ZXing 1.6's Data Matrix Version; holds the served Version.
package com.google.zxing.b.a;

final class Version {

    final com.google.zxing.datamatrix.decoder.Version version;

    Version(com.google.zxing.datamatrix.decoder.Version version) {
        this.version = version;
    }
}
