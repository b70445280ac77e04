// Stand-in for the host's formatter protocol.
package fleet.protocol.code.formatter

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.api.workspace.document.MediaType
import fleet.api.workspace.document.VersionedOperation

interface FormatterApi {
  suspend fun reformatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
    externalFormattingTools: List<ExternalFormattingTool>,
  ): VersionedOperation?

  @Deprecated(message = "Use `formatDocument` overload with tools")
  suspend fun formatDocument(fileDescriptor: FileDescriptor, locations: List<TextRange>): VersionedOperation?

  suspend fun setGlobalSettings(formattingFallbackSettings: FormattingFallbackSettings)

  suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation?

  suspend fun canFormat(fileDescriptor: FileDescriptor): Boolean
}

class ExternalFormattingTool

data class FormattingSettings(val indentSize: Int, val useSpaces: Boolean)

data class FormattingFallbackSettings(
  val genericSettings: FormattingSettings,
  val mediaTypeSettings: Map<MediaType, FormattingSettings>,
)
