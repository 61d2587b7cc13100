package ly.img.android.pesdk.backend.model.config

// A font family that the system has, such as "sans-serif".
class FontAsset(val fontFamily: String)
