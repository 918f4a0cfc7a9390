package capture

import preview.PreviewController
import preview.PreviewRequest

/** Kind 2: a closed preview request's output is dropped from its controller and registry. */
class SurfaceProvider(val kind: Int, val controller: PreviewController, val request: PreviewRequest)
{
    fun accept(event: Any?)
    {
        if (kind == 2)
        {
            controller.surfaceOutputs.remove(request)?.let { controller.surfaceRegistry.outputSurfaces.remove(it) }
        }
    }
}
