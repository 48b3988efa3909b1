package org.zalvotix.admin.install

/** Who looks after a setup step: the app by itself, the app only checking, or the user. */
enum class StepMode { AUTO, CHECK, MANUAL }
