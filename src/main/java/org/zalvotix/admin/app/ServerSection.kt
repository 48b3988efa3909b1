package org.zalvotix.admin.app

/** The parts of one server's page; OVERVIEW is the page itself, the rest its sub-sections. */
enum class ServerSection {
    OVERVIEW, APPS, BACKUPS, NETWORK, SECURITY, UPDATES, LOGS,
}
