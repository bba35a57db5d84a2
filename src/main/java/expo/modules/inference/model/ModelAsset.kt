package expo.modules.inference.model

/**
 * The model assets bundled for the ML pipeline.
 *
 * `sha256` is the trusted pin a staged file is checked against, together with
 * `expectedBytes`; adding a model is one entry here.
 */
enum class ModelAsset(
  val fileName: String,
  val version: String,
  val sha256: String,
  val expectedBytes: Long,
) {
  /**
   * Staging throws ModelIntegrityException unless the bundled file matches both sha256 and
   * expectedBytes, so changing a model's bytes means updating both here.
   */
  VALIDATION(
    fileName = "model_executorch_0_6_0.pte",
    version = "3.0.0",
    sha256 = "fed5750bc3414cf8682b6c7a6808170612a040b538b62a3dacaaee4ed8c9e5ea",
    expectedBytes = 9_042_180,
  ),

  INFERENCE(
    fileName = "v1_multiple_interpolation.pte",
    version = "1.0.0",
    sha256 = "a1045d91d1b36283cb8c8bcd35008b43400ef0295d991835a070e6f5c86f146c",
    expectedBytes = 43_146_756,
  ),
}
