/*
 * Runs update checks one at a time and publishes each result as UpdateState through a StateFlow.
 * check fetches version info, classifies it with updateRequirement, pins a forced result in
 * knownForce and the cache, then publishes READY. Any exception publishes ERROR that still carries
 * the last known forced policy, so a failed check does not clear a forced update. A dismissed
 * recommendation is remembered by versionCode for the life of this object.
 */
package com.alvoro.app.ui.update

import com.alvoro.app.data.VersionInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class UpdateCoordinator(
    private val installed: Long,
    private val fetchVersion: suspend () -> VersionInfo,
    private val cache: ForcedUpdateCache,
    private val now: () -> Long,
) {
    private val mutableState: MutableStateFlow<UpdateState>

    val state: StateFlow<UpdateState>

    private val mutex = Mutex()
    /**
     * Forced policy from the cache or the last successful check; null means no forced update is
     * known.
     */
    private var knownForce: VersionInfo?
    private var lastSuccess: Long? = null
    private var dismissedVersion: String? = null
    /**
     * Increases only on successful checks and is copied into every published state, so failures
     * keep the previous revision.
     */
    private var policyRevision = 0L

    init {
        // Only a cached policy that still forces an update for this build is kept.
        val stored = cache.read()?.takeIf { info ->
            runCatching { updateRequirement(info, installed) == UpdateRequirement.FORCE }.getOrDefault(false)
        }
        knownForce = stored
        // The initial state already carries FORCE when a stored policy survives, before any fetch.
        mutableState = MutableStateFlow(
            UpdateState(
                info = stored,
                requirement = if (stored != null) UpdateRequirement.FORCE else UpdateRequirement.NONE,
            ),
        )
        state = mutableState.asStateFlow()
    }

    suspend fun check(reason: CheckReason) {
        // tryLock, not lock: a check requested while another is running is dropped, not queued.
        if (!mutex.tryLock()) return
        try {
            val current = mutableState.value
            // A successful check from the last five seconds is reused unless the user retries.
            val skipSuccessfulCheck = reason != CheckReason.RETRY &&
                current.phase == UpdatePhase.READY &&
                lastSuccess?.let { now() - it }?.takeIf { value -> value >= 0L }?.let { value -> value < 5_000L } == true
            // The age must be non-negative: with lastSuccess 10_000, now 13_000 gives 3_000 and
            // skips, while now 16_000 or a clock moved back to 9_000 fetches again.
            if (skipSuccessfulCheck) return
            // A periodic check leaves the READY state in place while fetching; other reasons first
            // publish a state built only from knownForce.
            val keepCurrent = reason == CheckReason.PERIODIC && current.phase == UpdatePhase.READY
            if (!keepCurrent) {
                mutableState.value = UpdateState(
                    info = knownForce,
                    requirement = if (knownForce != null) UpdateRequirement.FORCE else UpdateRequirement.NONE,
                    revision = policyRevision,
                )
            }
            val info = fetchVersion()
            val requirement = updateRequirement(info, installed)
            val pinned = info.takeIf { requirement == UpdateRequirement.FORCE }
            knownForce = pinned
            // pinned is null unless the result is FORCE, so a non-forced result also overwrites
            // the stored policy.
            cache.write(pinned)
            // Set only after the cache write, so a write failure counts as a failed check and is
            // not reused.
            lastSuccess = now()
            policyRevision += 1
            mutableState.value = UpdateState(
                phase = UpdatePhase.READY,
                info = info,
                requirement = requirement,
                revision = policyRevision,
            )
        } catch (error: CancellationException) {
            // Publishes an error, then rethrows so cancellation still reaches the caller.
            fail("检查已中断，请重试。")
            throw error
        } catch (error: Exception) {
            // Also catches updateRequirement's IllegalArgumentException for malformed version
            // data.
            fail("暂时无法确认更新信息，请检查网络后重试。")
        } finally {
            // Reached only after tryLock succeeded, because the early return sits outside the try.
            mutex.unlock()
        }
    }

    private fun fail(message: String) {
        mutableState.value = UpdateState(
            phase = UpdatePhase.ERROR,
            info = knownForce,
            requirement = if (knownForce != null) UpdateRequirement.FORCE else UpdateRequirement.NONE,
            error = message,
            revision = policyRevision,
        )
    }

    /**
     * Only a READY recommendation can be dismissed, and only its versionCode is remembered.
     */
    fun dismissRecommendation() {
        val current = mutableState.value
        if (current.phase == UpdatePhase.READY && current.requirement == UpdateRequirement.RECOMMEND) {
            dismissedVersion = current.info?.versionCode
            mutableState.value = current.copy(requirement = UpdateRequirement.NONE)
        }
    }

    /**
     * A later check returning the same versionCode stays hidden, while a different versionCode
     * shows again.
     */
    fun shouldShowRecommendation(state: UpdateState): Boolean {
        return state.phase == UpdatePhase.READY &&
            state.requirement == UpdateRequirement.RECOMMEND &&
            state.info?.versionCode != dismissedVersion
    }
}
