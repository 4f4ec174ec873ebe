package com.brimelix.remote.hand;

import android.content.res.AssetManager;
import java.io.FileNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** The app's assets without the hand model: opening it fails as a missing asset does. */
@Implements(AssetManager.class)
public class NoHandModel extends ShadowArscAssetManager14 {
  @Implementation
  protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
    if (name.equals("hand_landmarker.task")) throw new FileNotFoundException(name);
    return ShadowArscAssetManager14.nativeOpenAsset(ptr, name, mode);
  }
}
