/*
 * Reads and writes `BackupData` as a JSON object with the keys "receipts" and "items". It passes
 * each list to list adapters taken from the given `Moshi`, so how each receipt and item is encoded
 * depends on the adapters registered there. Reading accepts the keys in any order and skips
 * unknown keys. Both keys must be present and non-null, or an exception is thrown.
 */
package com.pelvevio.kuitvakka.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress(names = ["FunctionName", "RedundantVisibilityModifier", "LocalVariableName", "ArrayInDataClass", "EnumEntryName", "RedundantUnitReturnType", "UnusedImport", "GetVoidValue", "LateinitUsage", "PrivatePropertyName", "RightCurly", "UNUSED_ANONYMOUS_PARAMETER", "RemoveExplicitTypeArguments", "VisibilityModifier", "ClassName", "RemoveRedundantQualifierName", "ReplaceSizeCheckWithIsNotEmpty", "RedundantExplicitType", "UNCHECKED_CAST", "ReplaceSingleLineLet", "UnusedPrivateMember", "LongLine", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BackupDataJsonAdapter(moshi: Moshi) : JsonAdapter<BackupData>() {
  /**
   * `selectName` returns each name's index in this list, so 0 is "receipts" and 1 is "items".
   * Reordering the names changes which branch handles which key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("receipts", "items")

  /**
   * The last argument names the property in error messages raised by this adapter.
   */
  private val listOfReceiptAdapter: JsonAdapter<List<Receipt>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Receipt::class.java),
      emptySet(), "receipts")

  private val listOfReceiptItemAdapter: JsonAdapter<List<ReceiptItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ReceiptItem::class.java),
      emptySet(), "items")

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("BackupData").append(')') }

  /**
   * Both fields start as null and are filled while walking the object. A key that appears twice
   * keeps its last value. Example: {"items":[],"receipts":[]} and the same keys in the other order
   * give the same result.
   */
  public override fun fromJson(reader: JsonReader): BackupData {
    var receipts: List<Receipt>? = null
    var items: List<ReceiptItem>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here. An absent key is only detected after the object
          // ends.
          receipts = listOfReceiptAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receipts",
              "receipts", reader)
        }
        1 -> {
          items = listOfReceiptItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
              "items", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips the whole value of an unknown key, even a nested object or array, so reading
          // continues at the next key.
          reader.skipValue()
        }
      }
    }
    // The object must be closed before building the result so the reader is positioned after it.
    reader.endObject()
    // A missing key throws here, naming the property that was absent.
    return BackupData(
        receipts = receipts ?: throw Util.missingProperty("receipts", "receipts", reader),
        items = items ?: throw Util.missingProperty("items", "items", reader)
        )
  }

  /**
   * Null values are rejected, because this adapter writes only objects.
   */
  public override fun toJson(writer: JsonWriter, value_: BackupData?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Always writes "receipts" first and then "items", even when either list is empty.
    writer.name("receipts")
    listOfReceiptAdapter.toJson(writer, value_.receipts)
    writer.name("items")
    listOfReceiptItemAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
