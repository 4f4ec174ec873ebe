// Stand-in for MediaPipe's task options (not served).
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
    class Builder {
        private var path = ""
        fun setModelAssetPath(path: String) = apply { this.path = path }
        /**
         * Builds even when no path was set, where MediaPipe's build throws for lack of a model.
         */
        fun build() = BaseOptions(path)
    }

    companion object {
        fun builder() = Builder()
    }
}
