package bridge

import kotlinx.coroutines.channels.Channel
import java.util.ArrayList

class MapListCoroutine(private val items: ArrayList<Any?>, private val resultChannel: Channel<Int>) {

    // Receives one result from the channel for each item
    suspend operator fun invoke(): ArrayList<Any?> {
        val results = ArrayList<Any?>(items.size)
        // Only the item count is used; each receive suspends until a value arrives.
        for (i in items.indices) {
            results.add(resultChannel.receive())
        }
        return results
    }
}
