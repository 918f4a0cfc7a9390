package N

/** One capture, as callbacks receive it with its entries. */
class CaptureRecord(@JvmField val id: Int)
