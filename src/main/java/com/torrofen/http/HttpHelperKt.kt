/*
 * Holds a top-level lazy ApiService, separate from HttpHelper.apiService; Java calls apiServiceOf.
 */
package com.torrofen.http

/**
 * description: Retrofit Api
 */
val apiService: ApiService by lazy { HttpHelper.createService() }

@JvmName("apiServiceOf")
fun getApiService() = apiService
