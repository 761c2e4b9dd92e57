package com.alvoro.app.data

/** 当前用户的配额（设备日限 + AI API 日限）*/
data class Quota(val dailyDeviceLimit: Int, val dailyApiLimit: Int)
