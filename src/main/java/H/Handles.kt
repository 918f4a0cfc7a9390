package H

import P0.ProviderLoader
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor

fun interface ExecutorHandle : Executor

/** The device's emoji font provider; [loader] loads the font from it. */
class FontProvider(@JvmField val loader: Any) {
    companion object {
        // The first provider that answers the font-load action, or null when there is none.
        fun find(context: Context): FontProvider? {
            val info = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .firstOrNull()?.providerInfo ?: return null
            return FontProvider(ProviderLoader(context, info.authority))
        }
    }
}
