// Stand-in for Android's external storage documents provider, a system app that Robolectric lacks.
// It serves one folder of this machine as the volume "primary": a document id is "primary:" and the
// path below that folder. It answers just what the modules ask: the children of a tree document,
// with the columns they read, and a file opened for reading.
package documents

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.net.URLConnection

class FolderDocumentsProvider : DocumentsProvider() {

  companion object {
    const val AUTHORITY = "com.android.externalstorage.documents"
    const val ROOT_ID = "primary:"

    /** The folder this provider serves. */
    @Volatile lateinit var folder: File
  }

  private fun fileOf(documentId: String) = File(folder, documentId.removePrefix(ROOT_ID))

  override fun onCreate() = true

  override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
    val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE)
    val cursor = MatrixCursor(columns)
    fileOf(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { file ->
      cursor.addRow(columns.map { column ->
        when (column) {
          Document.COLUMN_DOCUMENT_ID -> ROOT_ID + file.relativeTo(folder).invariantSeparatorsPath
          Document.COLUMN_DISPLAY_NAME -> file.name
          Document.COLUMN_SIZE -> file.length()
          Document.COLUMN_LAST_MODIFIED -> file.lastModified()
          Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR
              else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
          else -> null
        }
      }.toTypedArray())
    }
    return cursor
  }

  override fun isChildDocument(parentDocumentId: String, documentId: String) =
      fileOf(documentId).startsWith(fileOf(parentDocumentId))

  override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
      ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

  override fun queryRoots(projection: Array<String>?): Cursor =
      throw UnsupportedOperationException("The modules list no roots")

  override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
      throw UnsupportedOperationException("The modules query only children")
}
