package com.quanetia.android.biometric.syvazo56;

/**
 * The name ZKSyvaZoService uses for FaceAuthHelper: all of its static helpers (licence, file,
 * buffer-size and context calls) are FaceAuthHelper's, reached through this name.
 */
public final class LicenseUtil extends FaceAuthHelper {
    private LicenseUtil() {
    }
}
