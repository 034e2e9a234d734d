// Stand-ins for the camera and the microphone, devices this machine does not have: the camera
// makes colour bars that move on with every frame, the microphone is silent.
package uniffi.tern_mobile

object Camera {
    const val WIDTH = 128
    const val HEIGHT = 80
    private val bars = intArrayOf(0xE53935, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5, 0x8E24AA)

    /** One RGBA frame; [seq] shifts the bars, so no two frames in a row are the same. */
    fun capture(seq: Long): ByteArray {
        val px = ByteArray(WIDTH * HEIGHT * 4)
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
            val c = bars[(((x + seq * 2) / 22) % bars.size).toInt()]
            val i = (y * WIDTH + x) * 4
            px[i] = (c shr 16).toByte(); px[i + 1] = (c shr 8).toByte(); px[i + 2] = c.toByte(); px[i + 3] = -1
        }
        return px
    }
}

object Microphone {
    /** The input level, 0 to 1. */
    fun level(): Float = 0f
}
