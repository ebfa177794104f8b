/*
 * Holds one input file with its scope file; instances are equal when both paths match.
 */
package ai.zallavel.core.rename

import java.io.File

data class RenamerInputFile(val fileURL: File, val scopeURL: File)
