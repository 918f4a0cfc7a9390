/*
 * State for one drawing target: the current texture and surface, which can be replaced, and
 * listeners whose SurfaceTarget is handed each new surface.
 */
package texture

import android.graphics.SurfaceTexture
import android.view.Surface

fun interface SurfaceTarget
{
    fun setSurface(surface: Surface)
}

class TextureListener(val controller: SurfaceTarget)

/** The current SurfaceTexture and its Surface, which every listener draws to. */
class SurfaceTextureHolder
{
    var surfaceTexture: SurfaceTexture? = null

    var surface: Surface? = null

    val listeners = ArrayList<TextureListener>()
}
