// Stand-in for Compose's androidx.compose.ui.graphics.ImageBitmap, which no registry reached here
// serves: an image held as a platform Bitmap, with the conversions the app uses.
package androidx.compose.ui.graphics

import android.graphics.Bitmap

class ImageBitmap internal constructor(internal val bitmap: Bitmap)

fun Bitmap.asImageBitmap(): ImageBitmap = ImageBitmap(this)

fun ImageBitmap.asAndroidBitmap(): Bitmap = bitmap
