package expo.modules.inference.model

import java.io.IOException

/** Thrown when a staged model does not match its pinned size or SHA-256. */
class ModelIntegrityException(
  val asset: ModelAsset,
  val expected: String,
  val actual: String,
) : IOException("Integrity check failed for ${asset.fileName}: expected $expected, got $actual")
