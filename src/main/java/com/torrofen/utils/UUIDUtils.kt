/*
 * Provides a device identifier read from a hidden .uuid file at the root of external storage. When
 * that file is missing or empty, the identifier is derived from the board, hardware, model and MAC
 * values and written there for later calls. The derivation depends only on these inputs, so the
 * same device values give the same string even when the file cannot be written.
 */
package com.torrofen.utils

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.torrofen.App
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * 生成并且存储 uuid，当sd卡中有uuid 文件，则直接读取；没有，则代码生成并且写入sd卡
 */
object UUIDUtils {

    private val uuid_path = Environment.getExternalStorageDirectory().absolutePath + File.separator + ".uuid"

    fun getUniqueDeviceCode(): String {
        val uuidStr = getContent(uuid_path)
        // An empty result covers both a missing file and a failed read.
        return if (uuidStr.isEmpty()) generateUUID() else uuidStr
    }

    private fun generateUUID(): String {
        val board = Build.BOARD
        val hardware = Build.HARDWARE
        val model = Build.MODEL
        val mac = MacUtils.getMac(App.app)

        val source = "pb$board$hardware$model$mac"
        val sourceUppercase = source.uppercase(Locale.getDefault())
        // Both halves of the UUID are Int hash results widened with toLong, so each is
        // sign-extended from 32 bits. The shl and or are evaluated on Int before the widening.
        val uuidStr = UUID(mac.hashCode().toLong(), (sourceUppercase.hashCode() shl 32 or sourceUppercase.hashCode()).toLong()).toString()
        //存储
        createNewFile(uuid_path, uuidStr)
        return uuidStr
    }

    private fun createNewFile(file: String, content: String) {
        try {
            // The file is created if it is absent, and because append is false the write then
            // replaces any existing content.
            if (!isFileExist(file)) {
                File(file).createNewFile()
            }
            if (!TextUtils.isEmpty(content))
                write(file, content, false)
        } catch (e: Exception) {
            // A failure here is only printed, and generateUUID still returns the new id.
            e.printStackTrace()
        }
    }


    private fun isFileExist(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists() && file.isFile
    }

    private fun write(filename: String, content: String, isAppend: Boolean) {
        try {
            FileWriter(filename, isAppend).use { out ->
                out.write(content)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    private fun getContent(file: String) =
        StringBuffer("").run {
            if (isFileExist(file)) {
                try {
                    BufferedReader(FileReader(file)).use {
                        var line: String
                        do {
                            // Lines are joined with no separator, so a trailing newline in the
                            // file never becomes part of the id.
                            line = it.readLine() ?: break
                            append(line)
                        } while (true)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            toString()
        }
}
