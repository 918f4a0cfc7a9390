package g1

object Bookkeeper {
    // A surface the sync group refused would never be waited for.
    fun track(added: Boolean) = check(added) { "Surface not added to the sync group" }
}
