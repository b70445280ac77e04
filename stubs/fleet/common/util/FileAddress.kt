// Stand-in for the host: the file of a document file entity.
package fleet.common.util

import fleet.api.FileAddress
import fleet.common.document.DocumentFileEntity

val DocumentFileEntity.fileAddress: FileAddress get() = file
