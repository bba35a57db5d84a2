package expo.modules.inference.pipeline

/**
 * A single detection, normalized across output formats.
 *
 * v1 carries only the class id.
 */
internal data class Detection(val classId: Int)
