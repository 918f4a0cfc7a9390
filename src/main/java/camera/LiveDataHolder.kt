package camera

import androidx.lifecycle.LiveData

/** Holds the LiveData that observers are added to and removed from. */
class LiveDataHolder(val liveData: LiveData<*>)
