package com.misaren.fbrowser.view.funwall.model

/**
 * 热度搜索项
 */
class FunTopSearch
