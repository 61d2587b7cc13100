/*
 * A mutable list holding the given strings in order.
 */
package ly.img.android.pesdk.backend.text_design.type

class Words(vararg words: String) : ArrayList<String>(words.asList())
