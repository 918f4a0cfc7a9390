package futures

import android.view.Surface
import java.util.concurrent.Future

/** The future of a list of surfaces, read and timed out through its own future. */
class SurfaceListFuture(future: Future<List<Surface>>) : Future<List<Surface>> by future
