/*
 * Collects up to three images for AppState.imageUris, either by shooting with the back camera
 * through a square-cropped CameraX preview or by choosing from the system photo picker. Compose
 * state drives the screen: the permission flag switches the square frame between a prompt and the
 * live preview. One DisposableEffect handles the status bar and refreshes permission on resume. A
 * second effect binds the preview and capture use cases whenever permission is present. Each shot
 * is saved as a JPEG in the cache directory and its file URI is appended; the third image, or any
 * gallery pick, calls onFinish.
 */
package com.alvoro.app.ui.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaActionSound
import android.net.Uri
import android.provider.Settings
import android.util.Rational
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alvoro.app.AppState
import com.alvoro.app.ui.theme.BrandBlue
import java.io.File

/** 自制相机预览 + 相册；返回键不改 [AppState.imageUris]。 */
@Composable
fun ScanScreen(onBack: () -> Unit, onFinish: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current grant and re-read on every ON_RESUME. Granting camera access in
    // system settings and returning flips this flag, which re-keys the camera effect below.
    var hasCamera by remember { mutableStateOf(hasCameraPermission(ctx)) }
    var showExplanation by rememberSaveable { mutableStateOf(false) }
    // Saved across configuration changes. Once the system request returns false, the prompt button
    // opens app settings instead of the explanation dialog.
    var deniedOnce by rememberSaveable { mutableStateOf(false) }
    // True while takePicture is in flight. It disables both the shutter and the gallery entry, and
    // is cleared by the capture callbacks and on resume.
    var captureBusy by remember { mutableStateOf(false) }
    var cameraReady by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    // Set to false on dispose, so capture callbacks that arrive after the screen has left delete
    // their file instead of updating state or showing a toast.
    var pageActive by remember { mutableStateOf(true) }
    var shotsThisSession by rememberSaveable { mutableIntStateOf(0) }

    // Remembered so the same instance is rebound each time the camera effect reruns and is the one
    // the shutter calls. The 1:1 crop ratio matches the square frame on screen.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
            .apply { setCropAspectRatio(Rational(1, 1)) }
    }
    // Created once and handed to AndroidView; the camera effect reads its surfaceProvider,
    // viewPort and display from this same instance.
    val previewView = remember {
        PreviewView(ctx).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Resolved once per screen instance. Both the bind listener and the dispose step read this one
    // future.
    val providerFuture = remember { ProcessCameraProvider.getInstance(ctx) }
    val mediaActionSound = remember { MediaActionSound() }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCamera = granted
        // A refusal records deniedOnce, which changes the prompt button's action and label.
        deniedOnce = !granted
    }
    // The picker caps the selection at three, and the take(3) call below enforces the same cap on
    // the list.
    val photosPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3)
    ) { uris ->
        if (uris.isNotEmpty()) {
            uris.forEach { uri ->
                try {
                    // Persisting read access keeps the content URIs readable later. A URI that
                    // cannot be persisted throws SecurityException, which is ignored, and that URI
                    // is still added.
                    ctx.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: SecurityException) {
                }
            }
            // A gallery pick replaces earlier shots instead of appending. For example, with two
            // shots taken, picking one photo leaves exactly one URI.
            AppState.imageUris.clear()
            AppState.imageUris.addAll(uris.take(3))
            shotsThisSession = 0
            onFinish()
        }
    }

    // Keyed only on lifecycleOwner, so it runs once per screen entry. Setting
    // isAppearanceLightStatusBars to false gives light status-bar icons over the dark background;
    // the flag is restored to true on dispose.
    DisposableEffect(lifecycleOwner) {
        pageActive = true
        val window = (ctx as? Activity)?.window
        if (window != null) WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                hasCamera = hasCameraPermission(ctx)
                // Clears any stuck busy flag so the shutter and gallery are usable again after
                // returning to the screen.
                captureBusy = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            pageActive = false
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Released here rather than in the camera effect because this effect outlives the
            // camera effect's reruns.
            mediaActionSound.release()
            if (window != null) WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        }
    }

    // Reruns when permission changes. Disposing the previous run sets its stop flag and unbinds
    // the camera before the next run binds again.
    DisposableEffect(hasCamera, lifecycleOwner) {
        // Captured by both the future listener and the posted runnable. It is checked at both
        // points because the effect can be disposed between the listener firing and the post
        // executing.
        var stop = false
        if (hasCamera) {
            val mainExecutor = ContextCompat.getMainExecutor(ctx)
            providerFuture.addListener({
                if (stop) return@addListener
                // Posting to the view defers the bind until the view is attached. viewPort can
                // still be null at that point, hence the fallback below.
                previewView.post {
                    if (stop) return@post
                    try {
                        val cameraProvider = providerFuture.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // The fallback is a square viewport at the display's rotation, so preview
                        // and capture still share a 1:1 crop.
                        val vp = previewView.viewPort
                            ?: ViewPort.Builder(Rational(1, 1), previewView.display.rotation).build()
                        imageCapture.targetRotation = previewView.display.rotation
                        cameraProvider.unbindAll()
                        // Binding preview and capture in one UseCaseGroup with a shared viewport
                        // makes the saved image cover the same area the preview shows.
                        cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            UseCaseGroup.Builder()
                                .addUseCase(preview)
                                .addUseCase(imageCapture)
                                .setViewPort(vp)
                                .build()
                        )
                        cameraReady = true
                        cameraError = null
                    } catch (_: Exception) {
                        cameraError = "相机启动失败，请返回重试"
                        cameraReady = false
                    }
                }
            }, mainExecutor)
        }
        onDispose {
            stop = true
            // runCatching covers get() throwing when the provider future failed.
            runCatching { providerFuture.get().unbindAll() }
            cameraReady = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF101820)).safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
            Text("扫描鉴宝", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp)
            Text("已选 ${AppState.imageUris.size} 张", color = Color.White, fontSize = 12.sp)
        }
        Spacer(Modifier.weight(1f))
        // The hint is picked by image count: 0 selects the first line, 1 the second, and 2 or more
        // the third, via coerceAtMost(2).
        Text(listOf("请将物件完整置于扫描框中", "请调整物件拍摄角度", "请拉近拍摄物件细节")[AppState.imageUris.size.coerceAtMost(2)], color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).aspectRatio(1f).clipToBounds().border(2.dp, Color.White, RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (!hasCamera) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(40.dp), tint = Color.White)
                    Spacer(Modifier.height(16.dp))
                    Text("相机仅用于拍摄鉴定图片。也可直接从相册选择。", color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Before any denial, this shows the explanation dialog; after a denial, it
                    // opens the app's details page in system settings.
                    Button(onClick = { if (deniedOnce) ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName))) else showExplanation = true }) { Text(if (deniedOnce) "前往设置授权相机" else "启用相机") }
                }
            } else { AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize().padding(2.dp)) }
            cameraError?.let { err -> Text(err, color = Color.White) }
        }
        Spacer(Modifier.height(12.dp))
        Text("仅拍摄框内画面 · 整体 / 角度 / 细节", color = Color(0xFFB6C5D2), fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 24.dp, vertical = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).clickable(enabled = !captureBusy) { photosPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = "相册", modifier = Modifier.size(36.dp), tint = BrandBlue)
                Spacer(Modifier.height(6.dp)); Text("相册", fontSize = 13.sp)
            }
            // The shutter is enabled only with permission, a bound camera and no capture in
            // flight; the gray fill mirrors the last two conditions.
            Box(modifier = Modifier.size(84.dp).clip(CircleShape).background(if (cameraReady && !captureBusy) BrandBlue else Color.Gray).clickable(enabled = hasCamera && cameraReady && !captureBusy) {
                if (captureBusy) return@clickable
                if (!cameraReady || !hasCamera) return@clickable
                captureBusy = true
                // A full set starts a new round. With three images, the next shot clears the list
                // and becomes 1/3.
                if (AppState.imageUris.size >= 3) {
                    AppState.imageUris.clear(); shotsThisSession = 0
                }
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
                // The millisecond timestamp gives each shot its own cache file name.
                val file = File(ctx.cacheDir, "alvoro_scan_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageSavedCallback {
                    // On success, the file URI is appended, and reaching exactly three images
                    // calls onFinish. If the screen has already left, the file is deleted and
                    // nothing is added.
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) { if (!pageActive) { file.delete(); return }; captureBusy = false; shotsThisSession++; AppState.imageUris.add(Uri.fromFile(file)); if (AppState.imageUris.size == 3) onFinish() }
                    // The output file is deleted on every error. The busy reset and toast happen
                    // only while the screen is still present.
                    override fun onError(exception: ImageCaptureException) { file.delete(); if (pageActive) { captureBusy = false; Toast.makeText(ctx, "拍照失败，请重试", Toast.LENGTH_SHORT).show() } }
                })
            }, contentAlignment = Alignment.Center) {
                if (captureBusy) CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White)
                else Icon(Icons.Default.CameraAlt, contentDescription = "拍照", modifier = Modifier.size(40.dp), tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${AppState.imageUris.size}/3", color = BrandBlue, fontSize = 20.sp)
                // Lets the user finish early with one or two images.
                if (AppState.imageUris.isNotEmpty()) TextButton(onClick = onFinish) { Text("完成") }
            }
        }
    }
    // Confirming closes the dialog, then launches the system permission request, whose result is
    // handled by permLauncher.
    if (showExplanation) AlertDialog(onDismissRequest = { showExplanation = false }, confirmButton = { TextButton(onClick = { showExplanation = false; permLauncher.launch(Manifest.permission.CAMERA) }) { Text("允许") } }, dismissButton = { TextButton(onClick = { showExplanation = false }) { Text("取消") } }, title = { Text("相机权限说明") }, text = { Text("需要相机权限以便在应用内自制拍摄并预览。") })
}

/**
 * Checks the camera grant directly. It is used for the initial value and on each resume.
 */
private fun hasCameraPermission(ctx: Context): Boolean = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
