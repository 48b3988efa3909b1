package org.zalvotix.vpn.core

/**
 * View state for the Mullvad options screen.
 */
class MullvadOptionsView(
    val link: MullvadLink,
    val running: List<String>,
    val daita: DaitaStat?,
    val working: Boolean,
    val note: String?,
    val countries: List<MvCountry>?,
)
