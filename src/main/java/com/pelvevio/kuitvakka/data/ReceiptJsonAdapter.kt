/*
 * Converts Receipt objects to and from JSON through Moshi. fromJson matches each name against the
 * options table and keeps each value in a local variable. It also clears a bit in mask0 for the
 * six mask-tracked properties: id, tags, warrantyMonths, warrantyExpiryDate, currency and
 * folderId. If all six appear, it calls the constructor directly. Otherwise it passes the mask to
 * the cached Kotlin defaults constructor. toJson writes all eleven properties in a fixed order.
 */
package com.pelvevio.kuitvakka.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ReceiptJsonAdapter(moshi: Moshi) : JsonAdapter<Receipt>() {
  /**
   * Each name's position equals the selectName result handled in fromJson, so this order and the
   * branch numbers must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "storeName", "amount",
      "date", "category", "tags", "imagePaths", "warrantyMonths", "warrantyExpiryDate", "currency",
      "folderId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "storeName")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "amount")

  /**
   * Because these adapters use boxed types, warrantyMonths, warrantyExpiryDate and folderId may be
   * null, while the other properties reject null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "warrantyMonths")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "warrantyExpiryDate")

  /**
   * Lazily filled cache, so the reflective lookup is skipped once a call has stored the
   * constructor.
   */
  @Volatile
  private var constructorRef: Constructor<Receipt>? = null

  /**
   * 29 is the exact result length: a 21-character prefix, 7 for the class name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Receipt").append(')')
    }

  override fun fromJson(reader: JsonReader): Receipt {
    // This is a placeholder that the defaults constructor replaces while bit 0 stays set.
    var id: Long? = 0L
    // Bit n matches constructor parameter n: 0 is id, 5 tags, 7 warrantyMonths, 8
    // warrantyExpiryDate, 9 currency and 10 folderId. Each bit is cleared when its name is read.
    var mask0 = 0xffffffff.toInt()
    var storeName: String? = null
    var amount: Double? = null
    var date: Long? = null
    var category: String? = null
    var tags: String? = null
    var imagePaths: String? = null
    var warrantyMonths: Int? = null
    var warrantyExpiryDate: Long? = null
    var currency: String? = null
    var folderId: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Duplicate names overwrite earlier values. Names not in options are skipped.
      when (reader.selectName(options)) {
        0 -> {
          id = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x01.inv()
        }
        1 -> storeName = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("storeName", "storeName", reader)
        2 -> amount = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("amount", "amount", reader)
        3 -> date = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("date", "date", reader)
        4 -> category = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("category", "category", reader)
        5 -> {
          tags = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("tags", "tags", reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> imagePaths = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("imagePaths", "imagePaths", reader)
        7 -> {
          // An explicit null still clears bit 7, so {"warrantyMonths":null} stores null instead of
          // the default.
          warrantyMonths = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          warrantyExpiryDate = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          // currency is mask-tracked but uses the non-null adapter, so a JSON null throws instead
          // of falling back to the default.
          currency = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("currency", "currency", reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          folderId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff85e is all bits minus 0x7a1, so this path requires all six tracked names. The casts
    // on tags and currency hold because a cleared bit means a non-null value was read.
    if (mask0 == 0xfffff85e.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Receipt(
        id = id as Long,
        storeName = storeName ?: throw Util.missingProperty("storeName", "storeName", reader),
        amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
        date = date ?: throw Util.missingProperty("date", "date", reader),
        category = category ?: throw Util.missingProperty("category", "category", reader),
        tags = tags as String,
        imagePaths = imagePaths ?: throw Util.missingProperty("imagePaths", "imagePaths", reader),
        warrantyMonths = warrantyMonths,
        warrantyExpiryDate = warrantyExpiryDate,
        currency = currency as String,
        folderId = folderId
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS",
        "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    // Thirteen types: the eleven properties in constructor order, then the Int mask and the marker
    // type. If these stop matching Receipt's parameters, the lookup fails at runtime.
    val localConstructor: Constructor<Receipt> = this.constructorRef ?:
        Receipt::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, Double::class.javaPrimitiveType, Long::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
        Long::class.javaObjectType, String::class.java, Long::class.javaObjectType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // Example: JSON without currency and folderId gives mask0 = 0xfffffe5e, so only those two take
    // defaults. A missing storeName, amount, date, category or imagePaths still throws.
    return localConstructor.newInstance(
        id,
        storeName ?: throw Util.missingProperty("storeName", "storeName", reader),
        amount ?: throw Util.missingProperty("amount", "amount", reader),
        date ?: throw Util.missingProperty("date", "date", reader),
        category ?: throw Util.missingProperty("category", "category", reader),
        tags,
        imagePaths ?: throw Util.missingProperty("imagePaths", "imagePaths", reader),
        warrantyMonths,
        warrantyExpiryDate,
        currency,
        folderId,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Receipt?) {
    // Callers that need null output must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("storeName")
    stringAdapter.toJson(writer, value_.storeName)
    writer.name("amount")
    doubleAdapter.toJson(writer, value_.amount)
    writer.name("date")
    longAdapter.toJson(writer, value_.date)
    writer.name("category")
    stringAdapter.toJson(writer, value_.category)
    writer.name("tags")
    stringAdapter.toJson(writer, value_.tags)
    writer.name("imagePaths")
    stringAdapter.toJson(writer, value_.imagePaths)
    // The three nullable properties go through the boxed-type adapters, which accept a null value.
    writer.name("warrantyMonths")
    nullableIntAdapter.toJson(writer, value_.warrantyMonths)
    writer.name("warrantyExpiryDate")
    nullableLongAdapter.toJson(writer, value_.warrantyExpiryDate)
    writer.name("currency")
    stringAdapter.toJson(writer, value_.currency)
    writer.name("folderId")
    nullableLongAdapter.toJson(writer, value_.folderId)
    writer.endObject()
  }
}
