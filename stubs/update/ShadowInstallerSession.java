// Part of the update stand-in (see UpdateServer): Robolectric's package installer session reports a commit to the
// status receiver without the result extras, so an app cannot tell success from failure. This session reports what
// the platform installer sends once the committed package is installed: the session id and STATUS_SUCCESS.
package com.gardato.arnavisensorconfigurator.stubs.update;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
      throw new SecurityException("OutputStream still open");
    }
    int sessionId = ReflectionHelpers.getField(this, "sessionId");
    Intent result = new Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
