package holders

/** A picture saved to a file; [value] is its Uri. */
class ImageFileResult(val value: Any?)
