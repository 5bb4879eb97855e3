/*
 * Captures the application Context when the system creates this ContentProvider, which happens
 * before Application.onCreate, and exposes it statically to code that has no Context of its own.
 * The provider serves no data.
 */
package com.obleza.downloader.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * 此类可用于获取 Application 的 context，以便在工具类及其他能直接获取 context 的地方使用。
 */
class ContextProvider : ContentProvider() {

    companion object {
        /**
         * Reading this before the provider's onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var application: Context

        fun getContext(): Context = application
    }

    override fun onCreate(): Boolean {
        //获取全局context
        storeApplication(context!!)

        // Returning true reports that the provider loaded successfully.
        return true
    }


    /**
     * 保存 Application Context
     *
     * @param ctx Application Context
     */
    fun storeApplication(ctx: Context) {
        application = ctx
    }

    /**
     * All data methods are inert: insert, query and getType return null, and delete and update
     * return -1.
     */
    override fun insert(uri: Uri, contentvalues: ContentValues?): Uri? {
        return null
    }


    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }


    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return -1
    }

    override fun update(uri: Uri, contentvalues: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return -1
    }

}
