package com.vellelin.vpn

/**
 * Callers append paths starting with "/", so keep no trailing slash.
 */
private const val baseUrl : String = "https://www.service.example";
fun getBaseUrl(): String {
    return baseUrl;
}
