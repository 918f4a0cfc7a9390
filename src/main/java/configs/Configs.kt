package configs

class SurfaceConfig

class CaptureRequestConfig
