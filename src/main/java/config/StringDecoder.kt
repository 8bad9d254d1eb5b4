package config

/**
 * Hands every text back exactly as it is given: the encoded texts in the code are not decoded here.
 */
object StringDecoder {
    fun decode(text: String): String = text
}
