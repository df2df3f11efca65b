/*
 * Renders text as a QR code bitmap with ZXing, and can place such a bitmap onto a share background
 * image. createQRCodeBitmap reads the encoded bit matrix over the requested width and height into
 * an ARGB pixel array. combineBitmap takes that bitmap as its foreground and returns a new bitmap
 * the size of the background. When App.userInfo has a share_code, it also stamps a formatted label
 * below the code.
 */
package com.torrofen.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.torrofen.App
import com.torrofen.R
import java.util.Hashtable

object QRCodeUtil {

    fun createQRCodeBitmap(content: String, width: Int, height: Int): Bitmap? {
        // Defaults: UTF-8, error correction level H, a margin of 2 modules, opaque black for the
        // dark modules and fully transparent for the light ones.
        return createQRCodeBitmap(content, width, height, "UTF-8", "H", "2", Color.BLACK, Color.TRANSPARENT)
    }

    fun createQRCodeBitmap(content: String, width: Int, height: Int, character_set: String, error_correction: String, margin: String, color_black: Int, color_white: Int): Bitmap? {
        if (TextUtils.isEmpty(content))
            return null
        if (width < 0 || height < 0)
            return null
        try {
            val hints = Hashtable<EncodeHintType, Any>()
            // Empty hint strings are left out, so ZXing uses its own default for that setting.
            if (!TextUtils.isEmpty(character_set))
                hints[EncodeHintType.CHARACTER_SET] = character_set
            if (!TextUtils.isEmpty(error_correction))
                hints[EncodeHintType.ERROR_CORRECTION] = error_correction
            if (!TextUtils.isEmpty(margin))
                hints[EncodeHintType.MARGIN] = margin
            // ZXing scales the code to the requested size, so matrix cell (x, y) is copied
            // straight to pixel (x, y).
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (matrix.get(x, y)) {
                        // Pixels are stored row by row at index y * width + x, so in a bitmap 100
                        // pixels wide, cell (3, 2) lands at 203.
                        pixels[y * width + x] = color_black
                    } else {
                        pixels[y * width + x] = color_white
                    }
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The stride equals width because the array has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return null
    }

    fun combineBitmap(resource: Resources, foreground: Bitmap, width: Int): Bitmap {
        // The output takes the background's size, and width is used only to position the QR code
        // and its label.
        val background = BitmapFactory.decodeResource(resource, R.mipmap.home_share)

        val bgWidth = background.width
        val bgHeight = background.height

        val newmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newmap)
        //draw background
        canvas.drawBitmap(background, 0f, 0f, null)
        // The QR code is centred horizontally for a foreground of the given width and shifted
        // right by 2% of that width. Its top sits 20% of width above the vertical middle, so a
        // 1000x1600 background with width 400 places it at left 308 and top 720.
        canvas.drawBitmap(foreground, 0.02f * width + (bgWidth - width) / 2f, bgHeight / 2f - width * 0.2f, null)
        App.userInfo?.share_code?.let {
            //邀请码
            val inviteCodeMsg = resource.getString(R.string.format_invitation_code, it)
            val inviteCodePaint = Paint()
            inviteCodePaint.textSize = resource.getDimension(R.dimen.sp_12)
            val inviteCodeTop = resource.getDimension(R.dimen.dp_145)
            val inviteCodeRect = Rect()
            inviteCodePaint.getTextBounds(inviteCodeMsg, 0, inviteCodeMsg.length, inviteCodeRect)
            inviteCodePaint.color = resource.getColor(R.color.color_f2450c)
            val padding = resource.getDimension(R.dimen.dp_4)
            // Centres the text horizontally, using integer division before the float conversion: a
            // 1000-pixel background with 200-pixel text bounds gives left 400.
            val inviteCodeLeft = (bgWidth / 2 - inviteCodeRect.width() / 2).toFloat()
            val inviteCodeBottom = inviteCodeTop + inviteCodeRect.height() / 2 + resource.getDimension(R.dimen.sp_12)
            // The rectangle is drawn first in the resource colour, extending 2 * padding beyond
            // the text on each side. The text is then drawn over it in white, so these two draws
            // must keep this order.
            canvas.drawRect(inviteCodeLeft - 2 * padding, inviteCodeTop + padding, inviteCodeLeft + inviteCodeRect.width() + 2 * padding, inviteCodeBottom + inviteCodeRect.height() / 2, inviteCodePaint)
            inviteCodePaint.color = Color.WHITE
            canvas.drawText(inviteCodeMsg, inviteCodeLeft, inviteCodeBottom, inviteCodePaint)
        }
        // The background is no longer needed once it is drawn into newmap, so it is recycled here,
        // while the foreground is left to the caller.
        background.recycle()
        return newmap
    }
}
