/*
 * Restarts the synchronizer's periodic fetch if one is active. It then runs and clears the
 * controller's pending callback, or flags cleanup as pending when no callback is set.
 */
package io.tormera.sdk

internal class CancelAndResetAction(private val controller: AdController) : () -> Unit {
  override fun invoke() {
    val synchronizer = controller.manifestSynchronizer
    synchronized(synchronizer.jobLock) {
      if (synchronizer.periodicJob != null) {
        synchronizer.logger.debug()
        synchronizer.periodicJob?.cancel()
        synchronizer.periodicJob = synchronizer.startPeriodicFetch()
      }
    }

    with(controller) {
        if(pendingCallback.get() == null){ cleanupPending.set(true) }
        else{
            // getAndSet clears the slot atomically, so only one caller can receive and run a given
            // callback.
            val pendingAction = pendingCallback.getAndSet(null)
            if (pendingAction != null) {
                logger.debug()
                pendingAction()
            }
        }
     }
    }
    }
