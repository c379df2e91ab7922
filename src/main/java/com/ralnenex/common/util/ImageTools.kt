package com.ralnenex.common.util

import java.io.File

/**
 * 图片文件工具
 */
object ImageTools {

    /** Deletes every file directly inside dirPath; the folder itself stays. */
    fun deleteAllPhoto(dirPath: String) {
        // Subfolders and their contents are kept. A missing folder makes listFiles return null, so
        // nothing happens.
        File(dirPath).listFiles()?.forEach { if (it.isFile) it.delete() }
    }
}
