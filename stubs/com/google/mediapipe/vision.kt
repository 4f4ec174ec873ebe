// Stand-in for MediaPipe's running mode (not served).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { LIVE_STREAM }
