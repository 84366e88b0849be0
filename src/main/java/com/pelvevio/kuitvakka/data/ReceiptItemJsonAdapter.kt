/*
 * Converts ReceiptItem objects to and from JSON objects through Moshi. fromJson reads names in any
 * order, keeps each value in a local variable, and clears a bit in mask0 when id or quantity is
 * read. If both were read, it calls the constructor directly. Otherwise it calls the cached Kotlin
 * defaults constructor with the mask. toJson writes all six properties in a fixed order.
 */
package com.pelvevio.kuitvakka.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ReceiptItemJsonAdapter(moshi: Moshi) : JsonAdapter<ReceiptItem>() {
  /**
   * The position of each name is the index that selectName returns, so the branches in fromJson
   * must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "receiptId", "name",
      "price", "category", "quantity")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "price")

  /**
   * Lazily filled cache, so the reflective lookup is skipped once a call has stored the
   * constructor.
   */
  @Volatile
  private var constructorRef: Constructor<ReceiptItem>? = null

  /**
   * 33 is the exact result length: a 21-character prefix, 11 for the class name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ReceiptItem").append(')')
    }

  override fun fromJson(reader: JsonReader): ReceiptItem {
    // This is only a placeholder: while bit 0 stays set, the defaults constructor replaces it with
    // the property's default.
    var id: Long? = 0L
    // All bits start set. Bit 0 (id) and bit 5 (quantity) are cleared when those names are read,
    // and any bit still set makes the defaults constructor use that parameter's default.
    var mask0 = 0xffffffff.toInt()
    var receiptId: Long? = null
    var name: String? = null
    var price: Double? = null
    var category: String? = null
    var quantity: Double? = 0.0
    reader.beginObject()
    while (reader.hasNext()) {
      // For a duplicate name, the last value wins. A JSON null throws for every property.
      when (reader.selectName(options)) {
        0 -> {
          id = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x01.inv()
        }
        1 -> receiptId = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("receiptId", "receiptId", reader)
        2 -> name = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("name", "name", reader)
        3 -> price = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("price", "price", reader)
        4 -> category = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("category", "category", reader)
        5 -> {
          quantity = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("quantity", "quantity", reader)
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown properties are consumed and ignored rather than rejected.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffde is all bits minus 0x21, so this holds only when both id and quantity appeared.
    if (mask0 == 0xffffffde.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ReceiptItem(
        id = id as Long,
        receiptId = receiptId ?: throw Util.missingProperty("receiptId", "receiptId", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        price = price ?: throw Util.missingProperty("price", "price", reader),
        category = category ?: throw Util.missingProperty("category", "category", reader),
        quantity = quantity as Double
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS",
        "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    val localConstructor: Constructor<ReceiptItem> = this.constructorRef ?:
        ReceiptItem::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, String::class.java, Double::class.javaPrimitiveType,
        String::class.java, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Example: JSON without quantity leaves mask0 at 0xfffffffe, so only quantity gets its
    // default. Missing receiptId, name, price or category still throws.
    return localConstructor.newInstance(
        id,
        receiptId ?: throw Util.missingProperty("receiptId", "receiptId", reader),
        name ?: throw Util.missingProperty("name", "name", reader),
        price ?: throw Util.missingProperty("price", "price", reader),
        category ?: throw Util.missingProperty("category", "category", reader),
        quantity,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ReceiptItem?) {
    // Callers that need null output must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("receiptId")
    longAdapter.toJson(writer, value_.receiptId)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("price")
    doubleAdapter.toJson(writer, value_.price)
    writer.name("category")
    stringAdapter.toJson(writer, value_.category)
    writer.name("quantity")
    doubleAdapter.toJson(writer, value_.quantity)
    writer.endObject()
  }
}
