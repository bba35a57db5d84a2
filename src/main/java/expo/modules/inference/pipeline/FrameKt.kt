package expo.modules.inference.pipeline

/**
 * FrameTimestamps always produces exactly this many sample times per clip.
 */
const val REQUIRED_FRAMES = 25
