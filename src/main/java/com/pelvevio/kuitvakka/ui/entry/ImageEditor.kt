/*
 * Provides a full-screen editor that previews an image, runs rotate, high-contrast and crop edits
 * on it through ImageUtils, and returns the URI through onDone or exits through onCancel.
 * ImageEditor owns every piece of state: the URI, a reload counter, the crop mode flag, a
 * normalized crop rectangle and the measured preview size. CropOverlay draws that rectangle and
 * reports drags back through onRectChange. Applying a crop reads the image's pixel size, maps the
 * normalized rectangle into image pixels using the preview size, and bumps the counter so the
 * preview reloads.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelvevio.kuitvakka.util.ImageUtils

@Composable
fun ImageEditor(
    uri: Uri,
    onDone: (Uri) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Remembered without a key, so if the caller later passes a different uri, the editor keeps
    // the first one. Edits never reassign it, so every edit works on the same URI.
    var currentUri by remember { mutableStateOf(uri) }
    // This key forces AsyncImage to reload from disk after an edit
    var key by remember { mutableIntStateOf(0) } 
    
    var isCropMode by remember { mutableStateOf(false) }
    // Each side is a fraction of the preview box, from 0 at the left or top to 1 at the right or
    // bottom. It survives leaving crop mode, so reopening crop shows the last rectangle.
    var cropRect by remember { mutableStateOf(Rect(0.1f, 0.1f, 0.9f, 0.9f)) } // Normalized 0f..1f
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the preview all the height above the toolbar. The overlay fills this
        // same box, so containerSize is the area that the normalized rect is measured against.
        Box(
            modifier = Modifier
                .weight(1f)
                .onGloballyPositioned { containerSize = it.size },
            contentAlignment = Alignment.TopStart
        ) {
            // Using key to force reload when image is edited
            AsyncImage(
                model = "$currentUri?key=$key",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            if (isCropMode) {
                CropOverlay(
                    rect = cropRect,
                    onRectChange = { cropRect = it }
                )
            }

            // Placed after the overlay so it is drawn above it and still receives taps while
            // cropping.
            IconButton(
                onClick = onCancel,
                modifier = Modifier.statusBarsPadding().padding(16.dp).align(Alignment.TopStart)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            ) {
                Icon(Icons.Default.Close, "Cancel", tint = Color.White)
            }
        }

        // Toolbar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black.copy(alpha = 0.8f)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (!isCropMode) {
                    // The URI does not change after the edit, so key++ is what makes the preview
                    // show the new result.
                    IconButton(onClick = { 
                        ImageUtils.rotateImage(context, currentUri, 90f)
                        key++ 
                    }) {
                        Icon(Icons.Default.RotateRight, "Rotate 90", tint = Color.White)
                    }
                    
                    IconButton(onClick = { 
                        ImageUtils.applyHighContrast(context, currentUri)
                        key++
                    }) {
                        Icon(Icons.Default.BlurOn, "High Contrast", tint = Color.Cyan)
                    }

                    IconButton(onClick = { isCropMode = true }) {
                        Icon(Icons.Default.Crop, "Crop", tint = Color.White)
                    }
                } else {
                    // Only leaves crop mode and keeps cropRect, so nothing is written to the
                    // image.
                    TextButton(onClick = { isCropMode = false }) {
                        Text("Cancel", color = Color.White)
                    }
                    
                    Button(onClick = {
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        context.contentResolver.openInputStream(currentUri)?.use { 
                            // With inJustDecodeBounds set, only the size is read into options, and
                            // no bitmap is allocated.
                            BitmapFactory.decodeStream(it, null, options)
                        }
                        
                        val imgWidth = options.outWidth
                        val imgHeight = options.outHeight
                        
                        if (imgWidth > 0 && imgHeight > 0) {
                            // The rect is a fraction of the editor area, where the image is
                            // fitted and centred, so it is mapped through the shown image's scale
                            // and offset; cropImage clamps what falls on the empty bands.
                            val scale = minOf(containerSize.width / imgWidth.toFloat(), containerSize.height / imgHeight.toFloat())
                            // The leftover space on each side of the fitted image. For a 4000×3000
                            // image in a 1000×800 area, scale is min(0.25, 0.2667) = 0.25, so
                            // offsetX = 0 and offsetY = (800 − 750) / 2 = 25.
                            val offsetX = (containerSize.width - imgWidth * scale) / 2
                            val offsetY = (containerSize.height - imgHeight * scale) / 2
                            val left = (containerSize.width * cropRect.left - offsetX) / scale
                            // In that 1000×800 case with the initial rect, top = (80 − 25) / 0.25
                            // = 220 and left = 100 / 0.25 = 400.
                            val top = (containerSize.height * cropRect.top - offsetY) / scale
                            val right = (containerSize.width * cropRect.right - offsetX) / scale
                            val bottom = (containerSize.height * cropRect.bottom - offsetY) / scale
                            
                            // For a 4000×3000 image filling a 1000×750 area with the initial
                            // rect, this passes 400, 300, 3600 and 2700.
                            ImageUtils.cropImage(context, currentUri, left, top, right, bottom)
                            // Only reached when a positive size was read. Crop mode closes below
                            // either way, so a failed read simply ends cropping.
                            key++
                        }
                        isCropMode = false
                    }) {
                        Text("Apply Crop")
                    }
                }
                
                // Hidden in crop mode, so a pending rectangle must be applied or cancelled before
                // the URI can be returned.
                if (!isCropMode) {
                    Button(
                        onClick = { onDone(currentUri) },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Text("Done")
                    }
                }
            }
        }
    }
}

/**
 * Draws the normalized rect over the whole box and turns drags into new normalized rects. A drag
 * anywhere moves all four edges together, and the corner circles are drawn only.
 */
@Composable
fun CropOverlay(
    rect: Rect,
    onRectChange: (Rect) -> Unit
) {
    // A simple overlay with a draggable rectangle
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Only this overlay changes the rect while it is shown, so the rect it was composed
                // with is kept here and each drag event builds on the one before, even when several
                // arrive before the next recomposition.
                var currentRect = rect
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Divides the pixel drag by the overlay's size, so the change is in the same
                    // 0..1 units as the rect.
                    val dx = dragAmount.x / size.width
                    val dy = dragAmount.y / size.height
                    
                    // The upper bound keeps left at least 0.1 short of right. coerceIn needs min
                    // <= max, and currentRect.right - 0.1f never goes below 0 because right is
                    // always at least 0.1 here.
                    val newLeft = (currentRect.left + dx).coerceIn(0f, currentRect.right - 0.1f)
                    // When an edge hits a border, that edge stops but the opposite one keeps
                    // moving, so the rect shrinks instead of sliding. For example, from left 0.1
                    // and right 0.9, a dx of −0.2 gives left 0 and right 0.7.
                    val newTop = (currentRect.top + dy).coerceIn(0f, currentRect.bottom - 0.1f)
                    // newLeft is at most right − 0.1, which is at most 0.9, so this lower bound
                    // never exceeds 1 and coerceIn has a valid range.
                    val newRight = (currentRect.right + dx).coerceIn(newLeft + 0.1f, 1f)
                    val newBottom = (currentRect.bottom + dy).coerceIn(newTop + 0.1f, 1f)
                    
                    currentRect = Rect(newLeft, newTop, newRight, newBottom)
                    // Updates the parent, which recomposes the Canvas with the new rect. The
                    // gesture loop keeps using currentRect.
                    onRectChange(currentRect)
                }
            }
    ) {
        // The rect is stored in fractions, so each redraw scales it back to this canvas's pixel
        // size.
        val strokeWidth = 2.dp.toPx()
        val r = Rect(
            left = rect.left * size.width,
            top = rect.top * size.height,
            right = rect.right * size.width,
            bottom = rect.bottom * size.height
        )
        
        // Draw border
        drawRect(
            color = Color.White,
            topLeft = r.topLeft,
            size = r.size,
            style = Stroke(width = strokeWidth)
        )
        
        // Draw handles (simplified)
        val handleSize = 10.dp.toPx()
        // Each circle is centred on a corner of the pixel rect, with a radius of half of 10 dp.
        drawCircle(Color.White, handleSize / 2, r.topLeft)
        drawCircle(Color.White, handleSize / 2, r.topRight)
        drawCircle(Color.White, handleSize / 2, r.bottomLeft)
        drawCircle(Color.White, handleSize / 2, r.bottomRight)
    }
}
