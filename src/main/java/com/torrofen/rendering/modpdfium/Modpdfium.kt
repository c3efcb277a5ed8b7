/*
 * Wraps a native PDF renderer in a single process-wide object that holds one open document at a
 * time. openDocument takes a coroutine Mutex and keeps it after a successful open, so the caller
 * must finish with close(), which frees native pages, the document and the file descriptor and
 * then unlocks. Until then, a second openDocument suspends. Pages must be opened with openPage
 * before their size can be read or they can be rendered. Their native handles stay in openPages by
 * index until closePage or close frees them.
 */
package com.torrofen.rendering.modpdfium

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.io.IOException

object Modpdfium {

    /**
     * Held from a successful openDocument until close, and released on every failed open path.
     */
    private val mutex = Mutex()
    private var librariesNotLoaded = true
    private var documentDescriptor: ParcelFileDescriptor? = null
    private var documentHandle: Long? = null
    /**
     * Maps a page index to the native page handle returned by nativeOpenPage.
     */
    private val openPages = HashMap<Int, Long>()

    @Throws(IOException::class)
    fun close() {
        for (pageHandle in openPages.values) {
            nativeClosePage(pageHandle)
        }
        openPages.clear()

        val handle = documentHandle
        if (handle != null) {
            nativeCloseDocument(handle)
        }
        documentHandle = null

        documentDescriptor?.close()
        documentDescriptor = null
        // Unlocking here lets the next openDocument proceed, and Mutex.unlock throws
        // IllegalStateException if the lock is not held.
        mutex.unlock()
    }

    fun closePage(pageIndex: Int) {
        openPages[pageIndex]?.let {
            nativeClosePage(it)
            openPages.remove(pageIndex)
        }
    }

    /**
     * Returns 0 for any index not opened through openPage.
     */
    fun getPageHeight(pageIndex: Int, density: Int) = if (openPages[pageIndex] != null) nativeGetPageHeightPixel(openPages[pageIndex]!!, density) else 0

    fun getPageWidth(pageIndex: Int, density: Int) = if (openPages[pageIndex] != null) nativeGetPageWidthPixel(openPages[pageIndex]!!, density) else 0

    fun getPages() = if (documentHandle != null) nativeGetPagesCount(documentHandle!!) else 0

    @Throws(IOException::class)
    suspend fun openDocument(libDir: File?, file: File?, password: String?): Long {
        mutex.lock()
        try {
            // The libraries in libDir load only on the first open in the process, in this order.
            if (librariesNotLoaded) {
                System.load(File(libDir, "libc++_shared.so").absolutePath)
                System.load(File(libDir, "libmodpng.so").absolutePath)
                System.load(File(libDir, "libmodft2.so").absolutePath)
                System.load(File(libDir, "libmodpdfium.so").absolutePath)
                System.load(File(libDir, "libmodpdfiumJNI.so").absolutePath)
                librariesNotLoaded = false
            }

            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            documentDescriptor = descriptor
            // If the descriptor is null, 0 is passed as the file descriptor.
            val fileDescriptor = descriptor?.fd ?: 0
            documentHandle = nativeOpenDocument(fileDescriptor, password)
        } catch (e: Throwable) {
            // On any exception the descriptor is closed and the lock released before rethrowing,
            // so the caller is left holding no document.
            try {
                documentDescriptor?.close()
            } finally {
                documentDescriptor = null
                mutex.unlock()
            }
            throw e
        }
        // Native error handles -1 and -2 map to result codes; 0 means the document is open
        return when (documentHandle) {
            -1L -> Int.MIN_VALUE.toLong()
            -2L -> -1L
            else -> 0L
        }.also {
            // A handle of -1 returns Int.MIN_VALUE and -2 returns -1. For either nonzero code the
            // descriptor is closed and the lock released here. Any other handle returns 0 and
            // keeps the lock for close().
            if (it != 0L) {
                documentDescriptor?.close()
                mutex.unlock()
            }
        }
    }

    fun openPage(pageIndex: Int) {
        val handle = documentHandle
        if (handle != null) {
            openPages[pageIndex] = nativeOpenPage(handle, pageIndex)
        }
    }

    fun renderPage(pageIndex: Int, destBitmap: Bitmap, pageX: Int, pageY: Int, width: Int, height: Int) {
          openPages[pageIndex]?.let {
            // Negative offsets shift the page so point (pageX, pageY) lands at the bitmap's
            // top-left, and width by height pixels are drawn.
            nativeRenderPageToBitmap(it, 0, destBitmap, -pageX, -pageY, width, height)
        }

          // Paints opaque white over the bitmap area beyond the rendered width and height. A
          // 100×100 bitmap with width 80 and height 60 gets the strip x 80–100 over the full
          // height and the strip y 60–100 over the full width.
          if (destBitmap.width > width || destBitmap.height > height) {
              val canvas = Canvas(destBitmap)
              val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
              paint.color = 0xffffffff.toInt()
              canvas.drawRect(width.toFloat(), 0f, destBitmap.width.toFloat(), destBitmap.height.toFloat(), paint)
              canvas.drawRect(0f, height.toFloat(), destBitmap.width.toFloat(), destBitmap.height.toFloat(), paint)
          }
    }

    /**
     * The handle is stored in documentHandle, and openDocument maps -1 and -2 to its result codes.
     */
    private external fun nativeOpenDocument(fileDescriptor: Int, password: String?): Long

    private external fun nativeCloseDocument(handle: Long)

    private external fun nativeGetPagesCount(handle: Long): Int

    private external fun nativeOpenPage(handle: Long, pageIndex: Int): Long

    private external fun nativeClosePage(handle: Long)

    private external fun nativeGetPageWidthPixel(pageHandle: Long, density: Int): Int

    private external fun nativeGetPageHeightPixel(pageHandle: Long, density: Int): Int

    private external fun nativeRenderPageToBitmap(handle: Long, flags: Int, destBitmap: Bitmap, startX: Int,
                                                  startY: Int, width: Int, height: Int)

}
