package org.zalvotix.admin.app

/** A ZalvoTix product a server runs; a row's mark stamps one per product. */
enum class Product(val title: String) {
    ZALVOTIX("ZalvoTix"),
    BACKUP("ZalvoTix Backup"),
}
