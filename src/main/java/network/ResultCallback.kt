package network

/**
 * Result of one enveloped call. The type argument T is read reflectively
 * (GenericTypeUtils.getInterfaceTypeArgument) to parse the decrypted body.
 */
interface ResultCallback<T> {
    fun onSuccess(t: T)

    fun onError(msg: String)
}
