/*
 * Checks that ExecutionState ties each end to the handle that begin returned, so a stale handle
 * from before forceIdle leaves the newer run busy. It also checks that dispose is final: later end
 * and forceIdle calls do not reopen the state, and begin fails with CANCELLED.
 */
package expo.modules.inference

import expo.modules.inference.pipeline.PipelineError
import expo.modules.inference.pipeline.PipelineException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExecutionStateTest {
  private val state = ExecutionState()

  @Test
  fun anEndFromAnOlderRunChangesNothing() {
    val old = state.begin(ExecutionPhase.VALIDATING, "a")
    state.forceIdle()
    state.begin(ExecutionPhase.INFERRING, "a")
    state.end(old)
    assertEquals(ExecutionPhase.INFERRING, state.currentPhase)
    assertEquals(PipelineError.BUSY, assertThrows(PipelineException::class.java) { state.begin(ExecutionPhase.VALIDATING, "b") }.error)
  }

  @Test
  fun afterDisposeEveryBeginIsRefused() {
    val run = state.begin(ExecutionPhase.VALIDATING, "a")
    state.dispose()
    state.end(run)
    state.forceIdle()
    assertEquals(PipelineError.CANCELLED, assertThrows(PipelineException::class.java) { state.begin(ExecutionPhase.VALIDATING, "a") }.error)
    assertEquals(ExecutionPhase.DISPOSED, state.currentPhase)
  }
}
