// Part of the update stand-in (see UpdateServer): Robolectric's default SigningInfo shadow ignores the signing details
// the platform collected from an APK. With this empty shadow in its place SigningInfo runs its own code, so
// getPackageArchiveInfo(GET_SIGNING_CERTIFICATES) reports the APK's real signers.
package com.gardato.arnavisensorconfigurator.stubs.update;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowRealSigningInfo {}
