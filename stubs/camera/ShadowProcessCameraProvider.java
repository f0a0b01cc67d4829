// Part of the stand-in camera (see StandInCamera): CameraX's process camera provider under Robolectric, where no
// camera hardware or Camera2 service exists. Binding hands the ImageAnalysis use case to the stand-in camera.
package com.gardato.arnavisensorconfigurator.stubs.camera;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {

  @Implementation
  protected Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) StandInCamera.bind((ImageAnalysis) useCase);
    }
    return null;
  }

  @Implementation
  protected void unbindAll() {
    StandInCamera.unbindAll();
  }

  /** ProcessCameraProvider.getInstance: the provider is ready at once, with the stand-in camera behind it. */
  @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion")
  public static class ShadowCompanion {
    @Implementation
    protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
      ProcessCameraProvider provider = ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance");
      return Futures.immediateFuture(provider);
    }
  }
}
