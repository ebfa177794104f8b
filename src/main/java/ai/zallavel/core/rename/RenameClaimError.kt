/*
 * Exception holding a destination path; its message shows only the path's file name.
 */
package ai.zallavel.core.rename

import java.io.File

class RenameClaimError(val destination: String) :
    Exception("the watcher is moving a file onto ${File(destination).name} right now")
