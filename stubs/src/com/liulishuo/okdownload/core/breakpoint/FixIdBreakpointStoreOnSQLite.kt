// Stand-in for OkDownload's FixIdBreakpointStoreOnSQLite, which the published OkDownload 1.0.7 does not hold:
// OkDownload's SQLite breakpoint store, except that an id once given to a task (or read back from the database)
// is never given to another task in this process. The plain store frees a finished task's id for the next task,
// and the download list tells its rows apart by task id.
package com.liulishuo.okdownload.core.breakpoint

import android.content.Context
import android.util.SparseArray

class FixIdBreakpointStoreOnSQLite private constructor(helper: BreakpointSQLiteHelper) : BreakpointStoreOnSQLite(
    helper, FixIdCache(helper.loadToCache(), helper.loadDirtyFileList(), helper.loadResponseFilenameToMap())
) {
    constructor(context: Context) : this(BreakpointSQLiteHelper(context.applicationContext))

    private class FixIdCache(infos: SparseArray<BreakpointInfo>, dirtyIds: List<Int>, filenames: HashMap<String, String>) :
        BreakpointStoreOnCache(infos, dirtyIds, filenames) {
        private val given = (0 until infos.size()).mapTo(HashSet()) { infos.keyAt(it) }

        override fun allocateId(): Int {
            var id = super.allocateId()
            // A freed id stays out of use: the next free one is taken instead.
            while (!given.add(id)) id = super.allocateId()
            return id
        }
    }
}
