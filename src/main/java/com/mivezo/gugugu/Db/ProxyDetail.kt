/*
 * Mutable holder that DBHelper's add, update and read calls pass for proxy and subscription rows.
 */
package com.mivezo.gugugu.Db

/**
 * One saved proxy or subscription row. id and type stay 0 where a row does not set them (the
 * subscriber table keeps only name and link).
 */
class ProxyDetail {
    var id: Int = 0
    var type: Int = 0
    var name: String? = null
    var link: String? = null
}
