/*
 * Passes on only the non-null values of a LiveData through a MediatorLiveData, and writes whole
 * byte arrays to a RandomAccessFile.
 */
package files

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.io.RandomAccessFile

/**
 * Null values are not passed on.
 */
fun <T> LiveData<T>.nonNull(): LiveData<T & Any> = MediatorLiveData<T & Any>().also { result ->
    result.addSource(this) { value -> if (value != null) result.value = value }
}

fun RandomAccessFile.writeAll(bytes: ByteArray) = write(bytes, 0, bytes.size)

fun RandomAccessFile.writeByteArray(bytes: ByteArray) = writeAll(bytes)
