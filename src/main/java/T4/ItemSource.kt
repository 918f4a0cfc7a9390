package T4

import app.dispatch.Item

fun interface ItemSource {
    fun items(): List<Item>
}
