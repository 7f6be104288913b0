// Stand-in for ZXing 1.6's obfuscated Data Matrix version; holds the served Version.
package com.google.zxing.b.a;

import com.google.zxing.datamatrix.decoder.Version;

final class e {

    final Version version;

    e(Version version) {
        this.version = version;
    }
}
