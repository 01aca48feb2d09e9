/*
 * Throttles repeated work per owner object. A call is allowed once the interval has passed since
 * the owner's last allowed run, or at once when a given revision differs from the last one stored.
 * Weak maps keep owners collectable.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap

class UiDiscoveryGate(
  private val intervalNanos: Long,
  private val clock: () -> Long = System::nanoTime,
) {
  private val lastRuns = WeakHashMap<Any, Long>()
  private val revisions = WeakHashMap<Any, Int>()

  fun allow(owner: Any, revision: Int? = null): Boolean {
    val now = clock()
    val previous = lastRuns[owner]
    // A first revision counts as a change, because nothing is stored yet.
    val structureChanged = revision != null && revisions[owner] != revision
    if (revision != null) {
      revisions[owner] = revision
    }
    // With intervalNanos=100 and a last run at 50, a call at 120 is refused and a call at 150 is
    // allowed.
    if (!structureChanged && previous != null && now - previous < intervalNanos) {
      return false
    }
    lastRuns[owner] = now
    return true
  }

  // Discovery runs when throttling is off or a refresh happened; otherwise the gate decides, with a
  // fingerprint of root's children (identity and child count of each) as the revision.
  fun shouldDiscover(root: UIPanelAPI, throttle: Boolean, refreshed: Boolean): Boolean {
    var hash = 1
    for (child in root.getChildrenCopy()) hash = 31 * hash + System.identityHashCode(child) + ((child as? UIPanelAPI)?.getChildrenCopy()?.size ?: 0)
    return !throttle || refreshed || allow(root, hash)
  }
}
