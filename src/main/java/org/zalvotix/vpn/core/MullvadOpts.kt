package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * Mullvad 自定义模式选项：
 *  - multihop：开启链式（多跳）代理
 *  - entryCountry / entryHost：链式代理的进入节点选区
 *  - quantum：抗量子算法（默认关）
 *  - daita：DAITA 流量伪装
 *  - directOnly：仅直连
 *  - obfs：手动遁形选择，默认 "off"
 *  - entry：进入节点（可缺省）
 *  - smart：自选遁形方式
 *  - fixedObfs：用户锁定的一项遁形（null=关闭）
 *  - autoObfs：自选遁形方式列表，空列表=未开启
 */
@Serializable
data class MullvadOpts(
    val multihop: Boolean = false,
    val entryCountry: String? = null,
    val entryHost: String? = null,
    val quantum: Boolean = false,
    val daita: Boolean = false,
    val directOnly: Boolean = false,
    // 手动遁形方式："off"=关闭
    val obfs: String = "off",
    val entry: MvPicked? = null,
    // 进入节点是否为 DAITA 自动加上
    val daitaEntry: Boolean = false,
    // 自选遁形方式
    val smart: Boolean = false,
    // 用户锁定的单项固定遁形
    val fixedObfs: NetObfs? = null,
    // 自选顺序：用户勾选的遁形方式；空=未开启
    val autoObfs: List<NetObfs> = emptyList(),
) {
    // 设置了进入节点、quantum、daita 或任一遁形选择时返回 true；multihop、directOnly、smart、obfs 不计入
    fun active(): Boolean =
        entry != null || quantum || daita || fixedObfs != null || autoObfs.isNotEmpty()
}
