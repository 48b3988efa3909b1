package org.zalvotix.admin.model

import kotlinx.serialization.json.Json

/** The app's one Json setup: tolerant of fields it doesn't know, writes defaults. */
val appJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }
