/*
 * One banner entry: image URL, jump target, owning platform, recommendation state and the jumpType
 * that decides whether bannerJumpUrl opens a URL or an internal page.
 */
package com.jaltelio.site_client.model.response

data class BannerData(
    val appType: Int,                   //所属平台（1-数付安/2-手机/3-市局/4-联网安/5-云查控/6-查控一体机/7-海楼）
    val bannerJumpUrl: String,
    val bannerUrl: String,              //banner URL
    val createTime: String,
    val enterpriseId: Int,
    val id: Int,
    val levelType: Int,
    val jumpType: Int,                   //跳转方式 0 URL 1 内部页面
    val state: Int,                     //状态(0-不推荐/1-推荐)
    val title: String,
)
