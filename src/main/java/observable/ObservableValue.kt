package observable

/** One value of an observable, which may itself be null. */
class ObservableValue(val value: Any?)
