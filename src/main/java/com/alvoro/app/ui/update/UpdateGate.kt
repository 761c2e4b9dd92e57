/*
 * Gates the wrapped composable content behind a version check held by an UpdateCoordinator. Checks
 * run on resume, every 60 seconds while resumed, when internet returns, and on retry. The
 * coordinator's state decides whether the content is composed and whether an update dialog or a
 * version-check dialog sits on top of it. Store routes come from backend config only when an
 * update is recommended or forced, and they feed the update button.
 */
package com.alvoro.app.ui.update

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alvoro.app.BuildConfig
import com.alvoro.app.data.BackendClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val scope = rememberCoroutineScope()
    // remember has no keys, so the coordinator and its cache are built once per composition, using
    // the context seen at first composition.
    val coordinator = remember {
        UpdateCoordinator(
            installed = BuildConfig.VERSION_CODE.toLong(),
            fetchVersion = BackendClient::fetchVersion,
            cache = SharedPreferencesUpdateCache(context.applicationContext),
            now = SystemClock::elapsedRealtime
        )
    }
    val state by coordinator.state.collectAsState()
    var launchError by remember { mutableStateOf<String?>(null) }
    var stores by remember { mutableStateOf<Map<String, StoreRoute>>(emptyMap()) }
    var contentShown by remember { mutableStateOf(false) }
    // Once the content has been allowed, it stays composed.
    if (state.allowsUse) SideEffect { contentShown = true }
    // repeatOnLifecycle cancels this block when the screen leaves RESUMED and restarts it on the
    // next resume, so each resume checks at once and then every 60 seconds, with no checks while
    // paused.
    LaunchedEffect(lifecycle, coordinator) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            coordinator.check(CheckReason.RESUME)
            while (true) {
                delay(60_000)
                coordinator.check(CheckReason.PERIODIC)
            }
        }
    }
    DisposableEffect(lifecycle, coordinator) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Starts false and remembers the last report, so only a change from no internet to
            // internet triggers a check; repeated capability callbacks while connected do not.
            private var hasInternet = false
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                val connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (connected && !hasInternet) {
                    scope.launch {
                        // The callback can fire while paused, so the network check follows the
                        // same resumed-only rule as the periodic loop.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            coordinator.check(CheckReason.NETWORK)
                        }
                    }
                }
                hasInternet = connected
            }

            override fun onLost(network: Network) {
                hasInternet = false
            }
        }
        // A failed registration is kept as a flag instead of thrown; network-triggered checks then
        // never happen, and onDispose skips unregistering.
        val registered = runCatching {
            connectivity.registerDefaultNetworkCallback(callback)
        }.isSuccess
        onDispose {
            // Only unregister a callback that was registered; failures are ignored.
            if (registered) runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }
    val updateInfo = state.info
    // Reruns whenever the offered version code or the state revision changes, and clears any
    // earlier launch error first.
    LaunchedEffect(updateInfo?.versionCode, state.revision) {
        launchError = null
        // With no update info or no requirement, the fetch is skipped and earlier store routes are
        // kept.
        if (state.info == null || state.requirement == UpdateRequirement.NONE) return@LaunchedEffect
        // The store configuration is optional; any failure leaves the update dialog as it is.
        try {
            // A missing or non-string value becomes an empty string for parseStoreConfig.
            val config = BackendClient.fetchConfig()["app_store_config"] as? String
            stores = parseStoreConfig(config ?: "")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or a key change actually
            // stops the effect instead of being swallowed by the catch below.
            throw e
        } catch (_: Exception) {
            // Keep the previous store routes.
        }
    }
    // If the context is not an Activity, this does nothing; the trailing Unit makes both lambdas
    // () -> Unit.
    val closeApplication = {
        (context as? Activity)?.finishAndRemoveTask()
        Unit
    }
    val retryCheck = {
        launchError = null
        scope.launch { coordinator.check(CheckReason.RETRY) }
        Unit
    }
    Box(
        Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // Keep the already-composed application below dialogs, and do not compose it
        // until allowsUse proves no force update is required.
        if (contentShown || state.allowsUse) content()
        val force = state.requirement == UpdateRequirement.FORCE
        val info = state.info
        // A forced update always shows the dialog; a recommended one shows only while
        // shouldShowRecommendation allows it.
        if (info != null && (force || coordinator.shouldShowRecommendation(state))) {
            val store = resolveStore(stores)
            UpdateDialog(
                info = info,
                storeName = store?.name,
                force = force,
                checking = state.phase == UpdatePhase.CHECKING,
                error = launchError ?: state.error,
                onUpdate = {
                    if (!launchUpdate(store?.uri, info.downloadUrl) {
                            openUpdateUri(context, it)
                        }
                    ) {
                        // When launchUpdate reports failure, this local message takes precedence
                        // over the coordinator's error in the dialog.
                        launchError = "暂时无法打开更新地址。请重试，或点“重新检查”获取最新地址。"
                    } else if (!force) {
                        // Only a recommendation is dismissed after a successful launch; a forced
                        // dialog stays up.
                        coordinator.dismissRecommendation()
                    }
                },
                onRetry = retryCheck,
                onExit = closeApplication,
                onDismiss = { coordinator.dismissRecommendation() }
            )
        } else if (state.phase != UpdatePhase.READY) {
            // With no update dialog and a phase other than READY, this dialog shows the running
            // check or its error.
            VersionCheckDialog(
                checking = state.phase == UpdatePhase.CHECKING,
                error = state.error,
                onRetry = retryCheck,
                onExit = closeApplication
            )
        }
    }
}
