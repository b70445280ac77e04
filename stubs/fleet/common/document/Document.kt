// Stand-in for the host's documents: entities of the store, and the files that they belong to.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.workspace.document.MediaType
import fleet.common.DocumentService
import fleet.common.util.fileAddress
import fleet.util.UID
import java.nio.file.Files

/** An open document; the host sets its text and timestamp inside a change. */
class DocumentEntity(val uid: UID, var text: Text, var version: Int, val mediaType: MediaType) : Entity

class DocumentFileEntity(val document: DocumentEntity, val file: FileAddress) : Entity

/** A file's text as read from disk. */
class TextDocument(val text: Text)

@get:JvmName("timestamp")
val DocumentEntity.timestamp: Int get() = version

fun DocumentEntity.getTimestamp(): Int = version

fun DocumentEntity.getMediaType(): MediaType = mediaType

val DocumentEntity.documentFileEntity: DocumentFileEntity? get() = lookupOne(DocumentFileEntity::document, this)

/** Fails when the descriptor no longer names an open document. */
fun FileDescriptor.validate() {
  checkNotNull(lookupOne(DocumentFileEntity::fileAddress, fileAddress)) { "No document for $fileAddress" }
}

/** Reads a file that is not open; null when it doesn't exist. */
fun <T> DocumentService.openTextDocument(fileAddress: FileAddress, block: (TextDocument) -> T): T? =
  fileAddress.path.toNio().takeIf { Files.isRegularFile(it) }?.let { block(TextDocument(Text(Files.readString(it)))) }
