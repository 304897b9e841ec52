// Stand-in for com.huawei.hms.ml.scan.HmsScanAnalyzerOptions (Huawei ScanKit, a vendor SDK): the scan
// options; the app asks for the defaults, and there is nothing to choose between here.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor() {
    class Creator {
        fun create() = HmsScanAnalyzerOptions()
    }
}
