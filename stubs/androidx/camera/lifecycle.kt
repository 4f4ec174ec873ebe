// Stand-in for CameraX's ProcessCameraProvider (no camera device here): binding starts the
// stand-in camera's frames, unbinding stops them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * Owner and selector are ignored, so destroying the lifecycle doesn't stop frames, unlike
     * CameraX.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        bound += useCases
        useCases.forEach { (it as? ImageAnalysis)?.bind() }
    }

    fun unbindAll() {
        bound.forEach { (it as? ImageAnalysis)?.unbind() }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
