package control

import configs.SurfaceConfig

/** Held while capture counters are updated; operation 21 waits for it. */
class CaptureLock

class ControllerEvent

/** The event that tells listeners of a new surface config. */
class ControllerTask(val surfaceConfig: SurfaceConfig)
