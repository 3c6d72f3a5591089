package flipboard.toolbox.messaging

/**
 * For flatMap over a list of items: emits them one by one.
 */
class ItemsFlattener<T> : IterableFlattener<T>()
