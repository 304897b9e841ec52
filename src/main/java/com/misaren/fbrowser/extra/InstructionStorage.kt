/*
 * Declares persisted guide and tip state: maximum ids for forced home-quick and search-engine
 * changes, a guide version, and shown counts with times for read-mode and audio tips.
 */
package com.misaren.fbrowser.extra

interface InstructionStorage {
    var forceAddHomeQuickMaxId: Int
    var forceReplaceSearchEngineMaxId: Int
    var guideVersionCode: Int
    var bannerPath: String?
    var lastRefreshHomeQuickTime: Long
    var enterVideoHistoryTips: Boolean
    var enterReadModeTipsCount: Int
    var enterReadModeTipsTime: String?
    var enterReadModeShowTipsCount: Int
    var enterReadModeShowTipsTime: String?
    var showReadModeCollectDialogCount: Int
    var showReadModeCollectDialogTime: String?
    var sniffAudioTipsCount: Int
    var sniffAudioTipsTime: String?
}
