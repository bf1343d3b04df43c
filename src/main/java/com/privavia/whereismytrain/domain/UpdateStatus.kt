/*
 * Maps update outcomes to integer codes. For example, from(2) gives PENDING, and any code outside
 * 0 to 2 throws.
 */
package com.privavia.whereismytrain.domain

enum class UpdateStatus(val statusCode: Int) {
  SUCCESS(1), FAILED(0), PENDING(2);

  companion object {
    fun from(statusCode: Int): UpdateStatus {
      return when (statusCode) {
        0 -> FAILED
        1 -> SUCCESS
        2 -> PENDING
        else -> throw IllegalArgumentException("Invalid status code")
      }
    }
  }
}
