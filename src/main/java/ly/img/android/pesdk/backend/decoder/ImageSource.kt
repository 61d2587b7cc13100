package ly.img.android.pesdk.backend.decoder

// The source of a row's background image; no design of this module gives one.
class ImageSource
