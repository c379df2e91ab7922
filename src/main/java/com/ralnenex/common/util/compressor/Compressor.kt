package com.ralnenex.common.util.compressor

import android.content.Context
import java.io.File
import rx.Observable

/**
 * 图片压缩: a builder and an RxJava 1 Observable around id.zelory's Compressor, whose own
 * asynchronous API is RxJava 2. The compression itself is its synchronous compressToFile, which
 * writes the result under the destination folder as "compressed_" and the source file's name: it
 * opens that file before it reads the source, so the same name in the same folder would empty the
 * source first.
 */
class Compressor private constructor(private val compressor: id.zelory.compressor.Compressor) {

    /** The compression runs on whatever scheduler the caller subscribes on. */
    fun compressToFileAsObservable(file: File): Observable<File> =
            Observable.fromCallable { compressor.compressToFile(file, "compressed_" + file.name) }

    class Builder(context: Context) {

        /**
         * Setters go straight to this instance, and build() hands over the same one rather than a
         * copy.
         */
        private val compressor = id.zelory.compressor.Compressor(context)

        fun setDestinationDirectoryPath(path: String): Builder {
            compressor.setDestinationDirectoryPath(path)
            return this
        }

        /**
         * Later setter calls on this Builder still change the built Compressor, because both hold
         * the same instance.
         */
        fun build(): Compressor = Compressor(compressor)
    }
}
